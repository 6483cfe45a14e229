/*
 * Shows a bottom-anchored wheel picker over a list of SelectDialogGetStr items passed in the
 * arguments under "data", and reports the chosen one. onCreate picks the frameless style,
 * onActivityCreated sizes the window once the dialog exists, and onViewCreated reads the list,
 * fills the wheel and wires the buttons. Confirming sends the wheel's current position and the
 * item at that position to dialogListener, then dismisses. Cancelling dismisses with no callback.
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
import com.calneto.wyc.driver.models.SelectDialogGetStr
import com.calneto.wyc.driver.ui.user.adapter.ArrayStringWheelAdapter
import com.contrarywind.view.WheelView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

class SelectDialog : BaseDialogFragment<SelectDialogGetStr>() {
    /**
     * Starts empty and is replaced in onViewCreated before the wheel gets its adapter, so the
     * wheel and the confirm handler read the same list.
     */
    private var mCities: List<SelectDialogGetStr> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width and 245 dp tall, converted to pixels for the current screen density.
        dialog?.window?.setLayout(matchParent, requireActivity().dip(245))
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCities = arguments?.getParcelableArrayList<SelectDialogGetStr>("data") as List<SelectDialogGetStr>
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // With no items there is nothing to pick, so the dialog closes without calling the
            // listener.
            if (mCities.isNullOrEmpty()) {
                dismissAllowingStateLoss()
                return@setOnClickListener
            }
            // The wheel position works as the list index because the adapter is built from this
            // same list.
            val index = requireView().findViewById<WheelView>(R.id.wheelView).currentItem
            val c = mCities[index]
            dialogListener?.onClick(index, c)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        requireView().findViewById<WheelView>(R.id.wheelView).adapter = ArrayStringWheelAdapter(mCities)
    }


}
