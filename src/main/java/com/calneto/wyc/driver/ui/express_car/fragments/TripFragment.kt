/*
 * Shows the driver's map for one shared trip: a parent TripOrder that holds several child orders,
 * with one current child whose state (3 to 7) picks the button text, markers, route and voice
 * prompts. Each swipe posts the step for the current state and hands the reply to a subscriber
 * that gets this fragment. Location fixes come in from the application listener; they redraw the
 * route or car marker and upload the position over the Netty client. In state 5 a one-second
 * Handler loop refreshes the waiting timer. In state 7 AMap track recording starts, using IDs
 * cached in MMKV or fetched from the server.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.visible
import cn.map.amaplib.GPSNaviActivity
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.map.amaplib.util.TTSController
import cn.velviren.netty.NettyClient
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.OnTrackLifecycleListener
import com.amap.api.track.TrackParam
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.express_car.BatchArrivedActivity
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.fragment.OpenGpsCallback
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.GPSUtils
import com.calneto.wyc.driver.utils.toRequestBody
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class TripFragment : BaseFragment(), AMapLocationListener, Handler.Callback {

    /**
     * Read once from the "data" argument that instance() stores; later parent updates change its
     * orderList in place instead of replacing it.
     */
    private val pOrder: TripOrder by lazy { arguments?.getSerializable("data") as TripOrder }

    /**
     * Lazy, so it must not be touched before the view with mapView exists; the first use is in
     * onFirstVisibleToUser.
     */
    private val aMap by lazy { mapView.map }
    /**
     * Saved state kept from onCreate, because the MapView is only created later in
     * onFirstVisibleToUser.
     */
    var bundle: Bundle? = null


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.bundle = bundle
        // Starts speech early so the prompts played by refreshUI and drawDriverMarker can speak.
        ttsController.init()
    }

    override fun contentViewId(): Int = R.layout.fragment_trip

    override fun onFirstVisibleToUser() {
        // The map lifecycle starts on first visibility, not at view creation; onResume, onPause
        // and the other forwards below depend on this call.
        mapView.onCreate(bundle)

        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isZoomInByScreenCenter = true
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))

        // The location dot uses a transparent accuracy circle and a custom icon, and turns with
        // the device; the car itself is drawn by drawDriverMarker.
        val myLocationStyle = MyLocationStyle()

        myLocationStyle.strokeColor(Color.TRANSPARENT)
        myLocationStyle.radiusFillColor(Color.TRANSPARENT)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        // Location dot refresh interval, in milliseconds.
        myLocationStyle.interval(5000)

        aMap.setMyLocationStyle(myLocationStyle)
        aMap.isMyLocationEnabled = true

        // Re-centres on the app-wide last fix in MApplication.lat and lng, not on the map's own
        // location layer.
        tv_request_location.setOnClickListener {
            aMap.moveCamera(
                CameraUpdateFactory.newLatLng(
                    LatLng(
                        MApplication.lat,
                        MApplication.lng
                    )
                )
            )

        }

        tv_batch_action.setOnClickListener {
            // Request code 0 is the one that onActivityResult checks to forward the batch result.
            startActivityForResult(
                intentFor<BatchArrivedActivity>(
                    "data" to pOrder
                ), 0
            )
        }

        tv_refuse.setOnClickListener(TripFragmentRefuseClickListener(this))

        // Navigation runs only in state 4, to the departure point, and state 7, to the
        // destination; states 3, 5 and 6 show a hint instead.
        tv_navi.setOnClickListener {
            when (order.state) {
                3 ->
                    Toast.makeText(requireActivity(), "请先点击出发前往预约地点,再开始导航", Toast.LENGTH_SHORT)
                        .show()
                4 -> {
                    // A zero latitude or longitude counts as a missing departure point, and
                    // navigation stops here.
                    if (order.depLat == 0.0 || order.depLon == 0.0) {
                        Toast.makeText(requireActivity(), "预约地点异常，无法导航", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    startNavi(
                        LatLng(MApplication.lat, MApplication.lng),
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )

                }
                5 ->
                    Toast.makeText(
                        requireActivity(),
                        "请确认已接到乘客,再开始导航",
                        Toast.LENGTH_SHORT
                    ).show()
                6 ->
                    Toast.makeText(requireActivity(), "请开始行程,再开始导航", Toast.LENGTH_SHORT)
                        .show()
                7 -> {
                    if (order.destLat == 0.0 || order.destLon == 0.0) {
                        Toast.makeText(requireActivity(), "终点坐标异常，无法导航", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    startNavi(
                        LatLng(MApplication.lat, MApplication.lng),
                        LatLng(
                            order.destLat ?: 0.0,
                            order.destLon ?: 0.0
                        )
                    )

                }
            }
        }

        // The swipe moves the current child order one step: 3 departs, 4 arrives, 5 confirms
        // boarding, 6 starts the trip, 7 ends it. It only does so while GPS is on.
        slidingButton.setOnSwipeListener {
            if (GPSUtils.isGpsOpen(context))
                when (order.state) {
                    3 -> toDepAddress()
                    4 -> arriveDepAddress()
                    5 -> confirmOnCar()
                    6 -> startTrip()
                    7 -> endTrip()
                }
            else
                showOpenGpsDialog()
        }

        // Registers for fixes. If no fix has arrived yet (both coordinates 0.0), it asks the
        // application to start locating; otherwise it centres on the known fix.
        if (activity?.application is MApplication) {
            (activity?.application as MApplication).addLocationListener(this)
            if (MApplication.lat == 0.0 || MApplication.lng == 0.0)
                (activity?.application as MApplication).startLocation()
            else
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            MApplication.lat,
                            MApplication.lng
                        )
                    )
                )
        }

        if (pOrder.orderList?.isNotEmpty() == true) {
            // Picks the first child whose state is below 8, and a null state counts as 0. For
            // example, states [8, 5, 3] pick index 1. If every child is at 8 or more, order stays
            // empty and the UI is not refreshed.
            val orderIndex = pOrder.orderList?.indexOfFirst { (it.state ?: 0) < 8 } ?: -1
            if (orderIndex != -1) {
                order = pOrder.orderList?.get(orderIndex) ?: Order()
                refreshUI()
            }
        }

    }

    private fun showOpenGpsDialog() {
        ConfirmDialog()
            .withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
            .apply { setDialogListener(OpenGpsCallback) }
            .show(childFragmentManager, "cd")
    }


    /**
     * The current child order. It starts empty and is replaced by the selection above, refresh()
     * or the state handlers.
     */
    internal var order = Order()

    /**
     * First resets the shared widgets (batch button hidden, slider shown, boarded label hidden),
     * then applies the current state. It always redraws the car and asks the hosting
     * OrderDetailActivity to refresh.
     */
    internal fun refreshUI() {
        tv_batch_action.gone()
        slidingButton.visible()
        tv_got_passenger.gone()
        when (order.state) {
            3 -> {
                slidingButton.changeButtonText("出发前往预约地点")
                drawStartMarker()
                val startLatLng = LatLng(
                    order.depLat ?: 0.0,
                    order.depLon ?: 0.0
                )
                val mLatLng = LatLng(
                    MApplication.lat,
                    MApplication.lng
                )
                // Fits the departure point and the driver in view with 120 dp of padding.
                changeMapBounds(startLatLng, mLatLng, 120)
                routePath()
            }
            4 -> {

                slidingButton.changeButtonText("到达预约地点")
                drawStartMarker()
                routePath()
            }
            // Arrived at pickup: the route and booking pin are cleared and the car label becomes a
            // wait timer.
            5 -> {
                val voice = "您已到达乘客上车点，请保持车内开窗勤通风，干净整洁无异味。尽快联系乘客上车并耐心等待。"
                ttsController.playText(
                    voice
                )

                drivingRouteOverlay?.removeFromMap()

                slidingButton.changeButtonText("接到该乘客")

                mStartMarker?.remove()
                mStartMarker = null
                // Message 0 starts the one-second loop in handleMessage, which redraws the timer
                // while the state stays 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                val phoneNumber = order.phone ?: ""
                // Uses the last four digits of the passenger phone, or the whole value if it is
                // shorter. For example, "13800001234" gives "1234".
                var serialNo =
                    if (phoneNumber.length >= 4)
                        phoneNumber.substring(phoneNumber.length - 4, phoneNumber.length)
                    else
                        phoneNumber

                val voice = "已接到手机尾号$serialNo" + "的乘客，请提醒乘客落座后排并系好安全带"
                ttsController.playText(voice)

                drivingRouteOverlay?.removeFromMap()
                // Stops the waiting-timer loop started in state 5.
                handler.removeMessages(0)

                mStartMarker?.remove()
                mStartMarker = null
                pOrder.orderList?.let {
                    // Other children still below state 6 have not boarded yet. While any exist,
                    // the slider is hidden and the boarded label is shown. If orderList is null,
                    // the slider keeps its old text.
                    val mStateList = it.filter { (it.state ?: 0) < 6 }
                    if (mStateList.isNotEmpty()) {
                        slidingButton.invisible()
                        tv_got_passenger.visible()
                    } else {
                        slidingButton.changeButtonText("开始行程")
                    }
                }
            }
            7 -> {
                tv_refuse.gone()
                // The batch button appears only when more than one child is unfinished (state
                // below 8).
                val orderList = pOrder.orderList?.filter { (it.state ?: 0) < 8 } ?: listOf()
                if (orderList.size > 1)
                    tv_batch_action.visible()

                mStartMarker?.remove()
                mStartMarker = null
                drawEndMarker()
                slidingButton.changeButtonText("送达该乘客")
                routePath()
                // Sets the track client's location mode to the ordinal of Device_Sensors before
                // recording starts.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                updateAMapTrack()
            }

        }
        drawDriverMarker()

        (activity as? OrderDetailActivity)?.refreshUI(false)
    }

    /**
     * Created once and reused. The state 5, 6 and 7 branches remove it and set it to null, so the
     * next drawStartMarker call makes a new one.
     */
    private var mStartMarker: Marker? = null//开始的marker
    private fun drawStartMarker() {

        if (mStartMarker == null) {
            val markerOptions = MarkerOptions()
            markerOptions.anchor(0.5f, 0.75f)
            mStartMarker = aMap.addMarker(markerOptions)
        }
        // Above state 6 the icon is an inflated pin showing the departure address; otherwise it is
        // the plain booking pin.
        if ((order.state ?: 0) > 6) {
            val view = layoutInflater.inflate(R.layout.view_map_pin, null)
            val startTV = view.findViewById<TextView>(R.id.mark_tv)
            startTV.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.mipmap.pin_start,
                0,
                0
            )
            startTV.text = order.depAddress
            mStartMarker?.setIcon(
                BitmapDescriptorFactory.fromView(view)
            )
        } else {
            mStartMarker?.setIcon(
                BitmapDescriptorFactory
                    .fromResource(R.mipmap.booking_pin)
            )
        }
        mStartMarker?.position =
            LatLng(
                order.depLat ?: 0.0,
                order.depLon ?: 0.0
            )
        mStartMarker?.isClickable = false

    }

    /**
     * *
     * 刷新状态
     * @param order [Order] 当前需要的订单
     */
    fun refresh(order: Order) {
        // Another passenger's wait is timed from its own start, not from the previous one's.
        if (order.orderId != this.order.orderId) waitingTime = 0
        this.order = order
        refreshUI()
    }

    /**
     * *
     * 刷新状态
     * @param order [TripOrder] 当前需要的订单
     */
    fun onParentOrderChanged(order: TripOrder) {
        // The list inside the existing pOrder is refilled, because pOrder is a read-once lazy
        // value. The current order object is not replaced here.
        pOrder.orderList?.clear()
        order.orderList?.let {
            pOrder.orderList?.addAll(it)
        }

        refreshUI()
    }

    private var mMarker: Marker? = null//司机的marker

    private var mEndMarker: Marker? = null//结束的marker

    private var moveMarker: MovingPointOverlay? = null

    /**
     * Each call removes the previous end marker and adds a new one, so repeated refreshes do not
     * stack pins.
     */
    private fun drawEndMarker() {
        mEndMarker?.remove()
        val markerOptions = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val startTV = view.findViewById<TextView>(R.id.mark_tv)
        startTV.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.mipmap.pin_end, 0, 0
        )
        startTV.text = order.destAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(view))
        val latLng = LatLng(
            order.destLat ?: 0.0,
            order.destLon ?: 0.0
        )
        markerOptions.position(latLng)
        markerOptions.anchor(0.5f, 0.5f)

        //在地图上添加Marker，得到Marker对象
        mEndMarker = aMap.addMarker(markerOptions)
        mEndMarker?.isClickable = false

    }

    /**
     * Distance is in metres and duration in seconds, from the route result. Both default to 0 when
     * called without a route, so states 3, 4 and 7 then show 0.0 km until routePath answers.
     */
    private fun drawDriverMarker(mDistance: Float = 0f, mDuration: Long = 0) {
        val mLatLng = LatLng(
            MApplication.lat,
            MApplication.lng
        )

        if (mMarker == null) {
            val markerOptions = MarkerOptions()
            //创建小车图标
            markerOptions.anchor(0.5f, 0.75f)
            mMarker = aMap.addMarker(markerOptions)
        }

        val view = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val startTV = view.findViewById<TextView>(R.id.mark_tv)
        when (order.state) {
            3, 4 -> {
                // Metres to kilometres with one decimal: 2345 m shows as 2.3.
                startTV.text = String.format("距预约点约%.1f公里", mDistance / 1000)
            }
            5 -> {
                // A server wait start in waitTimeDriver replaces waitingTime on every tick.
                // Without it, the first tick sets waitingTime to now, so the timer starts at
                // 00:00.
                if (!order.waitTimeDriver.isNullOrEmpty())
                    waitingTime = order.waitTimeDriver?.parserTime() ?: 0
                val currentTime = System.currentTimeMillis()
                // elapsed waiting time in seconds
                var waitedSeconds = 0L
                if (waitingTime > 0) {
                    waitedSeconds = (currentTime - waitingTime) / 1000
                } else {
                    waitingTime = currentTime
                }
                // Shown as minutes and seconds: 125 elapsed seconds shows as 02:05.
                startTV.text = String.format(
                    "您已等待%02d:%02d",
                    waitedSeconds / 60,
                    waitedSeconds % 60
                )
            }
            6 -> startTV.text = "已接到乘客，待出发"
            7 -> {
                // Duration is shown in whole minutes by integer division: 659 s shows as 10.
                startTV.text = String.format(
                    "剩余约%.1f公里，预计还需%d分钟",
                    mDistance / 1000,
                    mDuration / 60
                )

                // Speaks the arrival prompt once per order object, when at most 0.3 km remain. A
                // distance of exactly 0 means no route data and is skipped. The isEndTTS flag sits
                // on the Order instance, so a new instance from refresh() can speak again.
                if ((mDistance) / 1000 <= 0.3 && !order.isEndTTS && mDistance != 0f) {
                    order.isEndTTS = true
                    val voice =
                        "即将到达目的地，请确认下车地点并核对账单发送给乘客，下车前提醒支付订单费用。选择示例约车，更好为您服务。"
                    ttsController.playText(
                        voice
                    )
                }
            }
        }

        mMarker?.setIcon(
            BitmapDescriptorFactory.fromView(view)
        )
        mMarker?.position = mLatLng
        mMarker?.isClickable = false
        // Keeps the car above the departure and destination pins.
        mMarker?.setToTop()
    }

    /**
     * The padding is given in dp and turned into pixels before building the bounds update.
     */
    private fun changeMapBounds(
        startLatLng: LatLng,
        endLatLng: LatLng,
        offset: Int = 100
    ) {
        val boundsBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
        boundsBuilder.include(startLatLng)
        boundsBuilder.include(endLatLng)
        aMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                boundsBuilder.build(),
                requireActivity().dip(offset)
            )
        )
    }

    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    private fun drawDriveOverlay(
        it: DrivePath,
        startPoint: LatLonPoint,
        endPoint: LatLonPoint
    ) {
        val newDrivingRouteOverlay =
            DrivingRouteOverlay(
                context,
                aMap,
                it,
                startPoint,
                endPoint
            )


        newDrivingRouteOverlay.setNodeIconVisibility(false)
        newDrivingRouteOverlay.setThroughPointIconVisibility(false)
        newDrivingRouteOverlay.addToMap()
        // The new route is added before the old one is removed, and the field then keeps only the
        // new one.
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = newDrivingRouteOverlay
    }

    private fun startNavi(startLatLng: LatLng, endLatLng: LatLng) {
        // GPSNaviActivity gets both points as LatLng extras named "start" and "end".
        startActivity<GPSNaviActivity>(
            "start" to startLatLng,
            "end" to endLatLng
        )
    }

    private fun toDepAddress() {
        // A blocking dialog that cannot be cancelled is shown for the request. The posted orderId
        // falls back to an empty string when the order has none.
        showDialog(canCancel = false)
        Api.get()
            .post(
                "ec/driverOrder/toDepAddress",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentToDepAddressSubscriber(true, this, this))
    }

    private fun arriveDepAddress() {
        showDialog(canCancel = false)
        Api.get()
            .post(
                "ec/driverOrder/arriveDepAddress",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentArriveDepAddressSubscriber(true, this, this))
    }

    private fun confirmOnCar() {
        showDialog(canCancel = false)
        Api.get()
            .post(
                "ec/driverOrder/confirmOnCar",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentConfirmOnCarSubscriber(true, this, this))
    }

    private fun startTrip() {
        showDialog(canCancel = false)
        // Unlike the other steps, starting the trip posts the parent trip's id instead of the
        // current child's orderId.
        Api.get()
            .post(
                "ec/driverOrder/beganToTravel",
                mapOf("orderId" to (pOrder.id ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentStartTripSubscriber(true, this, this))
    }

    private fun endTrip() {
        showDialog(canCancel = false)
        Api.get()
            .post(
                "ec/driverOrder/completeTheTravel",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentEndTripSubscriber(true, this, this))
    }

    /**
     * Stops the whole parent trip by parentOrderId. Its dialog uses the default cancel setting,
     * unlike the step calls.
     */
    internal fun stopOrder() {
        showDialog()
        Api.get()
            .post(
                "stopOrder",
                mapOf("parentOrderId" to (pOrder.id ?: "")).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(TripFragmentStopOrderSubscriber(true, this, this))
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the batch screen's request code 0 with RESULT_OK is handled. The returned trip and
        // its "type" extra (default 0) are passed to the hosting OrderDetailActivity.
        if (resultCode == Activity.RESULT_OK && requestCode == 0)
            data?.let {
                val order = it.getSerializableExtra("data") as TripOrder
                val type = it.getIntExtra("type", 0)
                (activity as? OrderDetailActivity)?.batchArrived(order, type)
            }
    }

    private fun routePath() {


        val routeSearch = RouteSearch(context)
        // The route always starts from the app-wide last fix. In states 3 and 4 it ends at the
        // departure point, otherwise at the destination.
        var startPoint = LatLonPoint(MApplication.lat, MApplication.lng)

        var endPoint = if (order.state == 3 || order.state == 4)
            LatLonPoint(
                order.depLat ?: 0.0,
                order.depLon ?: 0.0
            )
        else
            LatLonPoint(
                order.destLat ?: 0.0,
                order.destLon ?: 0.0
            )
        val query = RouteSearch.DriveRouteQuery(
            RouteSearch.FromAndTo(startPoint, endPoint),
            RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, ""
        )


        // Cancels any route lookup still running, so only the newest query can draw.
        if (mDisposable != null && !mDisposable!!.isDisposed)
            mDisposable!!.dispose()
        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {

            }

            // Only the first path is used. It draws the route line and gives its distance and
            // duration to the car marker label.
            override fun onNext(result: DriveRouteResult?) {
                result?.paths?.let {
                    if (it.isNotEmpty()) {
                        val drivePath = it[0]
                        val mDistance = drivePath.distance//总距离
                        val mDuration = drivePath.duration//所需时间
                        drawDriveOverlay(drivePath, startPoint, endPoint)
                        drawDriverMarker(mDistance, mDuration)
                    }
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }
        }
        Flowable.just(query)
            .ioScheduler()
            .flatMap(object : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {
                @Throws(Exception::class)
                override fun apply(t: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
                    val mDriveRouteResult = try {
                        routeSearch.calculateDriveRoute(query)
                    } catch (e: AMapException) {
                        e.printStackTrace()
                        null
                    }
                    return Flowable.just(mDriveRouteResult)
                }
            })
            .defaultScheduler()
            .subscribe(mDisposable!!)

        mDisposable?.bind(this)
    }

    /**
     * Subscriber for the newest route lookup, replaced on every routePath call.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Stores the trip under "data", the key pOrder reads, and marks the fragment visible to
         * the user.
         */
        fun instance(
            order: TripOrder
        ): TripFragment =
            TripFragment().withArguments(
                "data" to order
            ).apply { userVisibleHint = true }

    }

    private var lastLocation: AMapLocation? = null

    /**
     * Fixes do different work by state. In states 3 and 4 each fix re-routes and is uploaded. In
     * state 7 it goes through an accuracy filter. In every other state, including 5 and 6, only
     * the car is redrawn and the raw fix is uploaded.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (location == null) return
        if (order.state != 7 && order.state != 3 && order.state != 4) {
            drawDriverMarker()
            uploadLocation(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
        } else if (order.state == 7) {
            // In state 7 the first fix is always accepted. Later fixes are accepted only at 30 m
            // accuracy or better. A 45 m fix is ignored: no re-route, and the last accepted
            // position is uploaded again.
            if (lastLocation == null) {
                lastLocation = location
                routePath()
            } else if (location.accuracy <= 30) {
                lastLocation = location
                routePath()
            }
            uploadLocation(
                LatLng(
                    lastLocation!!.latitude,
                    lastLocation!!.longitude
                )
            )
        } else {
            // States 3 and 4 re-route on every fix, and the route reply redraws the car with the
            // new distance.
            routePath()
            uploadLocation(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
        }

    }

    private var lastUploadTime = 0L
    private fun uploadLocation(latLng: LatLng) {

        // The outer message has code "23". Its "data" field holds a JSON string, not a nested
        // object, with coordinates, orderId and moduleId "2". The state key is added only in state
        // 7.
        val msg = HashMap<String, Any>().apply {
            put("code", "23")
            val data = mutableMapOf<String, Any?>(
                "lat" to latLng.latitude,
                "lon" to latLng.longitude,
                "orderId" to (order.orderId),
                "moduleId" to "2"
            )
            when (order.state) {
                7 -> data["state"] = 7
            }
            put(
                "data",
                JSONObject(data).toString()
            )
        }
        log(this, JSONObject(msg).toString())
        // Sent through the shared Netty client singleton, once per accepted location callback.
        NettyClient.getInstance().sendMessage(JSONObject(msg).toString())
    }

    /**
     * Built on first use from the application context, so the first access must happen while the
     * fragment is attached.
     */
    internal val aMapTrackClient: AMapTrackClient by lazy { AMapTrackClient(context!!.applicationContext) }
    internal val onTrackLifecycleListener: OnTrackLifecycleListener by lazy { TripFragmentTrackListenerFactory(this).invoke() }
    /**
     * Set only by initTrackInfo and cleared in onDestroy after stopTrack, so stopTrack runs only
     * for a started track.
     */
    internal var mTrackParam: TrackParam? = null
    private fun updateAMapTrack() {
        // The cached value holds orderId;serviceId;terminalId;trackId separated by semicolons.
        val trackInfo =
            MMKV.defaultMMKV().decodeString("aMapTrack")//orderId;serviceId;terminalId;trackId
        if (trackInfo.isNullOrEmpty())
            getTrackInfo()
        else {
            val dataList = trackInfo.split(";")
            if (dataList.size > 3) {
                val orderId = dataList[0]
                // A cache for another order, or with an empty orderId, is deleted. The recursive
                // call then finds no cache and fetches new IDs, so it recurses at most once.
                if (orderId != order.orderId || orderId.isEmpty()) {
                    MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                    updateAMapTrack()
                } else {
                    val serviceId = dataList[1]
                    val terminalId = dataList[2]
                    val trackId = dataList[3]
                    initTrackInfo(serviceId, terminalId, trackId)
                }
            } else {
                getTrackInfo()
            }

        }

    }

    private fun getTrackInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        // Binds a track to this driver and order. The driver id comes from MMKV "userId", and the
        // orderId is also given to the subscriber.
        Api.get()
            .get(
                "ec/driverOrder/bindAmapTrack",
                mapOf(
                    "driverId" to (userId ?: ""),
                    "orderId" to orderId
                )
            )
            .defaultScheduler()
            .subscribe(
                TripFragmentGetTrackInfoSubscriber(true, this, this, orderId)
            )
    }

    /**
     * *
     *
     * @param serviceId 服务ID
     * @param terminalId 终端ID
     * @param trackId ID
     */
    internal fun initTrackInfo(
        serviceId: String,
        terminalId: String,
        trackId: String
    ) {
        // All three IDs must be decimal numbers; toLong throws NumberFormatException otherwise.
        mTrackParam = TrackParam(
            serviceId.toLong(),
            terminalId.toLong()
        )
        mTrackParam?.setTrackId(trackId.toLong())
        aMapTrackClient.startTrack(mTrackParam, onTrackLifecycleListener)
    }

    override fun onDestroy() {
        // Cleanup runs inside a try so a failure, for example a track client that was never
        // started, does not block super.onDestroy. Touching aMapTrackClient here creates it if it
        // was never used.
        try {
            // Stops the waiting-timer loop so no tick runs on a destroyed fragment.
            handler.removeMessages(0)
            if (activity?.application is MApplication)
                (activity?.application as MApplication).removeLocationListener(this)

            aMapTrackClient.stopGather(onTrackLifecycleListener)
            if (mTrackParam != null) {
                aMapTrackClient.stopTrack(mTrackParam, onTrackLifecycleListener)
                mTrackParam = null
            }
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    private val handler by lazy {
        // Uses this fragment as its callback and the looper of the thread that first touches it;
        // the first use is from refreshUI.
        Handler(this)
    }

    /**
     * Message 0 reschedules itself every 1000 ms only while the current order is in state 5. Any
     * other state lets the loop stop.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (order.state == 5) {
                    drawDriverMarker()
                    handler.sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
        return true
    }

    /**
     * Epoch milliseconds when waiting began, with 0 meaning not started. refresh() resets it when
     * a different order arrives.
     */
    internal var waitingTime: Long = 0
    internal val ttsController by lazy {
        // Shared speech controller for the hosting activity, initialised in onCreate.
        TTSController.getInstance(activity)
    }
}
