/*
 * Requests Alipay order info and, as soon as the response arrives, starts payment through
 * PayUtil.aliPay with the fragment's context.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.pay.PayUtil
import com.google.gson.JsonObject

/**
 * 请求支付宝支付信息
 * 拿到支付的orderInfo后就立即进行支付
 */
class GetAliPayInfoSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<JsonObject>(helper) {


    override fun onSuccess(resp: JsonObject?, msg: String?) {
        //拿到支付的orderInfo后就立即进行支付
        resp?.let {
            val orderInfo = it.optString("orderInfo")
            // context!! throws if the fragment is no longer attached to a context when the
            // response arrives.
            PayUtil.aliPay(fragment.context!!, orderInfo)
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
