/*
 * Loads the server config first, then tracks live activities and a started count to judge
 * foreground state. Static fields carry the last good location fix and the auth and login-dialog
 * flags for the rest of the app. A lazily built AMap client sends fixes here, where they are
 * recorded and fanned out to registered listeners. Inside isMainProcess it sets up Fresco, toasts
 * and a heartbeat every 10 seconds.
 */
package com.calneto.wyc.driver.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.kt.baselib.BaseApplication
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.calneto.wyc.driver.application.assist.sendHeart
import com.calneto.wyc.driver.models.AppSetting
import com.calneto.wyc.driver.models.NettyServiceListening
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.utils.ToastUtils
import com.calneto.wyc.driver.utils.isMainProcess
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType

open class MApplication : BaseApplication(), AMapLocationListener {

    companion object {
        /** The last location fix; 0.0 until there is one. */
        var lat = 0.0
        var lng = 0.0

        /** Request bodies are Base64-wrapped and signed while this is on (api/querySet). */
        var authOpen = false
            /**
             * Renamed for the JVM so the property setter does not clash with setAuthOpen below,
             * the name Java callers use.
             */
            @JvmName("updateAuthOpen") set

        fun setAuthOpen(open: Boolean) {
            authOpen = open
        }

        /** Set while the login-expired dialog is up, so that it opens once. */
        @get:JvmName("isShowShouldLogin")
        var showShouldLogin = false
    }

    /** The activities alive, oldest first. */
    val activities: MutableList<Activity> = ArrayList()
    /**
     * Rises on each onActivityStarted and falls on each onActivityStopped; above zero means an
     * activity is started.
     */
    private var startedActivities = 0

    var appSetting: ArrayList<AppSetting> = arrayListOf()
        /**
         * Renamed for the same reason as authOpen's setter, leaving setAppSetting as the
         * Java-facing name.
         */
        @JvmName("updateAppSetting") set

    fun setAppSetting(list: ArrayList<AppSetting>) {
        appSetting = list
    }

    var mNettyServiceListening: NettyServiceListening? = null

    private val locationListeners = ArrayList<AMapLocationListener>()
    /**
     * Built on the first startLocation call: high-accuracy mode with a fix every 2000 ms,
     * delivered to onLocationChanged here.
     */
    private val locationClient: AMapLocationClient by lazy {
        AMapLocationClient(this).apply {
            setLocationOption(AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                interval = 2000
            })
            setLocationListener(this@MApplication)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before anything else so Api's addresses are set before the first request.
        Api.applyConfig()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        })
        isMainProcess {
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build())
            ToastUtils.init(this)
            // Property initialisers run in the constructor, before onCreate, so heartbeat and
            // heart already exist here; the first beat comes 10 s after start.
            heartbeat.postDelayed(heart, 10_000)
        }
    }

    /** The location heartbeat to the push server; sendHeart sends nothing while logged out. */
    private val heartbeat = Handler(Looper.getMainLooper())
    private val heart = object : Runnable {
        override fun run() {
            sendHeart()
            // Reposts itself, so beats continue every 10 s for the life of the process.
            heartbeat.postDelayed(this, 10_000)
        }
    }

    /**
     * For example, two activities started and one stopped leaves 1, so this is true.
     */
    fun isApplicationInForeground(): Boolean = startedActivities > 0

    fun startLocation() {
        locationClient.startLocation()
    }

    fun addLocationListener(l: AMapLocationListener) {
        if (!locationListeners.contains(l)) locationListeners.add(l)
    }

    fun removeLocationListener(l: AMapLocationListener) {
        locationListeners.remove(l)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // errorCode 0 is a good fix; failed fixes leave lat and lng as they were but are still
        // passed on.
        if (location != null && location.errorCode == 0) {
            lat = location.latitude
            lng = location.longitude
        }
        // Iterates a copy so a listener can remove itself during dispatch without a
        // ConcurrentModificationException.
        ArrayList(locationListeners).forEach { it.onLocationChanged(location) }
    }
}
