/*
 * Handles the result of the password update for SetLoginPwdActivity. On success it shows a
 * confirmation dialog that offers only one button, and that button leads back to the activity's
 * logout.
 */
package com.calneto.wyc.driver.ui.user

import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.google.gson.JsonObject

import org.jetbrains.anko.support.v4.withArguments

class UpdatePwdSubscriber(
        private val activity: SetLoginPwdActivity
) : RespSubscriber<JsonObject>(activity) {

    override fun showToast(): Boolean {
        return true
    }

    // Password changed: ask the user to log in again, logging out on confirm
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val cd = ConfirmDialog().withArguments(
                "msg" to "账户密码已修改成功,需重新登录！",
                "showLeft" to false,
                "right" to "前往登录"
        )
        cd.setDialogListener { which: Int, data: String? ->
            if (which == 1) {
                activity.logout()
            }
        }
        cd.show(activity.supportFragmentManager, "cd")
    }
}
