/*
 * Marks the fragment's order as paid once the confirm-paid request succeeds; the response list
 * itself is ignored.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity

import java.util.ArrayList

/**
 * 司机确认订单已支付
 */
class DriverConfirmOrderPaidSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<ArrayList<*>>(helper) {

    override fun onSuccess(resp: ArrayList<*>?, msg: String?) {
        // 标记为已支付（2）
        fragment.order?.payState = 2
        (fragment.activity as? TheCityOrderDetailActivity)?.updateIsPay(2)
        // The refresh comes after payState is set to 2 on the order and, when the host is
        // TheCityOrderDetailActivity, on the activity too.
        fragment.refreshUI()

    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
