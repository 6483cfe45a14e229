/*
 * Same bottom wheel picker as SelectDialog, but over plain strings taken from the "data" string
 * list in the arguments. The list is read lazily on first use, which is when the adapter is set at
 * the end of onViewCreated. The confirm handler then reads that same cached list. Confirming
 * reports the wheel position and its string to dialogListener and dismisses, while cancelling or
 * tapping outside just closes it.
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

class SelectOperatorDialog : BaseDialogFragment<String>() {
    /**
     * Falls back to an empty list when there are no arguments or no "data" entry, so the confirm
     * button then only dismisses.
     */
    private val mCities: ArrayList<String> by lazy {
        arguments?.getStringArrayList("data") ?: arrayListOf<String>()
    }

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
        return inflater.inflate(R.layout.dialog_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (mCities.isNullOrEmpty()) {
                dismissAllowingStateLoss()
                return@setOnClickListener
            }
            // Matches the list index because ArrayStringWheelAdapter is given mCities itself.
            val index = requireView().findViewById<WheelView>(R.id.wheelView).currentItem
            val c = mCities[index]
            dialogListener?.onClick(index, c)
            dismissAllowingStateLoss()
        }
        // Non-cyclic, so the wheel stops at the first and last entries instead of wrapping around.
        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        requireView().findViewById<WheelView>(R.id.wheelView).adapter = ArrayStringWheelAdapter(mCities)
    }


}
