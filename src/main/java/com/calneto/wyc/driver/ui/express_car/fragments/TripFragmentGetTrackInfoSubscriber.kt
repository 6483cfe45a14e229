/*
 * Receives the track identifiers for an order, caches them in MMKV and passes them to the fragment
 * to set up tracking; a null response does nothing.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

class TripFragmentGetTrackInfoSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment, private val orderId: String) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        if (resp != null) {
            val sid = resp.optString("sid")
            val tid = resp.optString("tid")
            val trid = resp.optString("trid")
            //缓存坐标通路信息
            MMKV.defaultMMKV().encode("aMapTrack", "$orderId;$sid;$tid;$trid")
            fragment.initTrackInfo(sid, tid, trid)
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
