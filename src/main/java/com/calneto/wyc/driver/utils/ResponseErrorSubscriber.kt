/*
 * Adapts RespSubscriber to lambdas: success receives the message and data, errors run the base
 * handling first and then the error callback, and showToast returns the errorToast flag given at
 * construction.
 */
package com.calneto.wyc.driver.utils

import cn.kt.baselib.net.RequestHelper
import com.calneto.wyc.driver.net.RespSubscriber

class ResponseErrorSubscriber<R>(
    private val success: (msg: String?, data: R?) -> Unit,
    private val errorToast: Boolean,
    private val error: (code: Int, msg: String) -> Unit,
    private val helper: RequestHelper,
    superParam: RequestHelper
) : RespSubscriber<R>(superParam) {
    override fun onSuccess(resp: R?, msg: String?) {
        success.invoke(msg, resp)
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        error.invoke(code, msg)
    }
}
