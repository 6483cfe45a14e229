/*
 * Shows two non-cyclic wheels in a bottom dialog 245dp high and, on confirm, joins their current
 * items into one prefix string. Cancel and a touch outside close it without reporting. The
 * reported position is always 0, so callers learn the choice only from the string.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.adapter.ArrayStringWheelAdapter
import com.contrarywind.view.WheelView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

/**
 * Bottom picker of a plate's prefix: the province's abbreviation on one wheel, the issuing
 * office's letter on the other; confirming reports (0, e.g. "冀B").
 */
class SelectCarNumPreDialog : BaseDialogFragment<String>() {
    /**
     * Each character becomes one wheel item, 31 in all, in this order.
     */
    private val provinces = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼".map { it.toString() }
    // Plates use no I or O as the office letter.
    private val letters = ('A'..'Z').filter { it != 'I' && it != 'O' }.map { it.toString() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, requireActivity().dip(245))
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_car_num_pre, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val provinceWheel = view.findViewById<WheelView>(R.id.wheelView1)
        val letterWheel = view.findViewById<WheelView>(R.id.wheelView2)
        provinceWheel.setCyclic(false)
        letterWheel.setCyclic(false)
        provinceWheel.adapter = ArrayStringWheelAdapter(provinces)
        letterWheel.adapter = ArrayStringWheelAdapter(letters)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Each currentItem indexes the list its adapter was built from. For example, items 4
            // and 1 give "冀B", since 京 is 0 and A is 0.
            dialogListener?.onClick(0, provinces[provinceWheel.currentItem] + letters[letterWheel.currentItem])
            dismissAllowingStateLoss()
        }
    }
}
