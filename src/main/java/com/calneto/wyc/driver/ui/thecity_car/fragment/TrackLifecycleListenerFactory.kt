/*
 * Builds a new TrackLifecycleListener on each call and shares the fragment it holds with that
 * listener.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

/**
 * 轨迹服务监听工厂
 */
internal class TrackLifecycleListenerFactory(val fragment: TheCityTripFragment) :
    () -> TrackLifecycleListener {
    override fun invoke(): TrackLifecycleListener {
        return TrackLifecycleListener(this)
    }

}
