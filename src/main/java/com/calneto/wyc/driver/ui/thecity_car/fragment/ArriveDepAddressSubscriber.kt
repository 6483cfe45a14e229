/*
 * Handles a successful arrive-at-pickup request: it pushes any returned order state into the trip
 * fragment and then refreshes its UI.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.RespSubscriber

/**
 * 到达上车地
 */
class ArriveDepAddressSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<Order>(helper) {


    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.state?.let { fragment.updateState(it) }
        // This runs even when resp or its state is null, so every success sets waitingTime to the
        // current epoch milliseconds.
        fragment.waitingTime = System.currentTimeMillis()
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

}
