/*
 * Shows the driver's map for one intercity trip: it redraws the driving route and a status-label
 * marker, and sends the driver's position over a socket each time a location fix arrives. The
 * fragment reads a TripOrder from its arguments and picks one passenger order. That order's state
 * decides the route's end point, the marker text and the extra field in each upload. On first
 * visibility it sets up the map and buttons, then registers with the application's shared location
 * listener. Each non-null fix then runs routePath (an async route query that draws the overlay and
 * marker) or only drawDriverMarker, followed by uploadLocation.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.parserTime
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.velviren.netty.NettyClient

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.OnTrackLifecycleListener
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.net.ApiException
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class InterCityFragemnt : BaseFragment(), AMapLocationListener {

    override fun contentViewId(): Int = R.layout.fragment_intercity

    companion object {
        /**
         * The order is stored under the "data" key, which is the key the lazy order property reads
         * back.
         */
        fun instance(order: TripOrder): InterCityFragemnt {
            val interCityFragemnt = InterCityFragemnt()
            interCityFragemnt.withArguments(
                "data" to order
            )
            interCityFragemnt.userVisibleHint = true
            return interCityFragemnt
        }
    }

    /**
     * initMap must run before addLocationListener, because that listener may move the camera of
     * the aMap that initMap sets up.
     */
    override fun onFirstVisibleToUser() {
        initMap()
        initEvent()
        addLocationListener()
    }

    fun addLocationListener() {
        val application = activity?.application
        if (application is MApplication) {
            application.addLocationListener(this)
            // A coordinate of exactly 0.0 counts as "no fix yet", so a fresh location request is
            // started instead of centring the camera.
            if (MApplication.lat == 0.0 || MApplication.lng == 0.0) {
                application.startLocation()
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
            }
        }
    }

    fun initEvent() {
        view!!.findViewById<TextView>(R.id.tv_request_location).setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
        }

        view!!.findViewById<TextView>(R.id.tv_batch_action).setOnClickListener {
        }
    }

    /**
     * Passed to MapView.onCreate in initMap; it stays null unless a caller sets it first.
     */
    var bundle: Bundle? = null
    //显示行驶路径
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    //地图控制器对象
    private val aMap: AMap by lazy { view?.findViewById<MapView>(R.id.mapView)!!.map }

    /**
     * Creates the MapView, locks rotation and tilt, zooms to level 15 and turns on the built-in
     * location dot with a transparent accuracy circle. The dot refreshes every 5000 ms and rotates
     * with the heading.
     */
    fun initMap() {
        view!!.findViewById<MapView>(R.id.mapView).onCreate(bundle)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15F))
        val style = MyLocationStyle()
        style.strokeColor(Color.TRANSPARENT)
        style.radiusFillColor(Color.TRANSPARENT)
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        style.interval(5000)
        aMap.setMyLocationStyle(style)
        aMap.isMyLocationEnabled = true
    }

    /**
     * Shows a confirm dialog asking the driver to turn on GPS; its listener does nothing.
     */
    private fun showOpenGpsDialog() {
        ConfirmDialog().withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!").apply {
            setDialogListener { _, _ -> }
        }.apply { show(this@InterCityFragemnt.childFragmentManager, "cd") }
    }

    /**
     * Last fix kept for state 7: the first fix is always stored, and after that only fixes with
     * accuracy 30 or less replace it.
     */
    private var lastLocation: AMapLocation? = null

    /**
     * States 3, 4 and 7 recompute the route; every other state only refreshes the marker. Every
     * path ends in an upload.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (location == null) {
            return
        }
        if (order.state == 7 || order.state == 3 || order.state == 4) {
            if (order.state == 7) {
                if (lastLocation == null) {
                    lastLocation = location
                    routePath()
                } else {
                    // A coarse fix in state 7 skips re-routing, and the upload below reuses the
                    // previous good fix.
                    if (location.accuracy <= 30) {
                        lastLocation = location
                        routePath()
                    }
                }
                uploadLocation(LatLng(lastLocation!!.latitude, lastLocation!!.longitude))
            } else {
                routePath()
                uploadLocation(LatLng(location.latitude, location.longitude))
            }
        } else {
            drawDriverMarker()
            uploadLocation(LatLng(location.latitude, location.longitude))
        }
    }


    // The trip's first passenger not yet delivered (state below 8), as TripFragment picks it.
    private val order: Order by lazy {
        (arguments?.getSerializable("data") as? TripOrder)?.orderList?.firstOrNull { (it.state ?: 0) < 8 } ?: Order()
    }

    /**
     * Plans a driving route from the shared MApplication position to the order's pick-up point
     * (states 3 and 4) or destination (all other states). A missing coordinate becomes 0.0.
     */
    private fun routePath() {

        val start = LatLonPoint(MApplication.lat, MApplication.lng)
        val routeSearch = RouteSearch(context)
        val endPoint: LatLonPoint =
            if (order.state == 3 || order.state == 4)
                LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        val fromAndTo = RouteSearch.FromAndTo(start, endPoint)

        val mode = RouteSearch.DRIVING_SINGLE_DEFAULT
        val driverQuery = RouteSearch.DriveRouteQuery(fromAndTo, mode, null, null, "")

        // Cancels the previous query, so only the newest route result ever reaches the map.
        if (mDisposable != null && !mDisposable!!.isDisposed)
            mDisposable?.dispose()

        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {

            }

            override fun onNext(t: DriveRouteResult?) {

                // An empty result is ignored, so the old overlay and marker stay as they were;
                // only the first path is used.
                if (t == null || t.paths == null || t.paths.isEmpty()) return
                val path = t.paths[0]
                val mDistance = path.distance
                val mDuration = path.duration
                drawDriveOverlay(path, start, endPoint)
                drawDriverMarker(mDistance, mDuration)

            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }
        }
        // calculateDriveRoute blocks, so it runs on the io scheduler. A null result becomes an
        // ApiException and any thrown exception becomes an error, which onError only prints.
        Flowable
            .just(driverQuery)
            .ioScheduler()
            .flatMap {
                try {
                    val result = routeSearch.calculateDriveRoute(it)
                    if (result != null) Flowable.just(result)
                    else Flowable.error<DriveRouteResult>(ApiException(-1, "路径规划出错"))
                } catch (e: Exception) {
                    Flowable.error<DriveRouteResult>(e)
                }
            }
            .defaultScheduler()
            .subscribe(mDisposable)
        // mDisposable also stays in the field so the next routePath call can dispose it.
        mDisposable?.bind(this@InterCityFragemnt)

    }

    /**
     * Builds the overlay without node and through-point icons and adds it before removing the
     * previous one. The field keeps only the newest overlay, so each call replaces the old one.
     */
    private fun drawDriveOverlay(
        path: DrivePath,
        start: LatLonPoint,
        endPoint: LatLonPoint
    ) {
        val newLineOverlay = DrivingRouteOverlay(
            context,
            aMap,
            path,
            start,
            endPoint
        )
        newLineOverlay.setNodeIconVisibility(false)
        newLineOverlay.setThroughPointIconVisibility(false)
        newLineOverlay.addToMap()


        if (drivingRouteOverlay != null)
            drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = newLineOverlay

    }

    private var mMarker: Marker? = null

    /**
     * Start time of the wait in epoch milliseconds, parsed from order.waitTimeDriver when present,
     * otherwise set on the first state-5 draw.
     */
    private var waitingTime: Long = 0

    /**
     * Reuses one marker at the shared MApplication position and rebuilds its label view on every
     * call. States outside 3 to 7 leave the label as the layout inflates it. Both defaults are 0,
     * so the marker-only call from onLocationChanged shows 0.0 km in states 3, 4 and 7.
     */
    @SuppressLint("SetTextI18n")
    private fun drawDriverMarker(mDistance: Float = 0F, mDuration: Long = 0L) {
        val mLatLng = LatLng(MApplication.lat, MApplication.lng)
        if (mMarker == null) {
            val options = MarkerOptions().apply {
                anchor(0.5F, 0.75F)
            }
            mMarker = aMap.addMarker(options)
        }
        @SuppressLint("InflateParams") val view =
            layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val tvPoint = view.findViewById<TextView>(R.id.mark_tv)

        when (order.state) {
            3, 4 -> {
                // Metres to kilometres with one decimal: 2345 m becomes 2.3.
                tvPoint.text = String.format("距预约点约%.1f公里", mDistance / 1000F)
            }
            5 -> {
                if (!order.waitTimeDriver.isNullOrEmpty()) {
                    waitingTime = parserTime(order.waitTimeDriver)
                }

                val currentTime: Long = System.currentTimeMillis()
                var waitedSeconds = 0L
                // With no stored start time, this call records now and shows 00:00. Later calls
                // count up from that point, for example 125 s shows 02:05.
                if (waitingTime > 0) {
                    waitedSeconds = (currentTime - waitingTime) / 1000
                } else {
                    waitingTime = currentTime
                }

                tvPoint.text = String.format("您已等待%02d:%02d", waitedSeconds / 60, waitedSeconds % 60)

            }
            6 -> {
                tvPoint.text = "已接到乘客，待出发"
            }
            7 -> {
                // Duration is in seconds and is cut to whole minutes: 1500 s becomes 25 and 89 s
                // becomes 1.
                tvPoint.text = String.format("剩余约%.1f公里，预计还需%d分钟", mDistance / 1000F, mDuration / 60)
            }
        }
        mMarker?.setIcon(BitmapDescriptorFactory.fromView(view))
        mMarker?.position = mLatLng
        mMarker?.isClickable = false
        mMarker?.setToTop()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroyView() {
        // The MapView is destroyed while the fragment's view still exists, before the base class
        // tears it down.
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Any exception while removing the listener is swallowed so super.onDestroy still runs.
        try {
            val application = activity?.application
            if (application is MApplication) {
                application.removeLocationListener(this)
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }


    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null


    /**
     * Sends a message with code "23" whose data field is a nested JSON object turned into a
     * string. The payload holds lat, lon, orderId and moduleId "2", plus state 7 only while the
     * order is in state 7. The message is logged and then sent through the shared NettyClient.
     */
    private fun uploadLocation(latLng: LatLng) {

        JSONObject(
            hashMapOf<String, Any>(
                "code" to "23",
                "data" to JSONObject(
                    mutableMapOf<String, Any?>(
                        "lat" to latLng.latitude,
                        "lon" to latLng.longitude,
                        "orderId" to order.orderId,
                        "moduleId" to "2"
                    ).apply {
                        if (order.state == 7)
                            put("state", 7)
                    }
                ).toString()
            )
        ).let {
            log(this, it.toString())
            NettyClient.getInstance().sendMessage(it.toString())
        }

    }

    /**
     * Created on first use from the application context; context must be attached at that moment.
     */
    internal val aMapTrackClient: AMapTrackClient by lazy {
        AMapTrackClient(context!!.applicationContext)
    }

    private val onTrackLifecycleListener by lazy {
        object : OnTrackLifecycleListener {
            override fun onBindServiceCallback(p0: Int, p1: String?) {

            }

            override fun onStartTrackCallback(code: Int, message: String?) {
                // Collection is started only for these three start-track codes; any other code is
                // just logged with its message.
                if (code == 2005 || code == 2006 || code == 2007) {
                    aMapTrackClient.startGather(this)
                } else {
                    log(this, "轨迹上报服务服务启动异常，" + message)
                }
            }

            /**
             * Codes 2009 and 2010 are logged as success, and any other code is logged with its
             * message.
             */
            override fun onStartGatherCallback(code: Int, message: String?) {
                if (code == 2010 || code == 2009) {
                    log(this, "定位采集开启成功！")
                } else {
                    log(this, "定位采集启动异常，" + message)
                }
            }

            override fun onStopTrackCallback(p0: Int, p1: String?) {

            }


            override fun onStopGatherCallback(p0: Int, p1: String?) {

            }
        }
    }
}
