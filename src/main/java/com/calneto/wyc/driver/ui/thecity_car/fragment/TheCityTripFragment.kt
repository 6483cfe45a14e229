/*
 * Runs the driver's map screen for one order as it moves through states 3 to 7. Each state sets
 * the slide-button label, the markers, the route and the action a swipe triggers. A swipe posts
 * that state's step to the server through a subscriber. Location callbacks from the application
 * redraw the route, refresh the driver marker and push the position over the Netty socket. Route
 * searches run on the io scheduler and feed distance and duration back into the driver marker
 * text. In state 7 it binds an AMapTrackClient track and caches its ids in MMKV. When the order is
 * unpaid it offers WeChat or Alipay payment, and success arrives through PayListener or a sticky
 * RxBus event.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.visible
import cn.map.amaplib.GPSNaviActivity
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.velviren.netty.NettyClient
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.TrackParam
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.rxbus.BusEvent
import com.calneto.wyc.driver.rxbus.RxBus
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.dialog.ConfirmMoneyDialog
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.GPSUtils
import com.calneto.wyc.driver.utils.pay.PayUtil
import com.calneto.wyc.driver.utils.toRequestBody
import com.calneto.wyc.passenger.interfaces.PayListener
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class TheCityTripFragment : BaseFragment(), AMapLocationListener, Handler.Callback,PayListener {


    /**
     * Marker for the driver's own position, created once by drawDriverMarker and then moved and
     * re-iconed on each redraw.
     */
    private var mMarker: Marker? = null

    /**
     * The current route-search subscription; routePath disposes it before starting a new search,
     * so only the newest result is drawn.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null

    /**
     * Epoch milliseconds when waiting for the passenger began; 0 means not yet known, and
     * drawDriverMarker then sets it to the current time.
     */
    internal var waitingTime: Long = 0

    /**
     * Departure-point marker, reused across redraws and removed once the passenger is picked up
     * (states 5 to 7).
     */
    private var mStartMarker: Marker? = null

    /**
     * Destination marker, recreated on each drawEndMarker call.
     */
    private var mEndMarker: Marker? = null

    private var moveMarker: MovingPointOverlay? = null

    /**
     * Saved instance state from onCreate, handed to mapView.onCreate in initMap.
     */
    var bundle: Bundle? = null

    /**
     * 轨迹服务对象
     */
    val aMapTrackClient: AMapTrackClient by lazy { AMapTrackClient(context!!.applicationContext) }

    /**
     * 轨迹监控对象
     */
    internal val onTrackLifecycleListener: TrackLifecycleListener by lazy { TrackLifecycleListenerFactory(this)() }

    /**
     * Track parameters built by initTrackInfo; non-null means a track was started and must be
     * stopped in onDestroy.
     */
    internal var mTrackParam: TrackParam? = null

    private val aMap: AMap by lazy { mapView.map }

    private val handler: Handler by lazy { Handler(this) }

    var order: Order? = null

    private var lastUploadTime: Long = 0

    override fun contentViewId(): Int {
        return R.layout.fragment_trip
    }


    /**
     * Reads the Order that instance() stored under "data", so fragments must be built through
     * instance() or carry that argument.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
        order = arguments?.getSerializable("data") as Order
    }

    /**
     * initMap must run first because initClick, initLocation and refreshUI all move the camera or
     * add markers to aMap; the pay button shows only when payState is 0, with a null state counted
     * as 0.
     */
    override fun onFirstVisibleToUser() {

        initMap()

        initClick()

        initLocation()

        order?.apply { refreshUI() }

        tv_dpay.visibility = when(order?.payState?:0){
           0-> View.VISIBLE
           else->View.GONE
        }

    }

    /**
     * Redraws on every return to view, since the order state may have changed while hidden.
     */
    override fun onVisibleToUser() {

        refreshUI()
    }

    private fun initClick() {
        // Recenters on the position the application last cached, not on a fresh fix.
        tv_request_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
        }
        // Navigation is offered only in state 4, to the departure point, and in state 7, to the
        // destination; other states only show a hint, and a 0.0 coordinate is treated as missing.
        tv_navi.setOnClickListener {
           when(order?.state?:(-1)){
               3->{
                   toast("请先点击出发前往预约地点,再开始导航")
               }
               4->{
                   if (order?.depLat != 0.0 && order?.depLon != 0.0) {
                       val start = LatLng(MApplication.lat, MApplication.lng)
                       val end = LatLng(order?.depLat?:0.0, order?.depLon?:0.0)
                       startNavi(start, end)
                   } else {
                       toast("预约地点异常，无法导航")
                   }
               }
               5->{
                   toast("请确认已接到乘客,再开始导航")
               }
               6->{
                   toast("请开始行程,再开始导航")
               }
               7->{
                   if (order?.destLat != 0.0 && order?.destLon != 0.0) {
                       val start = LatLng(MApplication.lat, MApplication.lng)
                       val end = LatLng(order?.destLat?:0.0, order?.destLon?:0.0)
                       startNavi(start, end)
                   } else {
                       toast("终点坐标异常，无法导航")
                   }
               }
           }
        }
        // A swipe first requires GPS; each state then posts its step to the server. In state 7 an
        // unpaid order (payState 0) opens the pay dialog and asks for fresh order detail instead
        // of ending the trip.
        slidingButton.setOnSwipeListener {
            if (GPSUtils.isGpsOpen(context)){
               when(order?.state?:(-1)){
                   3->toDepAddress()
                   4->arriveDepAddress()
                   5->confirmOnCar()
                   6->startTrip()
                   7->{
                        if(order?.payState==0){
                            showPayDialog()
                            updateOrderDetail()
                        }else{
                            endTrip()
                        }
                   }
               }
            }else{
              showOpenGpsDialog()
            }
        }
        tv_dpay.setOnClickListener {
           showPayDialog()
        }
        // The pay listener and the RxBus subscription set up here are released in onDestroy.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)
        setRxBus()
    }

    /**
     * Registers for the application's location updates. The camera is centered on the cached
     * position if it is non-zero; otherwise a new location request is started.
     */
    private fun initLocation() {
        if (activity?.application is MApplication) {
            (activity?.application as MApplication).apply {
                addLocationListener(this@TheCityTripFragment)

                if (MApplication.lat != 0.0 && MApplication.lng != 0.0) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
                } else {
                    startLocation()
                }
            }
        }
    }


    /**
     * Gestures that rotate or tilt the map are disabled, and zoom is anchored at the screen
     * center. The blue location dot uses a transparent circle and a custom icon with a 5000 ms
     * interval.
     */
    private fun initMap() {

        mapView.onCreate(bundle)

        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)

        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))

        val myLocationStyle = MyLocationStyle()
        myLocationStyle.strokeColor(Color.TRANSPARENT)
        myLocationStyle.radiusFillColor(Color.TRANSPARENT)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        myLocationStyle.interval(5000)
        aMap.setMyLocationStyle(myLocationStyle)
        aMap.isMyLocationEnabled = true
    }

    private fun showOpenGpsDialog() {
        val dialog=ConfirmDialog()
        val bundle=Bundle()
        bundle.putString("msg","为保证更好的为客户服务，请确认已打开设备的GPS!")
        dialog.arguments=bundle
        dialog.setDialogListener(OpenGpsCallback)
        dialog.show(childFragmentManager,"cd")
    }

    /**
     * Resets the shared widgets, then applies the current state. Driver-marker text starts at zero
     * distance and is rewritten when the route search in routePath returns.
     */
    internal fun refreshUI() {

        tv_batch_action.gone()
        slidingButton.visible()
        tv_got_passenger.gone()
        tv_dpay.visibility = when(order?.payState?:0){
            0-> View.VISIBLE
            else->View.GONE
        }
        when (order?.state?:(-1)) {
            // In state 3 the camera is framed to include both the departure point and the driver
            // with 120 dp padding; in state 4 the route alone updates the view.
            3,4-> {
                if (order?.state == 4) {
                    slidingButton.changeButtonText("到达预约地点")
                    drawStartMarker()
                    routePath()
                } else {
                    slidingButton.changeButtonText("出发前往预约地点")
                    drawStartMarker()
                    val start = LatLng(order?.depLat?:0.0, order?.depLon?:0.0)
                    val end = LatLng(MApplication.lat, MApplication.lng)
                    changeMapBounds(start, end, 120)
                    routePath()
                }

            }
           // Starts the one-second waiting-timer loop in handleMessage, which redraws the driver
           // marker while the state stays 5.
           5-> {
                drivingRouteOverlay?.removeFromMap()
                slidingButton.changeButtonText("接到该乘客")
                mStartMarker?.remove()
                mStartMarker = null
                handler.sendEmptyMessage(0)
            }
            // Cancels the pending waiting-timer tick so the loop stops.
            6->{
                drivingRouteOverlay?.removeFromMap()

                handler.removeMessages(0)
                mStartMarker?.remove()
                mStartMarker = null
                slidingButton.changeButtonText("开始行程")

            }
            // On the way to the destination the track client is switched to the Device_Sensors
            // location mode, and updateAMapTrack binds or reuses a track for this order.
            7->{
                tv_refuse.gone()
                mStartMarker?.remove()
                drawEndMarker()
                slidingButton.changeButtonText("送达该乘客")
                routePath()
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                updateAMapTrack()
            }
        }
        drawDriverMarker()
    }

    /**
     * Creates the departure marker once and then only updates it. After pickup (state above 6) it
     * shows an inflated pin with the departure address; otherwise it shows the booking icon.
     */
    private fun drawStartMarker() {

        if (mStartMarker == null) {
            val markerOptions = MarkerOptions()
            markerOptions.anchor(0.5f, 0.75f)
            mStartMarker = aMap.addMarker(markerOptions)
        }

        if((order?.state?:0)>6){
            val pinView = layoutInflater.inflate(R.layout.view_map_pin, null)
            val tvDest = pinView.findViewById<TextView>(R.id.mark_tv)
            tvDest.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
            tvDest.text = order?.depAddress

            mStartMarker?.setIcon(BitmapDescriptorFactory.fromView(pinView))

        }else{
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        }

        val start = LatLng(order?.depLat?:0.0, order?.depLon?:0.0)

        mStartMarker?.setPosition(start)

        mStartMarker?.setClickable(false)
    }

    /**
     * Removes any earlier destination marker and adds a new one labeled with the destination
     * address, anchored at its center.
     */
    private fun drawEndMarker() {
        mEndMarker?.remove()
        val markerOptions = MarkerOptions()
        val pinView = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvDest = pinView.findViewById<TextView>(R.id.mark_tv)
        tvDest.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
        tvDest.text = order?.destAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(pinView))
        val end = LatLng(order?.destLat?:0.0, order?.destLon?:0.0)
        markerOptions.position(end)

        markerOptions.anchor(0.5f, 0.5f)
        mEndMarker = aMap.addMarker(markerOptions)
        mEndMarker?.setClickable(false)
    }

    /**
     * Redraws the driver marker's label from the state and the last route figures. Example for
     * state 7: mDistance 2500 m and mDuration 600 s give 2.5 km and 10 minutes.
     */
    private fun drawDriverMarker(mDistance: Float = 0f, mDuration: Long = 0L) {
        val start = LatLng(MApplication.lat, MApplication.lng)
        if (mMarker == null) {
            val markerOptions = MarkerOptions()
            markerOptions.anchor(0.5f, 0.75f)
            mMarker = aMap.addMarker(markerOptions)
        }

        val pinView = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val content = pinView.findViewById<TextView>(R.id.mark_tv)
        when (order?.state?:(-1)) {
            6->{
                content.text = "已接到乘客，待出发"
            }
            7->{
                content.text = String.format("剩余约%.1f公里，预计还需%d分钟", mDistance / 1000f, mDuration / 60)

                // Marks the order once the driver is within 0.3 km (300 m) of the destination.
                // Zero distance is skipped because it is the default before any route result.
                if (mDistance / 1000f <= 0.3 && order?.isEndTTS == false && mDistance!=0f) {
                    order?.apply { isEndTTS=true }
                }
            }
            // The server's waitTimeDriver, when present, sets the start of waiting. Example:
            // started 125 s ago gives differ 125 and the label shows 02:05.
            5->{
                if (!order?.waitTimeDriver.isNullOrEmpty()) {
                    waitingTime = parserTime(order?.waitTimeDriver)
                }

                val current = System.currentTimeMillis()
                val differ = if (waitingTime > 0) {
                    (current - waitingTime) / 1000
                } else {
                    waitingTime = current
                    0L
                }

                content.text = String.format("您已等待%02d:%02d", differ / 60, differ % 60)
            }
            3,4->{
                content.text = String.format("距预约点约%.1f公里", mDistance / 1000f)
            }
        }
        mMarker?.setIcon(BitmapDescriptorFactory.fromView(pinView))

        mMarker?.setPosition(start)

        mMarker?.setClickable(false)
        // Keeps the driver above the route overlay and the other markers.
        mMarker?.setToTop()
    }

    /**
     * offset is in dp and is converted to pixels as padding around the box holding both points.
     */
    private fun changeMapBounds(start: LatLng, end: LatLng, offset: Int = 100) {
        val latlngBuild = LatLngBounds.Builder()
        latlngBuild.include(start)
        latlngBuild.include(end)
        val bounds = latlngBuild.build()

        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(offset)))
    }

    /**
     * Searches a driving route from the cached driver position. In states 3 and 4 the route ends
     * at the departure point; in all other states it ends at the destination.
     */
    private fun routePath() {
        val start = LatLonPoint(MApplication.lat, MApplication.lng)

        val aRouteSearch = RouteSearch(context)

        val end = when(order?.state){
            3,4-> LatLonPoint(order?.depLat?:0.0, order?.depLon?:0.0)
            else->LatLonPoint(order?.destLat?:0.0, order?.destLon?:0.0)
        }
        val fftp = RouteSearch.FromAndTo(start, end)

        // Single default driving strategy with no waypoints or avoid areas.
        val query = RouteSearch.DriveRouteQuery(fftp, RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, "")

        mDisposable?.takeIf { !it.isDisposed }?.dispose()

        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {
            }

            // Only the first path is used. Its distance in meters and duration in seconds drive
            // both the overlay and the marker text; empty results are ignored.
            override fun onNext(t: DriveRouteResult?) {
                if (t != null && !t.paths.isNullOrEmpty()) {
                    val drivePath = t.paths[0]

                    val mDistance = drivePath.distance
                    val mDuration = drivePath.duration

                    this@TheCityTripFragment.drawDriveOverlay(drivePath, start, end)

                    // 更新vehicle
                    this@TheCityTripFragment.drawDriverMarker(mDistance, mDuration)
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

        }

        // The search runs through RoutePathFunction on the io scheduler and switches back with
        // defaultScheduler before drawing; bind ties the subscription to this fragment.
        Flowable
                .just(query)
                .ioScheduler()
                .flatMap(RoutePathFunction(aRouteSearch, query))
                .defaultScheduler()
                .subscribe(mDisposable)
        mDisposable?.bind(this)
    }


    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    /**
     * The new route is added before the old one is removed, so the map never shows a gap with no
     * route; node and through-point icons are hidden.
     */
    private fun drawDriveOverlay(drivePath: DrivePath, start: LatLonPoint, end: LatLonPoint) {
        val drivingRouteOverlay = DrivingRouteOverlay(context, aMap, drivePath, start, end)
        drivingRouteOverlay.setNodeIconVisibility(false)
        drivingRouteOverlay.setThroughPointIconVisibility(false)
        drivingRouteOverlay.addToMap()
        this.drivingRouteOverlay?.removeFromMap()
        this.drivingRouteOverlay = drivingRouteOverlay
    }

    /**
     * Opens GPSNaviActivity with both LatLng points as extras.
     */
    private fun startNavi(start: LatLng, end: LatLng) {
        startActivity<GPSNaviActivity>("start" to start, "end" to end)
    }

    /**
     * Each of the following state steps blocks the screen with a non-cancelable dialog and posts
     * orderId and serviceLineId, with blanks when missing; the matching subscriber handles the
     * reply.
     */
    private fun toDepAddress() {
        showDialog(canCancel = false)
        val params = mapOf("orderId" to (order?.orderId?:""),"serviceLineId" to (order?.serviceLineId?:""))
        Api.get().post("cj/driver/sbOrder/toDepAddress", params.toRequestBody())
                .defaultScheduler()
                .subscribe(ToDepAddressSubscriber(true, this, this))
    }

    private fun arriveDepAddress() {
        showDialog(canCancel = false)
        val params = mapOf("orderId" to (order?.orderId?:""),"serviceLineId" to (order?.serviceLineId?:""))

        Api.get().post("cj/driver/sbOrder/arriveDepAddress", params.toRequestBody())
                .defaultScheduler()
                .subscribe(ArriveDepAddressSubscriber(true, this, this))
    }

    private fun confirmOnCar() {
        showDialog(canCancel = false)
        val params = mapOf("orderId" to (order?.orderId?:""),"serviceLineId" to (order?.serviceLineId?:""))

        Api.get().post("cj/driver/sbOrder/confirmOnCar", params.toRequestBody())
                .defaultScheduler()
                .subscribe(ConfirmOnCarSubscriber(true, this, this))
    }

    private fun startTrip() {
        showDialog(canCancel = false)
        val params = mapOf("orderId" to (order?.orderId?:""),"serviceLineId" to (order?.serviceLineId?:""))

        Api.get().post("cj/driver/sbOrder/beganToTravel", params.toRequestBody())
                .defaultScheduler()
                .subscribe(StartTripSubscriber(true, this, this))
    }

    private fun endTrip() {
        showDialog(canCancel = false)
        val params = mapOf("orderId" to (order?.orderId?:""),"serviceLineId" to (order?.serviceLineId?:""))

        Api.get().post("cj/driver/sbOrder/completeTheTravel", params.toRequestBody())
                .defaultScheduler()
                .subscribe(EndTripSubscriber(true, this, this))
    }

    /**
     * Called by the parent when it reloads the order, so the whole screen follows the new state.
     */
    fun onParentOrderChanged(order: Order) {
        this.order = order
        refreshUI()
    }

    /**
     * Keeps the local order and the hosting detail activity in step on the state number.
     */
    fun updateState(state:Int){
        order?.state=state
        if(activity is TheCityOrderDetailActivity){
          (activity as TheCityOrderDetailActivity).updateState(state)
        }
    }

    /**
     * Null fixes are dropped. In state 7 the first fix is always taken, and later fixes are taken
     * only with accuracy of 30 or better before a new route search. The upload then sends the last
     * accepted fix, so a rejected fix resends the previous position.
     */
    override fun onLocationChanged(location: AMapLocation?) {

        if(location==null)return

        when (order?.state?:(-1)){
            7->{
                if (lastLocation == null) {
                    lastLocation = location
                    routePath()
                } else {
                    if (location.accuracy <= 30) {
                        lastLocation = location
                        routePath()
                    }
                }
               uploadLocation(LatLng(lastLocation!!.latitude,lastLocation!!.longitude))
            }
            // Before pickup every fix triggers a route search. In other states only the marker is
            // redrawn, using the cached position.
            3,4->{
                routePath()
                uploadLocation(LatLng(location.latitude,location.longitude))
            }
         else->{
             drawDriverMarker()
             uploadLocation(LatLng(location.latitude,location.longitude))
            }
        }
    }

    /**
     * Sends a message with code "23" over the Netty client. Its data field is itself a JSON
     * string, so the coordinates are encoded twice; state 7 is added only while heading to the
     * destination.
     */
    private fun uploadLocation(pos: LatLng) {

            val params = hashMapOf<String,Any?>().apply {
                this["code"]="23"

                val data = mutableMapOf<String,Any?>().apply {
                    this["lat"]=pos.latitude
                    this["lon"]=pos.longitude
                    this["orderId"]=order?.fid
                    this["moduleId"] = "4"
                    if(order?.state?:0==7){
                        this["state"]=7
                    }
                }
                this["data"]=JSONObject(data).toString()
            }
            val message = JSONObject(params).toString()
            log(this, message)
            NettyClient.getInstance().sendMessage(message)
        }

    /**
     * The MMKV value "aMapTrack" holds orderId;serviceId;terminalId;trackId. It is reused only
     * with at least four parts and a non-empty orderId equal to this order's. A value from another
     * order is deleted and the method calls itself, which then finds nothing and asks the server.
     */
    private fun updateAMapTrack() {
        val data = MMKV.defaultMMKV().decodeString("aMapTrack")

        if (data.isNullOrEmpty()) {
            getTrackInfo()
        } else {
            val list = data.split(";")

            if (list.size > 3) {
                val orderId = list[0]
                if (orderId == order?.orderId && orderId.isNotEmpty()) {
                    val serviceId = list[1]
                    val terminalId = list[2]
                    val trackId = list[3]

                    try {
                        // initTrackInfo parses the ids with toLong, so non-numeric parts throw
                        // here and are only printed.
                        initTrackInfo(serviceId,terminalId,trackId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                    updateAMapTrack()
                }
            } else {
                getTrackInfo()
            }
        }
    }

    /**
     * Asks the server to bind a track for this driver and order; the subscriber gets the orderId
     * so the reply can be matched to this order.
     */
    private fun getTrackInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order?.orderId?:""
        Api.get()
                .get("cj/driver/sbOrder/bindAmapTrack", mapOf("driverId" to userId, "orderId" to orderId))
                .defaultScheduler()
                .subscribe(GetTrackInfoSubscriber(true, this, this, orderId))
    }

    /**
     * Sets the track ids and starts tracking with the shared lifecycle listener; onDestroy later
     * stops the track using mTrackParam.
     */
    internal fun initTrackInfo(serviceId: String, terminalId: String, trackId: String) {
        val sid = serviceId.toLong()
        val tid = terminalId.toLong()
        mTrackParam = TrackParam(sid, tid)
        mTrackParam?.apply {
            this.trackId = trackId.toLong()
        }
        aMapTrackClient.startTrack(mTrackParam, onTrackLifecycleListener)
    }

    private var lastLocation: AMapLocation? = null

    /**
     * The dialog receives payMoney as text and reports the chosen method: 0 starts WeChat pay, 1
     * starts Alipay.
     */
    private fun showPayDialog() {
        val dialog=ConfirmMoneyDialog()
        val bundle=Bundle()
        val payM="${order?.payMoney}"
        bundle.putString("data",payM )
        dialog.arguments=bundle
        dialog.setDialogListener { position, extras ->
            when(position){
                0->getWechatPayInfo()
                1->getAliPayInfo()
            }
        }
        dialog.show(childFragmentManager,"ispay")
    }

    var lastDetailRequestTime=0L
    /**
     * Throttles detail reloads to one per 20000 ms. Example: calls at 0 s and 15 s make one
     * request, and a call at 25 s makes another; the first call always passes because the field
     * starts at 0.
     */
    fun updateOrderDetail() {
        val date=System.currentTimeMillis()
        if(date-lastDetailRequestTime>20000){
            lastDetailRequestTime=date
            if(activity is TheCityOrderDetailActivity){
               (activity as TheCityOrderDetailActivity).getOrderDetail(order?.fid?:"",order?.serviceLineId?:"")
            }
        }
    }

    /**
     * Reports to the server the amount the driver confirmed as paid, passed as text in
     * driverSaveMoney.
     */
    fun driverConfrimOrderPaid(payM:String) {
        val params = mapOf("orderId" to (order?.orderId?:""),"driverSaveMoney" to payM)
        Api.get().post("cj/driver/sbOrder/driverConfrimOrderPaid", params.toRequestBody())
                .defaultScheduler()
                .subscribe(DriverConfirmOrderPaidSubscriber(true, this, this))
    }

    /**
     * Marks the order paid (payState 2); refreshUI then hides the pay button, because it shows
     * only for payState 0.
     */
    fun ueserOrderPay() {
        order?.payState=2
        refreshUI()
    }


    /**
     * State 15 charges cancelMoney and every other state charges payMoney, with 0.0 when absent.
     * The price goes to the server as text, for example "0.0".
     */
    fun getWechatPayInfo() {
        val price=when(order?.state?:(-1)){
            15->order?.cancelMoney
            else->order?.payMoney
        }?:0.0

        val orderNo=order?.orderNo?:""
        val text=getString(R.string.app_name)
        val body = "${text}代支付乘车费用"
        showDialog(canCancel = false)
        Api.get().post("pay/driverWechatPay", mapOf("orderNo" to orderNo, "body" to body, "price" to "$price"))
                .defaultScheduler()
                .subscribe(GetWechatPayInfoSubscriber(true, this))
    }

    /**
     * Uses the same price rule as WeChat pay; the body text carries the price and the subject text
     * does not.
     */
    private fun getAliPayInfo() {
       val price=when(order?.state?:(-1)){
           15->order?.cancelMoney
           else->order?.payMoney
       }?:0.0
        val orderNo = order?.orderNo ?:""
        val text=getString(R.string.app_name)
        val body = "${text}乘车费用$price"
        val subject = "${text}代支付乘车费用"
        showDialog(canCancel = false)

        Api.get().post("pay/driverAliPay", mapOf("orderNo" to orderNo, "subject" to subject, "body" to body, "price" to "$price"))
                .defaultScheduler()
                .subscribe(GetAliPayInfoSubscriber(true, this, this))
    }


    /**
     * Every message is consumed. While the state stays 5, message 0 redraws the waiting timer and
     * schedules itself again after 1000 ms; in any other state the loop ends because nothing is
     * rescheduled.
     */
    override fun handleMessage(msg: Message?): Boolean {

        if (msg?.what == 0) {
            when (order?.state?:(-1)) {
                5-> {
                    drawDriverMarker()
                    handler.sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
        return true
    }

    /**
     * Releases the timer, pay listener, bus subscription, location listener and track. Any
     * exception is swallowed so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            PayUtil.removePayListener(this)
            RxBus.get().unregister(this)
            if (activity?.application is MApplication) {
                (activity?.application as MApplication).removeLocationListener(this)
            }
            aMapTrackClient.stopGather(onTrackLifecycleListener)
            if (mTrackParam != null) {
                aMapTrackClient.stopTrack(mTrackParam, onTrackLifecycleListener)
                mTrackParam = null
            }
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    /**
     * Each of these lifecycle callbacks is forwarded to the MapView, which needs them to manage
     * its own resources and state.
     */
    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * 支付成功回调
     */
     override fun onPaySuccess() {
         // Sets the paid state locally and in the hosting activity, then redraws.
         order?.payState=2
        if(activity is TheCityOrderDetailActivity){
            (activity as TheCityOrderDetailActivity).updateIsPay(2)
        }
        refreshUI()
    }


    /**
     * A sticky PAY_OK event also reaches this fragment when it was posted before subscription. It
     * is removed once handled so the payment success is not handled again.
     */
    fun setRxBus() {
        RxBus.get().subscribeSticky(this, BusEvent.PAY_OK, object : RxBus.Callback<String>() {
            override fun onEvent(ok: String?) {
                this@TheCityTripFragment.onPaySuccess()
                RxBus.get().removeSticky(BusEvent.PAY_OK, BusEvent.PAY_OK)
            }
        })
    }

    companion object {

        /**
         * Stores the order under "data" for onCreate, and sets userVisibleHint so the fragment
         * starts as visible.
         */
        fun instance(order: Order): TheCityTripFragment {
            val fragment = TheCityTripFragment()
            fragment.withArguments("data" to order)
            fragment.userVisibleHint=true
            return fragment
        }
    }

}
