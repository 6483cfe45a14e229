package com.calneto.wyc.driver.application.assist

import android.app.Activity
import cn.kt.baselib.activity.BaseActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import org.jetbrains.anko.startActivity

/**
 * For position 1, closeAll runs on a BaseActivity before LoginActivity starts; any other value does
 * nothing.
 */
class AccountLoginDialogListener(private val act: Activity?) : (Int, String?) -> Unit {
    override fun invoke(position: Int, message: String?) {
        if (position == 1) {
            if (act is BaseActivity) {
                act.closeAll()
            }
            act?.startActivity<LoginActivity>()
        }
    }
}
