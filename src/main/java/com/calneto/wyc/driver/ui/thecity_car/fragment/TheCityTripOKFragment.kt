/*
 * Holds the trip-completed screen for an order: instance() puts the order under the "data"
 * argument and marks the fragment visible to the user. The screen only inflates fragment_trip_ok
 * and does nothing when first shown.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.fragment.BaseFragment
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import org.jetbrains.anko.support.v4.withArguments

class TheCityTripOKFragment : BaseFragment() {

    companion object {
        fun instance(order: Order): TheCityTripOKFragment {
            val tripFragment = TheCityTripOKFragment()
            tripFragment.withArguments("data" to order)
            tripFragment.userVisibleHint = true
            return tripFragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_ok
    }

    override fun onFirstVisibleToUser() {
    }
}
