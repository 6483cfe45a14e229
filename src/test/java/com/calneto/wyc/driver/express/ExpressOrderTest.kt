/*
 * Tests the express-car driver flow against the stub server. Each test drives the real screens and
 * then reads the server's order state through orders.state, or its trip grouping through
 * orders.tripOf. Covered flows: taking a pushed order, stepping a trip forward by swipes, refused
 * steps, batch delivery, refusing pooled passengers, cancelling, the empty-seat subsidy, the
 * passenger list and the inter-city map marker.
 */
package com.calneto.wyc.driver.express

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.location.AMapLocation
import com.amap.api.maps.MapView
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.ui.express_car.ApplySubsidyActivity
import com.calneto.wyc.driver.ui.express_car.ApplySubsidySuccessActivity
import com.calneto.wyc.driver.ui.express_car.BatchArrivedActivity
import com.calneto.wyc.driver.ui.express_car.CancelOrderActivity
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.express_car.OrderFinishedDetailActivity
import com.calneto.wyc.driver.ui.express_car.PassengersActivity
import com.calneto.wyc.driver.ui.express_car.fragments.InterCityFragemnt
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.dialogs.NewOrderDialog
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ExpressOrderTest : ExpressTestBase() {

    /**
     * Every test starts with the driver signed in.
     */
    @Before
    fun driverSignedIn() = signIn()

    /**
     * The push map goes through Gson, so its keys must match PushOrder's JSON fields. type is sent
     * as an extra and defaults to 0.
     */
    private fun dialogFor(push: Map<String, Any?>, type: Int = 0): NewOrderDialog {
        val pushOrder = Gson().fromJson(Gson().toJson(push), PushOrder::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), NewOrderDialog::class.java)
            .putExtra("data", pushOrder).putExtra("type", type)
        return Robolectric.buildActivity(NewOrderDialog::class.java, intent).setup().get()
    }

    @Test
    fun takingAPushedOrderOpensItsTripAndAnOpenTripGetsTheNextOne() {
        val push = newOrder()
        val dialog = dialogFor(push)
        // The push from newOrder, shown with type 0, is labelled 快车.
        assertEquals("快车", dialog.findViewById<TextView>(R.id.tv_order_type).text.toString())
        dialog.findViewById<View>(R.id.tv_action).performClick()
        var next: Intent? = null
        // nextStartedActivity is polled until the take request's answer starts the trip detail.
        waitFor { next = shadowOf(dialog).nextStartedActivity; next != null }
        assertEquals(OrderDetailActivity::class.java.name, next!!.component!!.className)
        assertEquals(push["orderId"], (next!!.getSerializableExtra("data") as Order).id)
        assertEquals("抢单成功", ShadowToast.getTextOfLatestToast())
        // Taking the order leaves it in state 3, where the trip's steps begin.
        assertEquals(3, orders.state(push["orderId"] as String))
        assertTrue(dialog.isFinishing)

        // With the trip open, a second order is handed to it: the strip shows both passengers.
        val detail = openTrip(push["orderId"] as String).get()
        // A second pushed order, taken while the first trip's detail is open.
        val second = newOrder()
        val dialog2 = dialogFor(second)
        dialog2.findViewById<View>(R.id.tv_action).performClick()
        waitFor { dialog2.isFinishing }
        // The open detail stays open: no new trip screen replaces it.
        assertFalse(detail.isFinishing)
        // The strip's list is refreshed asynchronously, so the test waits until it holds two
        // orders.
        waitFor { detail.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount == 2 }
        // Both orders now have the same trip id.
        assertEquals(orders.tripOf(push["orderId"] as String), orders.tripOf(second["orderId"] as String))

        // Taken already: the refusal is shown and the dialog closes; unanswered, it closes after 30 s.
        val dialog3 = dialogFor(second)
        // Taking the second order again: the server refuses it, since it is already taken.
        dialog3.findViewById<View>(R.id.tv_action).performClick()
        waitFor { dialog3.isFinishing }
        assertEquals("该订单已接单", ShadowToast.getTextOfLatestToast())
        val dialog4 = dialogFor(newOrder())
        // idleFor moves the main looper's clock 31 s ahead without real waiting, which passes the
        // dialog's 30 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(dialog4.isFinishing)
    }

    @Test
    fun eachSwipeSendsItsStepAndTheLastDeliveryEndsTheTrip() {
        val id = takenOrder()
        val detail = openTrip(id).get()
        // Nothing on express trips pays for the passenger.
        assertEquals(View.GONE, detail.tripView<View>(R.id.tv_dpay).visibility)
        // Each pair gives the slider text expected before a swipe and the state the server must
        // reach after it, stepping from 3 up through 8.
        val steps = listOf(
            "出发前往预约地点" to 4, "到达预约地点" to 5, "接到该乘客" to 6, "开始行程" to 7, "送达该乘客" to 8
        )
        for ((text, next) in steps) {
            // The slider only shows the next step once the previous step's answer arrives, so the
            // test waits for the text before swiping.
            waitFor { sliderText(detail) == text }
            swipe(detail)
            waitFor { orders.state(id) == next }
        }
        waitFor { detail.isFinishing }
        // nextStartedActivity returns null when none are left, which ends the sequence, so every
        // activity started is collected.
        val started = generateSequence { shadowOf(detail).nextStartedActivity }.toList()
        val finished = started.first { it.component!!.className == OrderFinishedDetailActivity::class.java.name }
        assertEquals(id, finished.getStringExtra("id"))
        // The finished detail gets type 1 here.
        assertEquals(1, finished.getIntExtra("type", 0))
        assertTrue(started.any { it.component!!.className == ApplySubsidyActivity::class.java.name })
    }

    @Test
    fun aStepOutOfOrderIsRefused() {
        val id = takenOrder()
        // From state 3, skipping ahead is refused with code 1. beganToTravel takes the trip id,
        // not the order id. The state stays 3.
        assertEquals(1, call("ec/driverOrder/confirmOnCar", "orderId" to id).get("code").asInt)
        assertEquals(1, call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(id)).get("code").asInt)
        assertEquals(3, orders.state(id))

        // The passenger cancels while the screen still shows state 3: the swipe is refused.
        val detail = openTrip(id).get()
        waitFor { sliderText(detail) == "出发前往预约地点" }
        // Cancelled on the server only, so the screen still sends its state-3 step.
        orders.cancelByPassenger(id)
        swipe(detail)
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("不能执行该操作") == true }
        // State 20 is what a passenger cancel leaves; the driver cancel below leaves 21.
        assertEquals(20, orders.state(id))
        // A refused step leaves the slider on the same text.
        assertEquals("出发前往预约地点", sliderText(detail))
        // Calls the cancel handler directly; it closes the detail.
        detail.onOrderCanceled(id)
        waitFor { detail.isFinishing }
    }

    @Test
    fun batchDeliveryDeliversTheSelectedPassengers() {
        // Both orders are brought to state 6 through direct calls, and then the shared trip is
        // started, so the batch button shows.
        val a = takenOrder()
        val b = takenOrder()
        for (id in listOf(a, b)) {
            call("ec/driverOrder/toDepAddress", "orderId" to id)
            call("ec/driverOrder/arriveDepAddress", "orderId" to id)
            call("ec/driverOrder/confirmOnCar", "orderId" to id)
        }
        call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(a)!!)
        val detail = openTrip(a).get()
        val batch = detail.tripView<TextView>(R.id.tv_batch_action)
        waitFor { batch.visibility == View.VISIBLE }
        batch.performClick()
        // This request is given back to the detail at the end through receiveResult.
        val request = shadowOf(detail).nextStartedActivityForResult.intent
        assertEquals(BatchArrivedActivity::class.java.name, request.component!!.className)

        val screen = Robolectric.buildActivity(BatchArrivedActivity::class.java, request).setup().get()
        screen.findViewById<View>(R.id.tv_action).performClick()
        // Submitting with no passenger selected gives only a toast; after check-all, both orders
        // are delivered.
        assertEquals("请选择要送达的乘客", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.tv_check_all).performClick()
        screen.findViewById<View>(R.id.tv_action).performClick()
        waitFor { screen.isFinishing }
        assertEquals(8, orders.state(a))
        assertEquals(8, orders.state(b))
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, result.getIntExtra("type", 0))

        // The result goes back to the detail; with every passenger delivered, the detail closes.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, result)
        waitFor { detail.isFinishing }
    }

    @Test
    fun refusingPooledOrdersStopsNewPassengersJoining() {
        val id = takenOrder()
        val detail = openTrip(id).get()
        // Opens a ConfirmDialog tagged "refuse" in the trip fragment's child fragment manager;
        // tv_right confirms it.
        detail.tripView<View>(R.id.tv_refuse).performClick()
        val fragment = trip(detail)!!
        waitFor { fragment.childFragmentManager.findFragmentByTag("refuse") != null }
        val dialog = fragment.childFragmentManager.findFragmentByTag("refuse") as ConfirmDialog
        dialog.view!!.findViewById<View>(R.id.tv_right).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "拒单成功" }
        assertEquals(View.GONE, detail.tripView<View>(R.id.tv_refuse).visibility)
        // orders.take is expected to throw. The AssertionError thrown when it does not is an
        // Error, not a RuntimeException, so the catch does not swallow it.
        try {
            orders.take(driver, newOrder()["orderId"] as String)
            throw AssertionError("a refused trip took a passenger")
        } catch (e: RuntimeException) {
            assertEquals("您已拒绝拼单，无法接单", e.message)
        }
    }

    @Test
    fun cancellingNeedsAReasonAndOtherNeedsText() {
        val id = takenOrder()
        val detail = openTrip(id).get()
        detail.findViewById<View>(R.id.tv_cancel).performClick()
        // Cancel is started for a result, carrying the order id.
        val request = shadowOf(detail).nextStartedActivityForResult.intent
        assertEquals(id, request.getStringExtra("id"))

        val screen = Robolectric.buildActivity(CancelOrderActivity::class.java, request).setup().get()
        val submit = screen.findViewById<View>(R.id.tv_submit)
        // These checks run without a server call, so their toasts can be read at once.
        submit.performClick()
        assertEquals("请选择取消原因", ShadowToast.getTextOfLatestToast())
        // Choosing rb5 also requires a description.
        screen.findViewById<RadioButton>(R.id.rb5).isChecked = true
        submit.performClick()
        assertEquals("请输入具体描述", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.et_content).text = "临时有事"
        submit.performClick()
        waitFor { screen.isFinishing }
        assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast())
        // A driver cancel leaves state 21.
        assertEquals(21, orders.state(id))

        // Once the trip has started, a passenger can no longer be cancelled.
        val started = takenOrder()
        for (p in listOf("toDepAddress", "arriveDepAddress", "confirmOnCar")) call("ec/driverOrder/$p", "orderId" to started)
        call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(started)!!)
        // With the trip started, a cancel through ec/userOrder/cancelOrder, with isCancelDriver
        // "1", gets this refusal message back.
        val refused = call("ec/userOrder/cancelOrder", "orderId" to started, "reason" to "其他原因", "isCancelDriver" to "1")
        assertEquals("行程已开始，无法取消", refused.get("msg").asString)
    }

    @Test
    fun theEmptySeatSubsidyIsAppliedForOnceAfterTheStart() {
        // Taken with seats = 1; the screen then reports 3 empty seats.
        val id = takenOrder(seats = 1)
        val detail = openTrip(id).get()
        detail.findViewById<View>(R.id.tv_subsidy).performClick()
        val request = shadowOf(detail).nextStartedActivity
        assertTrue(request.getSerializableExtra("data") is TripOrder)

        var screen = Robolectric.buildActivity(ApplySubsidyActivity::class.java, request).setup().get()
        val apply = { screen.findViewById<TextView>(R.id.tv_apply) }
        // The apply button appears once the screen's data has loaded.
        waitFor { apply().visibility == View.VISIBLE }
        assertEquals("空  位  数    3", screen.findViewById<TextView>(R.id.tv_empty_count).text.toString())
        apply().performClick()
        // Before the trip starts, the server answers the application with this message.
        waitFor { ShadowToast.getTextOfLatestToast() == "行程开始后才能申请空补" }

        for (p in listOf("toDepAddress", "arriveDepAddress", "confirmOnCar")) call("ec/driverOrder/$p", "orderId" to id)
        call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(id)!!)
        apply().performClick()
        waitFor { screen.isFinishing }
        assertEquals(ApplySubsidySuccessActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Reopened with the same request: a subsidy already applied for shows the pending label on
        // a disabled button, so it cannot be applied for twice.
        screen = Robolectric.buildActivity(ApplySubsidyActivity::class.java, request).setup().get()
        waitFor { apply().visibility == View.VISIBLE }
        assertEquals("申请中...", apply().text.toString())
        assertFalse(apply().isEnabled)
    }

    @Test
    fun thePassengersOfATripAreListed() {
        val a = takenOrder()
        // A second order with two seats on the same trip. The list still holds two rows, one per
        // order.
        takenOrder(seats = 2)
        val detail = openTrip(a).get()
        detail.findViewById<View>(R.id.tv_passengers).performClick()
        val request = shadowOf(detail).nextStartedActivity
        assertEquals(PassengersActivity::class.java.name, request.component!!.className)
        val screen = Robolectric.buildActivity(PassengersActivity::class.java, request).setup().get()
        val list = screen.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun theInterCityMapWorksOnTheTripsPassenger() {
        // The trip is built from JSON without the server: one order, in state 6.
        val trip = Gson().fromJson("""{"parentOrderId":"t1","orderList":[{"orderId":"o1","state":6}]}""", TripOrder::class.java)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val map = InterCityFragemnt.instance(trip)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, map).commitNow()
        // A location update draws the markers; the last marker's label reflects the order's state
        // 6.
        map.onLocationChanged(AMapLocation("gps"))
        val marker = map.view!!.findViewById<MapView>(R.id.mapView).map.markers.last()
        assertEquals("已接到乘客，待出发", marker.icon.view.findViewById<TextView>(R.id.mark_tv).text.toString())
    }
}
