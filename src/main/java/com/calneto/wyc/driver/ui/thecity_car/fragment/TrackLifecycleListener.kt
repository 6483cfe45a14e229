package com.calneto.wyc.driver.ui.thecity_car.fragment

import cn.kt.baselib.utils.log

import com.amap.api.track.OnTrackLifecycleListener

/**
 * Location gathering starts only after the track service reports it has started. The other
 * callbacks only log or do nothing.
 */
internal class TrackLifecycleListener(private val factory: TrackLifecycleListenerFactory) :
    OnTrackLifecycleListener {

    /**
     * 开启轨迹上报服务回调
     *
     * @param i            错误码，2005、2006、2007 表示轨迹上报服务已启动
     * @param errorMsg 错误信息
     */
    override fun onStartTrackCallback(i: Int, errorMsg: String?) {
        //开启轨迹上报服务成功后，可以启动定位采集
        if (i == 2005 || i == 2006 || i == 2007) {
            // This same listener receives the gather callbacks.
            factory.fragment.aMapTrackClient.startGather(this)
        } else {
            log(this, "轨迹上报服务服务启动异常，$errorMsg")
        }


    }

    /**
     * 停止定位采集回调
     *
     * @param i            错误码
     * @param errorMsg 错误信息
     */
    override fun onStopGatherCallback(i: Int, errorMsg: String?) {

    }

    /**
     * 绑定轨迹服务回调
     *
     * @param i            错误码
     * @param errorMsg 错误信息
     */
    override fun onBindServiceCallback(i: Int, errorMsg: String?) {}

    /**
     * 停止轨迹上报服务回调
     *
     * @param i            错误码
     * @param errorMsg 错误信息
     */
    override fun onStopTrackCallback(i: Int, errorMsg: String?) {
    }

    /**
     * 开启定位采集回调
     *
     * @param i            错误码，2009、2010 表示定位采集已开启
     * @param errorMsg 错误信息
     */
    override fun onStartGatherCallback(i: Int, errorMsg: String?) {
        // Any other code, including failures, is only logged, and gathering is not retried.
        if (i == 2010 || i == 2009) {
            log(this, "定位采集开启成功！")
        } else {
            log(this, "定位采集启动异常，$errorMsg")
        }

    }
}
