/*
 * Bottom sheet that wraps an MDatePicker and reports its date when confirmed. Optional "max" and
 * "min" longs in the arguments bound the picker before it is shown, and then the divider and text
 * size are set. The confirm button passes index 0 and the picker's getDate() result to
 * dialogListener and dismisses. Tapping outside closes the dialog without a callback.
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
import cn.kt.baselib.widget.MDatePicker
import com.calneto.wyc.driver.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectTimeDialog : BaseDialogFragment<String>() {
    /**
     * Copies of the argument values, left at zero when the argument was not given, in which case
     * no bound is applied to the picker.
     */
    private var max: Long = 0
    private var min: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each bound is applied only when its key is present, so a caller can pass either, both or
        // neither.
        arguments?.apply {
            if (this.containsKey("max")) {
                max = getLong("max")
                requireView().findViewById<MDatePicker>(R.id.mDatePicker).setMaxDate(max)
            }
            if (this.containsKey("min")) {
                min = getLong("min")
                requireView().findViewById<MDatePicker>(R.id.mDatePicker).setMinDate(min)
            }
        }
        requireView().findViewById<MDatePicker>(R.id.mDatePicker).setDividerHeight(0)
        requireView().findViewById<MDatePicker>(R.id.mDatePicker).setTextSize(14f)

        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Always sends index 0 because there is a single confirm action. The value is whatever
            // getDate() returns at tap time.
            dialogListener?.onClick(0, (requireView().findViewById<MDatePicker>(R.id.mDatePicker).getDate()))
            dismissAllowingStateLoss()
        }
    }


}
