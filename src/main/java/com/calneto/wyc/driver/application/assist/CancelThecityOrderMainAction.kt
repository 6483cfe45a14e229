/*
 * Makes MainActivity reload its service orders; the cast throws ClassCastException for any other
 * activity.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.ui.MainActivity

class CancelThecityOrderMainAction(private val act: Activity) : (Context) -> Unit {
    override fun invoke(context: Context) {
        (act as MainActivity).getServiceOrders()
    }
}
