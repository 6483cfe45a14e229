/*
 * Positive-button handler for the confirm dialog: reports true to the callback, then dismisses the
 * dialog.
 */
package com.calneto.wyc.driver.utils

import android.content.DialogInterface

internal class ConfirmPositiveListener(private val result: permissionUtil.OnConfirmResult) :
    DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            result.confirmResult(true)
            dialog.dismiss()
        }
    }
