/*
 * Shows long toasts through a context stored once by init.
 */
package com.calneto.wyc.driver.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    /**
     * Until init runs, this is unset and longShow throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun init(ctx: Context) {
        context = ctx.applicationContext
    }

    fun longShow(msg: CharSequence?) {
        Toast.makeText(context, msg ?: "", Toast.LENGTH_LONG).show()
    }
}
