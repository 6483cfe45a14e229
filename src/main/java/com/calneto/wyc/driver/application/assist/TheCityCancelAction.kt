/*
 * Passes bean to TheCityOrderDetailActivity.theCityOrderCancel when invoked. Only the captured
 * activity ac is used, and the context given to invoke is ignored. So ac, not the caller's screen,
 * receives the cancellation.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.TheCityOrderPayBean
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity

class TheCityCancelAction(
    private val application: MApplication,
    private val ac: Activity,
    private val bean: TheCityOrderPayBean
) : (Context) -> Unit {
    /**
     * Throws ClassCastException unless ac is a TheCityOrderDetailActivity when the action runs.
     */
    override fun invoke(context: Context) {
        (ac as TheCityOrderDetailActivity).theCityOrderCancel(bean)
    }
}
