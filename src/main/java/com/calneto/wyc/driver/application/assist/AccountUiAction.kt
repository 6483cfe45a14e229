/*
 * Shows a confirm dialog over the most recent entry in application.activities, with cancelable and
 * showLeft set to false. Choosing position 1 makes AccountLoginDialogListener open LoginActivity.
 */
package com.calneto.wyc.driver.application.assist

import android.content.Context
import android.support.v4.app.FragmentActivity
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import org.jetbrains.anko.support.v4.withArguments

class AccountUiAction constructor(private val application: MApplication) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // With no activities open, the notice is skipped entirely.
        if (!application.activities.isEmpty()) {
            val act = application.activities.get(application.activities.size - 1)
            val confirmDialog = ConfirmDialog()
            confirmDialog.withArguments(
                "cancelable" to false,
                "msg" to "您的账号在其他设备登录，如不是本人操作，请尽快修改密码！已自动退出登录",
                "showLeft" to false
            )
            confirmDialog.setDialogListener(AccountLoginDialogListener(act))
            // The dialog needs a support fragment manager, so a plain Activity gets no dialog.
            if (act is FragmentActivity) {
                confirmDialog.show(act.supportFragmentManager, "cd")
            }
        }
    }
}
