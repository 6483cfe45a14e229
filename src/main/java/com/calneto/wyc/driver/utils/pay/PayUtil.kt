/*
 * wxApi must be set by initWeChatPay before weChatPay can send anything. weChatPay copies the
 * order's fields into a PayReq. aliPay runs the blocking Alipay call through defaultScheduler and
 * tells each registered listener when the status is 9000.
 */
package com.calneto.wyc.driver.utils.pay

import android.app.Activity
import android.content.Context

import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.log

import com.alipay.sdk.app.PayTask
import com.calneto.wyc.driver.models.PayInfo
import com.calneto.wyc.passenger.interfaces.PayListener
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Flowable

/**
 * 微信、支付宝支付。微信的结果由 wxapi.WXPayEntryActivity 收到（成功时发 RxBus BusEvent.PAY_OK），
 * 支付宝的结果在这里判断，成功时通知 PayListener。
 */
object PayUtil {

    var wxApi: IWXAPI? = null
        private set

    private val payListeners = ArrayList<PayListener>()

    fun initWeChatPay(context: Context, appId: String) {
        wxApi = WXAPIFactory.createWXAPI(context, appId).apply { registerApp(appId) }
    }

    fun addPayListener(listener: PayListener) {
        // Adding the same listener twice keeps one entry, so it is notified once.
        if (!payListeners.contains(listener)) payListeners.add(listener)
    }

    fun removePayListener(listener: PayListener) {
        payListeners.remove(listener)
    }

    fun weChatPay(payInfo: PayInfo?) {
        payInfo ?: return
        val req = PayReq().apply {
            appId = payInfo.appid
            partnerId = payInfo.partnerid
            prepayId = payInfo.prepayid
            packageValue = payInfo.packageValue
            nonceStr = payInfo.noncestr
            timeStamp = payInfo.timestamp
            sign = payInfo.sign
        }
        // Before initWeChatPay, wxApi is null and the request is dropped.
        wxApi?.sendReq(req)
    }

    fun aliPay(context: Context, orderInfo: String) {
        // context must be an Activity, otherwise this cast throws ClassCastException; PayTask is
        // built on it.
        val activity = context as Activity
        Flowable.just(orderInfo)
                .map { PayTask(activity).payV2(it, true) }
                .defaultScheduler()
                .subscribe({ result ->
                    // 9000 支付成功，其余为失败或取消
                    if (result["resultStatus"] == "9000") {
                        // A copy is iterated, so a listener may add or remove listeners while it
                        // is being notified.
                        ArrayList(payListeners).forEach { it.onPaySuccess() }
                    } else {
                        log("支付宝支付未完成：$result")
                    }
                }, { it.printStackTrace() })
    }
}
