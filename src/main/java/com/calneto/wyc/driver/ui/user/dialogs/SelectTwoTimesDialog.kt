/*
 * Lets the user pick a date range from two wheels in a bottom sheet, where each side is either a
 * date or toggled to the "不限" marker. onViewCreated wires the buttons and wheels. It then fills
 * mTimes with 500 past days, today and 500 future days, sorts the list and calls refreshUI, which
 * builds both wheel adapters and restores any "start"/"end" arguments. Confirming reports both
 * picks as one comma-joined string through dialogListener and dismisses the dialog. Scrolling a
 * wheel clears its own toggle, while tapping a toggle flips it without moving the wheel.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.toTime
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.adapter.ArrayStringWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.ArrayList
import java.util.Calendar

/**
 *Desc:时间选择-两个连续的选择器
 */
class SelectTwoTimesDialog : BaseDialogFragment<String>() {
    /**
     * Wheel positions index straight into this list, so its sorted order is what currentItem
     * refers to.
     */
    private val mTimes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width, wrapped height and bottom gravity make the dialog sit as a sheet along the
        // bottom of the screen.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_select_two_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // A selected toggle wins over the wheel, so with tv_time1 selected the start is "不限"
            // whatever position wheelView1 shows.
            val start = if (view.findViewById<TextView>(R.id.tv_time1).isSelected) "不限" else mTimes[view.findViewById<WheelView>(R.id.wheelView1).currentItem]
            val end = if (view.findViewById<TextView>(R.id.tv_time2).isSelected) "不限" else mTimes[view.findViewById<WheelView>(R.id.wheelView2).currentItem]
            // Sends code 1 with the start value, a comma, then the end value, for example a chosen
            // start and an open end give "<start>,不限".
            dialogListener?.onClick(1, start + "," + end)
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_time1).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        view.findViewById<TextView>(R.id.tv_time2).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        view.findViewById<WheelView>(R.id.wheelView1).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // Returns early once the base class flags the view as destroyed, so a late
                // callback does not touch a torn-down view.
                if (isDestroyView) return
                // Scrolling a wheel means a concrete date was chosen, so that side's "不限" toggle
                // is cleared.
                view.findViewById<TextView>(R.id.tv_time1)?.isSelected = false
            }
        })

        view.findViewById<WheelView>(R.id.wheelView2).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (isDestroyView) return
                view.findViewById<TextView>(R.id.tv_time2)?.isSelected = false
            }
        })
        // All three parts must be appended before sorting, and refreshUI needs both the full
        // sorted list and the created view.
        initData()
        mTimes.add(System.currentTimeMillis().toTime("yyyy-MM-dd")) //初始化当前时间
        afterDays() //添加往后n天的数据

        // Zero-padded yyyy-MM-dd strings sort lexicographically in date order, so the descending
        // past-day entries end up in one ascending run of 1001 dates.
        mTimes.sort()
        refreshUI()
    }

    //初始化当前之前n天的数据
    private fun initData() {
        // Walks back one day at a time, 500 times, relying on Calendar's lenient rollover: when
        // day is 1, setting DAY_OF_MONTH to 0 moves to the last day of the previous month, and in
        // January to the previous year. MONTH is zero-based, hence m + 1 when formatting.
        val c = Calendar.getInstance()
        var day = c.get(Calendar.DAY_OF_MONTH)
        for (i in 0 until 500) {
            c.set(Calendar.DAY_OF_MONTH, day - 1)
            val y = c.get(Calendar.YEAR)
            val m = c.get(Calendar.MONTH)
            val d = c.get(Calendar.DAY_OF_MONTH)
            mTimes.add(String.format("%04d-%02d-%02d", y, m + 1, d))
            day = d
        }
    }

    //初始化当前之后n天的数据
    private fun afterDays() {
        val c = Calendar.getInstance()
        var day = c.get(Calendar.DAY_OF_MONTH)
        for (i in 0 until 500) {
            // Mirrors initData going forward, so in a 31-day month setting day 31 + 1 rolls over
            // to the 1st of the next month.
            c.set(Calendar.DAY_OF_MONTH, day + 1)
            val y = c.get(Calendar.YEAR)
            val m = c.get(Calendar.MONTH)
            val d = c.get(Calendar.DAY_OF_MONTH)
            mTimes.add(String.format("%04d-%02d-%02d", y, m + 1, d))
            day = d
        }
    }

    private fun refreshUI() {
        log(this,mTimes.size)
        // view!! holds because refreshUI is only called from onViewCreated, after the fragment's
        // view exists.
        val wheelView1: WheelView = view!!.findViewById(R.id.wheelView1)
        // Each wheel gets its own copy of the list, so later changes to mTimes do not reach the
        // adapters.
        wheelView1.adapter = ArrayStringWheelAdapter(ArrayList(mTimes))
        val wheelView2: WheelView = view!!.findViewById(R.id.wheelView2)
        wheelView2.adapter = ArrayStringWheelAdapter(ArrayList(mTimes))

        // A present key with a null or empty value selects that side's "不限" toggle, otherwise the
        // wheel moves to the position of the matching date string. An absent key leaves the wheel
        // at its default position.
        if (arguments != null) {
            if (arguments!!.containsKey("start")) {
                val start = arguments!!.getString("start")

                if (start.isNullOrEmpty()) { //选中不限
                    view!!.findViewById<TextView>(R.id.tv_time1)?.isSelected = true
                } else {
                    val index = mTimes.indexOf(start)
                    view!!.findViewById<WheelView>(R.id.wheelView1).currentItem = index
                }

            }
            if (arguments!!.containsKey("end")) {
                val end = arguments!!.getString("end")
                if (end.isNullOrEmpty()) { //选中不限
                    view!!.findViewById<TextView>(R.id.tv_time2)?.isSelected = true
                } else {
                    val index = mTimes.indexOf(end)
                    view!!.findViewById<WheelView>(R.id.wheelView2).currentItem = index
                }
            }
        }
    }
}
