/*
 * Forwards orderId to OrderDetailActivity.onOrderCanceled when the action runs.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity

class CancelOrderAction(
    private val act: Activity,
    private val application: MApplication,
    private val orderId: String
) : (Context) -> Unit {
    /**
     * Throws ClassCastException if act is not an OrderDetailActivity.
     */
    override fun invoke(context: Context) {
        (act as OrderDetailActivity).onOrderCanceled(orderId)
    }
}
