/*
 * Finishes the trip after the server accepts the end-trip request. The order becomes state 8,
 * track gathering and the track service are stopped, and an arrival notice is spoken. The hosting
 * OrderDetailActivity is then told that the trip is finished.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.google.gson.JsonObject

class TripFragmentEndTripSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        //到达终点位置
        fragment.order.state = 8
        // Any exception from the tracking or speech calls is swallowed, so the activity callback
        // below still runs.
        try {
            fragment.aMapTrackClient.stopGather(fragment.onTrackLifecycleListener)
            if (fragment.mTrackParam != null) {
                fragment.aMapTrackClient.stopTrack(fragment.mTrackParam, fragment.onTrackLifecycleListener)
                // Clearing the parameter makes a repeat call skip stopTrack.
                fragment.mTrackParam = null
            }
            val voiceText = "已到达目的地，下车时请携带好随身物品，注意后方来车，并对司机的服务做出评价。"
            fragment.ttsController.playText(voiceText)
        } catch (e: Exception) {
        }
        //回调方法
        val activity = fragment.activity
        if (activity is OrderDetailActivity) {
            activity.onFinishTrip()
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
