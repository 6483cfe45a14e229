/*
 * Presents a pushed intercity order as a centred dialog-style activity that the driver cannot
 * dismiss by tapping outside or pressing back. The order is read from the intent and shown with
 * its departure time, addresses, optional remark, price, straight-line distance and a two-pin map
 * preview. A spoken summary is also played. A 30-second countdown relabels the action button every
 * second and closes the screen when it runs out. Tapping the button posts the order and service
 * line ids to the server; on success the order goes to an open detail screen or a new one is
 * started.
 */
package com.calneto.wyc.driver.ui.thecity_car.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.ViewGroup

import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.timeDay
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.defaultScheduler
import cn.map.amaplib.util.TTSController

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.utils.toRequestBody

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_new_order.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.wrapContent

class TheCityNewOrderDialog : DialogActivity() {
    private var countDownTimer: CountDownTimer? = null
    /**
     * The cast throws if the "data" extra is missing or is not a PushOrder, so the intent must
     * always carry it.
     */
    val order by lazy { intent.getSerializableExtra("data") as PushOrder }
    private val amap by lazy { mapView.map }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Defaults to 0 when absent; setUI only checks for 2, which sets the button label before the
     * timer starts.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val ttsController by lazy { TTSController.getInstance(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_order)
        window.setGravity(Gravity.CENTER)
        // Dialog width is 80% of the screen, so a 1080 px wide screen gives 864 px.
        window.setLayout(((screenWidth(this) * 0.8).toInt()), wrapContent)
        mapView.onCreate(savedInstanceState)
        setFinishOnTouchOutside(false)
        var lp: ViewGroup.LayoutParams = mapView.getLayoutParams()
        // The map keeps a 2.8:1 ratio to the dialog width, so 864 / 2.8 = 308.57 gives a height of
        // 308 px; lp is the view's own params object, so requestLayout applies the change.
        lp.height = ((screenWidth(this) * 0.8) / 2.8).toInt()
        mapView.requestLayout()
        // Every gesture and control is switched off, so the map is a fixed preview framed only by
        // changeMapBounds.
        amap.uiSettings.setZoomControlsEnabled(false)
        amap.uiSettings.setRotateGesturesEnabled(false)
        amap.uiSettings.setScaleControlsEnabled(false)
        amap.uiSettings.setTiltGesturesEnabled(false)
        amap.uiSettings.setZoomGesturesEnabled(false)
        amap.uiSettings.setCompassEnabled(false)
        amap.uiSettings.setScrollGesturesEnabled(false)
        tv_close.setOnClickListener {
            finish()
        }
        tv_action.setOnClickListener {
            getOrderDetail()
        }
        // Initialised before setUI, which plays the order summary through this controller.
        ttsController.init()
        setUI()
    }

    /**
     * For "9S\n确定" the span covers indices 0 to 3, which is the digit, "S" and the newline.
     */
    private fun setTime(c: String) {
        // Everything except the trailing two characters is enlarged and bold
        tv_action.text = SpanBuilder(c)
            .size(0, c.length - 2, 24)
            .style(0, c.length - 2, Typeface.BOLD)
            .build()
    }

    private fun setUI() {
        val location = LatLng(MApplication.lat, MApplication.lng)
        // A missing coordinate becomes 0.0, which then feeds both the pin and the distance.
        val startLatLng = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        val endLatLng = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
        // The straight-line distance comes back in metres, so 12500 m becomes 12.5 km.
        val mDistance = AMapUtils.calculateLineDistance(startLatLng, endLatLng) / 1000f
        tv_distance.text = "城际订单"
        tv_order_type.text = order.orderType
        rl_map.gone()
        tv_price.text = order.money.format() + "元"
        val startTime = order.orderTime.parserTime("yyyy-MM-dd HH:mm")
        val time = "${startTime.timeDay()} ${startTime.toTime("MM月dd日 HH:mm")}"
        // Colons in the spoken time become "点" and "分" is appended, so "... 09:30" is read as "...
        // 09点30分"; the arguments fill the string's placeholders in order.
        val voiceText = getString(R.string.str_new_thecityorder_info).format(
            order.depAddress,
            order.destAddress,
            order.orderTime,
            "${time.replace(":", "点")}分",
            mDistance
        )
        tv_content1.text = time
        tv_content2.text = order.depAddress
        tv_content3.text = order.destAddress
        // The remark row is hidden when the remark is null or empty.
        if (order.remark.isNullOrEmpty()) {
            tv_content4.gone()
        } else {
            tv_content4.visible()
            tv_content4.text = order.remark
        }
        rl_map.visible()
        drawMarker(startLatLng, endLatLng)
        ttsController.playText(voiceText)
        tv_all_distance.text = getString(R.string.str_all_mill).format(mDistance)
        if (type == 2) {
            setTime("%sS\n确定".format(30))
        }
        // Ticks every 1000 ms over 30000 ms; integer division floors the remainder, so 29400 ms
        // shows 29. onFinish closes the dialog without accepting the order.
        countDownTimer = object : CountDownTimer((30 * 1000).toLong(), 1000) {
            override fun onFinish() {
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                setTime("%sS\n确定".format(millisUntilFinished / 1000))
            }

        }
        countDownTimer?.start()
        tv_action.isEnabled = true
    }

    private fun drawMarker(startLatLng: LatLng, endLatLng: LatLng) {
        // Clears earlier overlays so only the start and end pins remain.
        amap.clear()
        val startMarkerOptions = MarkerOptions()
        startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_pin))
        startMarkerOptions.position(startLatLng)
        amap.addMarker(startMarkerOptions)
        val endMarkerOptions = MarkerOptions()
        endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_end_pin))
        endMarkerOptions.position(endLatLng)
        amap.addMarker(endMarkerOptions)
        changeMapBounds(startLatLng, endLatLng)
    }

    private fun changeMapBounds(start: LatLng, end: LatLng) {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(start)
        boundsBuilder.include(end)
        // Fits both pins in view with 30 dp padding around the bounds.
        amap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), dip(30)))
    }

    private fun getOrderDetail() {
        showDialog()
        // Null ids are sent as empty strings.
        val fid = order.orderId ?: ""
        val serviceLineId = order.serviceLineId ?: ""
        Api.get().post(
            "ec/driver/getOrderInfo", mapOf(
                "orderId" to fid,
                "serviceLineId" to serviceLineId
            ).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Order>?>(this) {
            override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                resp?.apply {
                    (application as? MApplication)?.apply {
                        // Works on a copy, so the loop below is unaffected if the application's
                        // list changes while activities finish.
                        val acts = ArrayList(activities)
                        val idx =
                            acts.indexOfFirst { it is TheCityOrderDetailActivity }
                        // When a detail screen is already open, it receives the pushed order
                        // rather than the fetched list.
                        if (idx != -1) {
                            (acts[idx] as? TheCityOrderDetailActivity)?.onNewOrderComing(
                                order
                            )
                            // Finishes every snapshot entry above the detail screen, this dialog
                            // included, so the detail screen stays open.
                            acts.subList(idx + 1, acts.size).forEach {
                                it?.finish()
                            }
                        } else {
                            // Each fetched Order is stamped with the request ids before the list
                            // is passed as "data" with request code 1.
                            forEach {
                                it.fid = fid
                                it.thisLineId = serviceLineId
                            }
                            startActivityForResult<TheCityOrderDetailActivity>(1, "data" to resp)
                            finish()
                        }
                    }
                }
            }

            override fun showToast(): Boolean {
                return true
            }
        })
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * Cancelling here stops a later onFinish from calling finish on a destroyed activity; any
     * exception is swallowed so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            mapView.onDestroy()
            countDownTimer?.cancel()
            countDownTimer = null
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * The map view needs its own state saved alongside the activity's.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    // Back is ignored while the order prompt is shown
    override fun onBackPressed() {
    }
}
