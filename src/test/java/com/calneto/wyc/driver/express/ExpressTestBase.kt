package com.calneto.wyc.driver.express

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.express_car.fragments.TripFragment
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.Account
import stubserver.ExpressApi

/** Shared steps of the express tests: a signed-in driver, orders made by the passenger side, the trip screen. */
abstract class ExpressTestBase : AppTest() {

    val orders: ExpressApi.Orders get() = ExpressApi.of(server)
    lateinit var driver: Account

    /** A fresh driver, signed in as LoginActivity leaves it (token, id), with the GPS on. */
    fun signIn() {
        val phone = "139" + (10000000 + (Math.random() * 89999999).toInt())
        driver = server.store().login(server.store().register(phone, "e10adc3949ba59abbe56e057f20f883e"))
        MMKV.defaultMMKV().encode("user_token", driver.token())
        MMKV.defaultMMKV().encode("random_key", driver.randomKey())
        MMKV.defaultMMKV().encode("userId", driver.id.toString())
        MMKV.defaultMMKV().removeValueForKey("aMapTrack")
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A passenger's order, created by the server's control call; answers the pushed order. */
    fun newOrder(seats: Int = 1): Map<String, Any?> =
        orders.create(driver.id.toString(), mapOf("ridingNum" to seats.toString(), "nickName" to "乘客$seats"))

    /** A passenger's order already taken by the driver; answers its id. */
    fun takenOrder(seats: Int = 1): String {
        val id = newOrder(seats)["orderId"] as String
        orders.take(driver, id)
        return id
    }

    /** A request through the app's own client, as the signed-in driver; answers {code,msg,data}. */
    fun call(path: String, vararg params: Pair<String, String>): JsonObject =
        JsonParser.parseString(Api.get().post(path, mapOf(*params).toRequestBody()).blockingFirst().string()).asJsonObject

    fun openTrip(orderId: String): ActivityController<OrderDetailActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java)
            .putExtra("data", Order(orderId))
        val controller = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup()
        waitFor { trip(controller.get())?.view != null }
        return controller
    }

    fun trip(activity: OrderDetailActivity): TripFragment? =
        activity.supportFragmentManager.findFragmentByTag("trip") as? TripFragment

    fun <T : View> OrderDetailActivity.tripView(id: Int): T = trip(this)!!.view!!.findViewById(id)

    fun sliderText(activity: OrderDetailActivity): String =
        activity.tripView<android.widget.TextView>(R.id.slidingButton).text.toString()

    /** A swipe across the slider: DOWN at the left, UP past 70% of its width. */
    fun swipe(activity: OrderDetailActivity) {
        val v = activity.tripView<View>(R.id.slidingButton)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, v.width * 0.9f + 1, 10f, 0))
    }
}
