/*
 * Shows a fixed list of colour names on a non-cyclic wheel inside a bottom dialog 245dp high.
 * Cancel and a touch outside close it without reporting. Confirm reports the wheel's current index
 * together with the name at that index.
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
 * Bottom wheel picker of the car's colour; confirming reports (index, colour name).
 */
class SelectCarColorDialog : BaseDialogFragment<String>() {
    /**
     * The index reported on confirm is the position in this list, so reordering it changes what
     * callers receive; for example, index 2 is 银色.
     */
    private val colors = arrayListOf("白色", "黑色", "银色", "灰色", "红色", "蓝色", "黄色", "绿色", "棕色", "金色", "其他")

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
        // Reuses the dialog_select_city layout, which must contain the views wheelView, tv_cancel
        // and tv_sure that onViewCreated looks up.
        return inflater.inflate(R.layout.dialog_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val wheelView = view.findViewById<WheelView>(R.id.wheelView)
        wheelView.setCyclic(false)
        wheelView.adapter = ArrayStringWheelAdapter(colors)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // currentItem indexes colors directly because the wheel's adapter is built from the
            // same list.
            val index = wheelView.currentItem
            dialogListener?.onClick(index, colors[index])
            dismissAllowingStateLoss()
        }
    }
}
