/*
 * Handles a successful confirm-boarding request: when the returned order carries a state,
 * updateState applies it to the trip fragment, and the UI is refreshed either way.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.RespSubscriber

/**
 * 确认上车
 */
class ConfirmOnCarSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<Order>(helper) {


    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.state?.let { fragment.updateState(it) }
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

}
