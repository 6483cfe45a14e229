/*
 * Shows a pushed order offer as a dialog-styled activity with a countdown, and leads the driver
 * either to accept the order or to open its details. It takes the PushOrder from the intent, draws
 * the pickup and destination pins on a map preview that cannot be moved, and reads a summary
 * aloud. The action button counts down from 30 seconds, and the activity finishes when the count
 * ends. When type is 2, the button goes straight to getOrderDetail. Otherwise takeOrder posts the
 * acceptance, and on success either finishes or continues into getOrderDetail, which hands the
 * order to an OrderDetailActivity. Each activity lifecycle callback is passed on to mapView.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Toast

import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.timeDay
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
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
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_new_order.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.wrapContent

class NewOrderDialog : DialogActivity() {
    private var countDownTimer: CountDownTimer? = null
    /**
     * If the "data" extra is missing or is not a PushOrder, the cast throws on first access, and
     * setUI is the first place that reads it.
     */
    private val order by lazy {
        intent.getSerializableExtra("data") as PushOrder
    }
    /**
     * Reads mapView from the inflated layout, so it must not be touched before setContentView in
     * onCreate.
     */
    private val amap by lazy {
        mapView.map
    }
    /**
     * May be null; takeOrder then sends an empty driverId.
     */
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    /**
     * Defaults to 0. The value 2 switches the button to "详情" and to getOrderDetail. The value 1
     * makes a successful takeOrder finish without loading details.
     */
    val type: Int by lazy {
        intent.getIntExtra("type", 0)
    }

    private val ttsController by lazy {
        TTSController.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_order)
        window.setGravity(Gravity.CENTER)
        // The window is 80% of the screen width, for example 864 px on a 1080 px screen.
        window.setLayout((screenWidth(this@NewOrderDialog) * 0.8).toInt(), wrapContent)

        // The map view must get onCreate with the saved state before its map is used.
        mapView.onCreate(savedInstanceState)
        setFinishOnTouchOutside(false)
        // The map height comes from the same 80% width divided by 2.8: 864 / 2.8 = 308.57,
        // truncated to 308 px.
        mapView.layoutParams.height = (screenWidth(this@NewOrderDialog) * 0.8 / 2.8).toInt()
        mapView.requestLayout()
        // Every control and gesture is turned off, so the map is a fixed preview that only the
        // camera update in changeMapBounds moves.
        with(amap.uiSettings) {
            isZoomControlsEnabled = false
        }
        with(amap.uiSettings) {
            isRotateGesturesEnabled = false //旋转不可以
        }
        with(amap.uiSettings) {
            isScaleControlsEnabled = false //比例尺不可以
        }
        with(amap.uiSettings) {
            isTiltGesturesEnabled = false
        }
        with(amap.uiSettings) {
            isZoomGesturesEnabled = false //缩放手势不可以
        }

        with(amap.uiSettings) {
            isCompassEnabled = false //指北针不可以
        }

        with(amap.uiSettings) {
            isScrollGesturesEnabled = false //拖动不可以
        }

        tv_close.setOnClickListener {
            finish()

        }

        tv_action.setOnClickListener {
            if (type == 2) {
                // A null parentOrderId is sent as an empty string.
                getOrderDetail(order.parentOrderId ?: "")

            } else {
                takeOrder()
            }
        }
        // The TTS engine is initialised before setUI calls playText.
        ttsController.init()
        setUI()

    }

    /**
     * Only the first length minus 2 characters are made large and bold, leaving the two-character
     * label plain. For "25S\n接单" (6 chars), the range 0..4 covers "25S\n".
     */
    private fun setTime(c: String) {
        tv_action.text =
            SpanBuilder(c)
                .size(0, c.length - 2, 24)
                .style(0, c.length - 2, Typeface.BOLD)
                .build()
    }


    private fun setUI() {


        val currantLatLng = LatLng(MApplication.lat, MApplication.lng)
        // Null coordinates fall back to 0.0.
        val startLatLng = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        val endLatLng = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)

        // Straight-line metres between pickup and destination converted to kilometres, for example
        // 12,500 m gives 12.5.
        val mDistance =
                AMapUtils.calculateLineDistance(
                    startLatLng,
                    endLatLng
                ) / 1000

        tv_distance.text = String.format(getString(R.string.str_start_distance), order.distance)
        tv_order_type.text = order.orderType
        rl_map.gone()
        tv_price.text = "${format(order.money)}元"
        // orderTime is parsed with the "yyyy-MM-dd HH:mm" pattern, and the result feeds both the
        // display text and the spoken text.
        val orderTime = parserTime(order.orderTime, "yyyy-MM-dd HH:mm")

        val time = "${timeDay(orderTime)} ${toTime(orderTime, "MM月dd日 HH:mm")}"

        // 播报文本
        val voiceText =
            String.format(getString(R.string.str_new_order_info),
                order.orderType,
                order.distance,
                order.depAddress,
                "${time.replace(":","点")}分",
                mDistance.toFloat()
            )

        tv_content1.text = time
        tv_content2.text = order.depAddress
        tv_content3.text = order.destAddress
        // The remark row is shown only when the remark is non-empty.
        if (order.remark.isNullOrEmpty()) {
            tv_content4.gone()
        } else {
            tv_content4.visible()
            tv_content4.text = order.remark
        }
        rl_map.visible()
        drawMarker(startLatLng, endLatLng
        )

        ttsController.playText(voiceText)

        tv_all_distance.text =
                String.format(getString(R.string.str_all_mill), mDistance)
        // For type 2, the label is set to 30 seconds up front. The other types get their label
        // from the timer ticks.
        if (type == 2) {
            setTime("${30}S\n详情")
        }

        // Runs for 30 s with a tick every second. Integer division floors the seconds, so 29,999
        // ms shows "29S". When the timer ends, the activity closes without any request being made.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {

                if (type == 2) {
                    setTime("${(millisUntilFinished / 1000)}S\n详情")
                } else {
                    setTime("${(millisUntilFinished / 1000)}S\n接单")
                }
            }
        }
        countDownTimer?.start()

        tv_action.isEnabled = true

    }

    private fun drawMarker(
        startLatLng: LatLng,
        endLatLng: LatLng
    ) {
        // Clears the previous markers so that a second draw does not stack duplicate pins.
        amap.clear()
        val startOption = MarkerOptions()
        startOption.icon(
            BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_pin)
        )
        startOption.position(startLatLng)

        amap.addMarker(startOption)

        val endOption = MarkerOptions()
        endOption.icon(
            BitmapDescriptorFactory.fromResource(R.mipmap.ic_end_pin)
        )
        endOption.position(endLatLng)

        amap.addMarker(endOption)

        changeMapBounds(
            startLatLng, endLatLng
        )
    }


    /**
     * Fits both pins in view with 30 dp of padding.
     */
    private fun changeMapBounds(start: LatLng, end: LatLng) {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(start)
        boundsBuilder.include(end)
        amap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                boundsBuilder.build(),
                (dip(30))
            )
        )
    }




    private fun takeOrder() {
        // The driver id and order id are posted, with an empty string standing in for either one
        // when it is null.
        showDialog()
        val orderId = order.orderId ?: ""
        val params = mapOf(
            "driverId" to (userId ?: ""),
            "orderId" to orderId
        )
        val observable = Api.get().post(
            "ec/driverOrder/responseOrder",
            toRequestBody(params)
        )
        observable.defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                // The response string is used as the order id for getOrderDetail. A null response
                // runs neither branch, and the activity stays open.
                override fun onSuccess(resp: String?, msg: String?) {
                    Toast.makeText(this@NewOrderDialog, "抢单成功", Toast.LENGTH_SHORT).show()
                    resp?.let {
                        if (type != 1) {
                            getOrderDetail(it)
                        } else {
                            finish()
                        }
                    }

                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // Only messages containing "已接单" or "已取消" close the activity. Any other error
                    // leaves it open with the countdown still running, so the driver can press
                    // again.
                    if (msg.contains("已接单")) {
                        finish()
                    } else if (msg.contains("已取消")) {
                        finish()

                    }
                }

            })
    }

    internal fun getOrderDetail(id: String) {
        // Shows the loading dialog with canCancel set to false.
        showDialog(canCancel = false)

        val param = mapOf("orderId" to id)
        val observable = Api.get().post(
            "ec/driver/getOrderInfo",
            toRequestBody(param)
        )
        observable.defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(resp: Order?, msg: String?) {
                    resp?.let { waybillOrder ->
                        val application = application
                        if (application is MApplication) {
                            // Works on a copy of the application's activity list, so changes to
                            // that list while screens are finishing do not affect this loop.
                            ArrayList(application.activities).let { arrayList ->
                                val indexOfFirst =
                                    arrayList.indexOfFirst { activity -> activity is OrderDetailActivity }
                                // The screens between the open OrderDetailActivity and this
                                // dialog (the last entry) are finished, and the order is handed
                                // to that detail screen.
                                if (indexOfFirst != -1) {
                                    // For example, [A, Detail, B, C, this] gives indexOfFirst = 1
                                    // and subList(2, 4), which finishes B and C. If Detail sits
                                    // directly below this activity, the sublist is empty. The open
                                    // detail screen receives the pushed order, not the fetched
                                    // waybillOrder.
                                    arrayList.subList(indexOfFirst + 1, arrayList.size - 1)
                                        .iterator()
                                        .forEach {
                                            it?.finish()
                                        }
                                    (arrayList[indexOfFirst] as OrderDetailActivity).onNewOrderComing(order)
                                    finish()
                                } else {
                                    // When no detail screen is open, a new OrderDetailActivity
                                    // starts with request code 1 and the fetched Order under
                                    // "data".
                                    startActivityForResult<OrderDetailActivity>(
                                        1, "data" to waybillOrder
                                    )
                                    finish()

                                }
                            }
                        }

                    }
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

    override fun onDestroy() {
        // The map is destroyed and the timer cancelled, so onFinish cannot call finish after
        // destruction. Any exception is swallowed, so super.onDestroy still runs.
        try {
            mapView.onDestroy()
            countDownTimer?.cancel()
            countDownTimer = null
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()

        mapView.onLowMemory()
    }

    /**
     * Back presses are ignored. Together with setFinishOnTouchOutside(false), this means the
     * activity closes only through the close button, the accept or detail flow, or the end of the
     * countdown.
     */
    override fun onBackPressed() {
    }
}
