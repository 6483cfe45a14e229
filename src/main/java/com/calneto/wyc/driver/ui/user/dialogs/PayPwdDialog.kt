/*
 * Builds a bottom sheet that asks for the trade password. onCreate sets a frameless style,
 * onActivityCreated stretches the window along the bottom of the screen, and onViewCreated wires
 * the amount text, the close button and the password field to dialogListener.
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
import cn.kt.baselib.view.PasswordInputEdt

import com.calneto.wyc.driver.R

import org.jetbrains.anko.find
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 输入交易密码: shows the amount of argument "money"; the sixth digit gives onClick(1, password)
 * and closes the dialog. The close button gives onClick(0, null).
 */
class PayPwdDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The width matches the parent and the height wraps the content; the null-safe calls skip
        // this when there is no dialog.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pay_pwd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "money" argument shows only the ¥ sign.
        view.find<TextView>(R.id.tv_money).text = "¥${arguments?.getString("money") ?: ""}"
        view.find<TextView>(R.id.tv_close).setOnClickListener {
            dialogListener?.onClick(0, null)
            dismissAllowingStateLoss()
        }
        view.find<PasswordInputEdt>(R.id.et_pwd).setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(str: String?) {
                // Reports before dismissing, passing the entered text as it is, which may be null.
                dialogListener?.onClick(1, str)
                dismissAllowingStateLoss()
            }

            // Partial input is ignored; only onInputOver reports to the listener.
            override fun onInputChange(str: String?) {
            }
        })
    }
}
