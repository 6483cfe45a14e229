/*
 * After the server accepts the start-trip request, sets the order to state 7, calls onStartTrip on
 * the hosting OrderDetailActivity and then redraws the trip screen.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.google.gson.JsonObject

class TripFragmentStartTripSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        //开始行程
        fragment.order.state = 7
        //回调方法
        val activity = fragment.activity
        // Any other host activity gets no callback, but the order state and the UI are still
        // updated.
        if(activity is OrderDetailActivity){
            activity.onStartTrip()
        }
        fragment.refreshUI()

    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
