/*
 * Adapts RespSubscriber to one success lambda that receives the message and data; showToast
 * returns errorToast, and errors get only the base class's own handling.
 */
package com.calneto.wyc.driver.utils

import cn.kt.baselib.net.RequestHelper
import com.calneto.wyc.driver.net.RespSubscriber

class ResponseSuccessSubscriber<R>(
    private val success: (msg: String?, data: R?) -> Unit,
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    superParam: RequestHelper
) : RespSubscriber<R>(superParam) {
    override fun onSuccess(resp: R?, msg: String?) {
        success.invoke(msg, resp)
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
