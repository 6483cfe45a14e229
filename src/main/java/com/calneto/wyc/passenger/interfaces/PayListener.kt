/*
 * Declares only a success callback; no failure callback exists.
 */
package com.calneto.wyc.passenger.interfaces

/**
 * 支付结果监听：支付成功时回调
 */
interface PayListener {
    fun onPaySuccess()
}
