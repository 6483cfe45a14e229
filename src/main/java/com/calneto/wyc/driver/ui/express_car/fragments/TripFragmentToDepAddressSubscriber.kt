/*
 * On a successful head-to-departure request, sets the order to state 4 and redraws the trip
 * screen; the toast behaviour follows the constructor flag.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject

class TripFragmentToDepAddressSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        fragment.order.state = 4
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
