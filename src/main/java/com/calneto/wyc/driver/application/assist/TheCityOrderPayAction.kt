/*
 * Posted through runOnUiThread for code 125, it forwards the parsed payment bean to the intercity
 * detail screen.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.TheCityOrderPayBean
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity

class TheCityOrderPayAction(
        private val application: MApplication,
        private val ac: Activity,
        private val pushOrder: TheCityOrderPayBean
) : Function1<Context, Unit> {
    /**
     * ac is cast unchecked; the listener builds this only for a TheCityOrderDetailActivity.
     */
    override fun invoke(context: Context) {
        (ac as TheCityOrderDetailActivity).theCityOrderPay(pushOrder)
    }

}
