package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.content.Context
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.TheCityOrderPayBean
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import kotlin.jvm.internal.Ref

class TheCityCancelAction(
    private val application: MApplication,
    private val ac: Ref.ObjectRef<*>,
    private val bean: TheCityOrderPayBean
) : (Context) -> Unit {
    /**
     * ac.element is read when this runs, so it must then hold a TheCityOrderDetailActivity; null
     * or another type makes the cast throw.
     */
    override fun invoke(it: Context) {
        (ac.element as Activity as TheCityOrderDetailActivity).theCityOrderCancel(bean)
    }
}
