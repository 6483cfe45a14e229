/*
 * Negative-button handler for the confirm dialog: reports false to the callback, then dismisses
 * the dialog.
 */
package com.calneto.wyc.driver.utils

import android.content.DialogInterface

internal class ConfirmNegativeListener(private val result: permissionUtil.OnConfirmResult) :
    DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            result.confirmResult(false)
            dialog.dismiss()
        }
    }
