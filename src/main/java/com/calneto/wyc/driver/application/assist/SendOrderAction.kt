/*
 * Hands a pushed order to OrderDetailActivity.onNewOrderComing when run. The captured act must be
 * an OrderDetailActivity, or the cast throws ClassCastException.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity

class SendOrderAction(
    private val act: Activity,
    private val application: MApplication,
    private val pushOrder: PushOrder
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        (act as OrderDetailActivity).onNewOrderComing(pushOrder)
    }
}
