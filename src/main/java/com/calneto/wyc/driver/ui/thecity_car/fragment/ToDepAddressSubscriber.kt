/*
 * Handles a successful head-to-pickup response: a non-null order state goes through the fragment's
 * updateState, and refreshUI runs even if the response or its state was null.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.RespSubscriber

/**
 * 去上车地点
 */
class ToDepAddressSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<Order>(helper) {

    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.state?.let {
            fragment.updateState(it)
        }
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
