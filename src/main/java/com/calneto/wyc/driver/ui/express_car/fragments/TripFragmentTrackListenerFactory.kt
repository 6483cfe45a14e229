/*
 * Builds a new AMap track lifecycle listener for the trip fragment each time it is invoked. A
 * success code from starting the track service leads to starting location gathering with the same
 * listener. Results of starting gathering are only logged, and the stop and bind callbacks are
 * ignored.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import cn.kt.baselib.utils.log

import com.amap.api.track.OnTrackLifecycleListener

internal class TripFragmentTrackListenerFactory(private val fragment: TripFragment) : () -> OnTrackLifecycleListener {
    override fun invoke(): OnTrackLifecycleListener =
            object : OnTrackLifecycleListener {
                override fun onStartGatherCallback(code: Int, msg: String?) {
                    // Codes 2010 and 2009 both count as gathering started; any other code is
                    // logged with its message.
                    if (code == 2010 ||
                            code == 2009) {
                        log("定位采集开启成功！")
                    } else {
                        log("定位采集启动异常，" + msg)
                    }
                }

                override fun onStopTrackCallback(code: Int, msg: String?) {}

                override fun onBindServiceCallback(code: Int, msg: String?) {}

                override fun onStopGatherCallback(code: Int, msg: String?) {}

                override fun onStartTrackCallback(code: Int, msg: String?) {
                    // Any of these three codes counts as a started service; any other code is only
                    // logged, so gathering never starts.
                    if (code == 2005 ||
                            code == 2006 ||
                            code == 2007) {
                        // 鹰眼服务启动成功，继续开启收集和上报
                        fragment.aMapTrackClient.startGather(this)
                    } else {
                        log("轨迹上报服务服务启动异常，" + msg)
                    }
                }
            }
}
