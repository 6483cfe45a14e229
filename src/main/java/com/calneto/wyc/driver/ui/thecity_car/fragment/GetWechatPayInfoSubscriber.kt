/*
 * Turns a WeChat pay-info response into a PayInfo and starts payment right away; unlike the
 * sibling subscribers, it needs no fragment.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.PayInfo
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.pay.PayUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * 请求微信支付信息，拿到后立即进行支付
 */
class GetWechatPayInfoSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper
) : RespSubscriber<JsonObject>(helper) {


    override fun onSuccess(resp: JsonObject?, msg: String?) {
        resp?.let {
            // Gson maps the JsonObject onto PayInfo using the type from WechatPayInfoTypeToken; a
            // null response skips payment.
            val json = Gson().fromJson<PayInfo>(it, WechatPayInfoTypeToken().type)
            PayUtil.weChatPay(json)
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
