/*
 * Reacts to a successful arrive-at-departure request by recording the waiting start time, setting
 * the order to state 5 and redrawing the trip screen.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject

class TripFragmentArriveDepAddressSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        fragment.waitingTime = System.currentTimeMillis()
        //到达车次，去到达车次接服务中
        fragment.order.state = 5
        fragment.refreshUI()
    }

    /**
     * Returns the flag given at construction, so each caller chooses the toast behaviour.
     */
    override fun showToast(): Boolean {
        return errorToast
    }
}
