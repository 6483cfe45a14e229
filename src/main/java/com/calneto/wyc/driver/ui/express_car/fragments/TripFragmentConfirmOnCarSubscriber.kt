package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject

class TripFragmentConfirmOnCarSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, superHelper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(superHelper) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        //接乘客上车
        fragment.order.state = 6
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
