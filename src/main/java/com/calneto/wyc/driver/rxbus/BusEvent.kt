package com.calneto.wyc.driver.rxbus

/**
 * RxBus 事件
 */
object BusEvent {
    /** 微信支付成功 */
    const val PAY_OK = "PAY_OK"
}
