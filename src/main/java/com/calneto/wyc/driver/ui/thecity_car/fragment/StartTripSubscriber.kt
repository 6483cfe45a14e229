/*
 * Handles a successful start-trip response by applying the returned order state to the trip
 * fragment when it is present, then refreshing the fragment's UI either way.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.RespSubscriber

/**
 * 行程开始
 */
class StartTripSubscriber(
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
