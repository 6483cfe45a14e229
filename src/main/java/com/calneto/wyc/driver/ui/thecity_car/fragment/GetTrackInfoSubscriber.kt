/*
 * Fetches the track ids for an order, saves them in the default MMKV store under aMapTrack, and
 * then hands them to the fragment's initTrackInfo.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

/**
 * 获取轨迹信息
 */
class GetTrackInfoSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment,
    private val orderId: String?
) : RespSubscriber<JsonObject>(helper) {


    override fun onSuccess(resp: JsonObject?, msg: String?) {
        resp?.let {
            val sid = it.optString("sid")
            val tid = it.optString("tid")
            val trid = it.optString("trid")
            // The ids are stored as orderId;sid;tid;trid, so order 7 with sid 1, tid 2 and trid 3
            // becomes 7;1;2;3. A null orderId is written as the text null.
            val mmTrackInfo = orderId + ";" + sid + ";" + tid + ";" + trid
            val mmkv = MMKV.defaultMMKV()
            mmkv.encode("aMapTrack", mmTrackInfo)
            fragment.initTrackInfo(sid, tid, trid)
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
