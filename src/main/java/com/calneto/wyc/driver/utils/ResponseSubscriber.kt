/*
 * Named-class form of the anonymous subscriber in response: success receives (msg, data), and
 * errorToast is returned from showToast.
 */
package com.calneto.wyc.driver.utils

import cn.kt.baselib.net.RequestHelper
import com.calneto.wyc.driver.net.RespSubscriber

/**
 * superHelper is the helper passed to RespSubscriber's constructor.
 */
class ResponseSubscriber<T>(
    private val success: (msg: String?, data: T?) -> Unit,
    private val errorToast: Boolean,

    private val helper: RequestHelper,
    superHelper: RequestHelper
) : RespSubscriber<T>(superHelper) {

    override fun onSuccess(resp: T?, msg: String?) {
        success(msg, resp)
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
