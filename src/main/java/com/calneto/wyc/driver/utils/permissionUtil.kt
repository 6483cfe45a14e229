/*
 * Notification-permission helpers: one checks whether notifications are enabled, one opens system
 * notification settings, and one shows a confirm dialog whose buttons answer through
 * OnConfirmResult.
 */
package com.calneto.wyc.driver.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import cn.kt.baselib.utils.log

object permissionUtil {
    /**
     * Last dialog built by showConfirmDialog, kept so that a repeat call dismisses it before
     * showing a new one.
     */
    private var dialog: Dialog? = null

    /**
     * @return true-已打开
     */
    fun checkNotifySetting(context: Context): Boolean {
        val notification = NotificationManagerCompat.from(context)
        val opened = notification.areNotificationsEnabled()
        log("通知权限已经被打开\n手机型号:${Build.MODEL}\nSDK版本:${Build.VERSION.SDK}\n系统版本:${Build.VERSION.RELEASE}\n软件包名:${context.packageName}\n是否开启:$opened")
        return opened
    }

    // 进入设置页的通知设置界面
    fun openedNotifySetting(context: Activity, resultCode: Int) {
        try {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", context.applicationInfo.uid)
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
            context.startActivityForResult(intent, resultCode)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the notification settings screen can't be launched, this falls back to the app
            // details screen, started without a request code, so no result comes back.
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }
    }

    fun showConfirmDialog(context: Context, message: String, result: OnConfirmResult, isNegative: Boolean = true) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(true).setTitle("").setMessage(message)
            .setPositiveButton("现在去开启", ConfirmPositiveListener(result))
        // With isNegative false only the positive button exists, so the callback can receive only
        // true.
        if (isNegative) builder.setNegativeButton("暂不开启", ConfirmNegativeListener(result))
        dialog = builder.create()
        // This overrides the builder's setCancelable(true), so back presses and outside taps don't
        // close the dialog and only a button does.
        if (dialog is AlertDialog) (dialog as AlertDialog).setCancelable(false)
        dialog?.show()
    }

    /**
     * The positive button passes true and the negative button passes false, and each dismisses the
     * dialog afterwards.
     */
    interface OnConfirmResult {
        fun confirmResult(confirm: Boolean)
    }
}
