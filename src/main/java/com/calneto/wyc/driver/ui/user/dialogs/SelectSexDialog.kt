/*
 * Bottom sheet with two choices that reports the tapped one to dialogListener and closes. The
 * optional "sex" int in the arguments marks which choice starts highlighted. Each choice sends its
 * own fixed index and label. Back and outside taps are disabled, so the dialog only closes through
 * a choice.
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
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectSexDialog : BaseDialogFragment<String>() {
    /**
     * 0 highlights the first choice and 1 the second, while any other value highlights neither.
     * Stays 0 when the argument is absent.
     */
    private var sex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // Both calls are needed: the first blocks outside taps and the second blocks the back key.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_sex, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null && arguments!!.containsKey("sex")) {
            sex = arguments!!.getInt("sex")
        }
        requireView().findViewById<TextView>(R.id.tv_male).isSelected = sex == 0
        requireView().findViewById<TextView>(R.id.tv_female).isSelected = sex == 1
        requireView().findViewById<TextView>(R.id.tv_male).setOnClickListener {
            // Index 0 with its fixed label, matching the sex value 0 used to preselect this view.
            this.dialogListener?.onClick(0, "男")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_female).setOnClickListener {
            this.dialogListener?.onClick(1, "女")
            dismissAllowingStateLoss()
        }
    }


}
