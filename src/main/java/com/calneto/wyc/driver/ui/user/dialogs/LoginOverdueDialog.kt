/*
 * Shows a non-cancelable dialog telling the user that their login is no longer valid. It reuses
 * the dialog_confirm layout but shows only the right button. Tapping that button ends the session:
 * it stops the Netty service, logs out of EMClient and clears the stored login info. It then
 * closes the host's activities and opens LoginActivity.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.velviren.netty.NettyClient

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.hyphenate.chat.EMClient

import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.wrapContent

class LoginOverdueDialog : BaseDialogFragment<String>(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The flag is set when the dialog comes up and is reset in onDestroyView, so it is true
        // only while this dialog's view exists.
        MApplication.showShouldLogin = true
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The left button is always hidden, whatever the arguments say.
        view.find<TextView>(R.id.tv_left).gone()
        // A msg argument replaces the built-in default text.
        view.find<TextView>(R.id.tv_content).text = arguments?.getString("msg") ?: "\u767b\u5f55\u4fe1\u606f\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        view.find<TextView>(R.id.tv_right).setOnClickListener {
            NettyClient.getInstance().stopService()
            EMClient.getInstance().logout(true)
            clearLoginInfo()
            (activity as? BaseActivity)?.closeAll()
            requireActivity().startActivity<LoginActivity>()
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        // The flag is cleared before super on every view teardown, whether the button's dismiss
        // caused it or something else did.
        MApplication.showShouldLogin = false
        super.onDestroyView()
    }
}
