/*
 * On a successful end-trip response, this applies any returned order state and then shuts down the
 * fragment's track client. Gathering stops first, stopTrack runs only when mTrackParam is set, and
 * a TheCityOrderDetailActivity host is told through endUpdate.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.net.RequestHelper

import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity

/**
 * 行程结束
 */
class EndTripSubscriber(
    private val errorToast: Boolean,
    helper: RequestHelper,
    private val fragment: TheCityTripFragment
) : RespSubscriber<Order>(helper) {


    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.state?.let { fragment.updateState(it) }
        try {
            fragment.aMapTrackClient.stopGather(fragment.onTrackLifecycleListener)
            // Clearing mTrackParam after stopTrack keeps a second end-trip success from stopping
            // the same track again.
            if (fragment.mTrackParam != null) {
                fragment.aMapTrackClient.stopTrack(fragment.mTrackParam, fragment.onTrackLifecycleListener)
                fragment.mTrackParam = null
            }
            if (fragment.activity is TheCityOrderDetailActivity) {
                (fragment.activity as? TheCityOrderDetailActivity)?.endUpdate(fragment.order?.id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

}
