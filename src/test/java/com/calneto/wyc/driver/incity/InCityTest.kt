/*
 * Tests in-city trips through the in-city store that InCityApi.trips(server) reaches. Dispatching
 * a trip records a push, and deliverPush hands it straight to NettyClient's listeners. The trip
 * screen is built with passengers read from the store and turned into Order objects tagged with
 * the trip and line. The @Before signs a fresh driver in by writing the session values into MMKV
 * and turns GPS on; the @After stops the client and clears its listeners so none reach the next
 * test. Helpers swipe the sliding button and wait for the shown passenger's state, and lay out the
 * passenger list so a row can be clicked.
 */
package com.calneto.wyc.driver.incity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.md5
import cn.velviren.netty.NettyClient
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.application.assist.setNetty
import com.calneto.wyc.driver.behavior.SheetBehavior
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.dialog.ConfirmMoneyDialog
import com.calneto.wyc.driver.ui.thecity_car.dialog.TheCityNewOrderDialog
import com.calneto.wyc.driver.ui.thecity_car.fragment.TheCityTripFragment
import com.calneto.wyc.driver.ui.thecity_car.fragment.TheCityTripOKFragment
import com.calneto.wyc.driver.wxapi.WXPayEntryActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.InCityApi
import stubserver.StubServer

/**
 * In-city (城际) trips: the pushed order and its dialog, the trip screen, driving each passenger
 * through states 3-9, collecting the fare, and the pushes that reach an open trip.
 * The pushes of the in-city store's control calls are handed to the app's push listener as its
 * push link delivers them.
 */
class InCityTest : AppTest() {

    /**
     * OrderHistoryTest also uses these to dispatch trips on the same line.
     */
    companion object {
        /** The line L1 as the caller of the dispatch gives it: 宁波市 宁波汽车南站 to 舟山市 舟山客运中心. */
        val line = mapOf("serviceLineId" to "L1", "depCityName" to "宁波市", "destCityName" to "舟山市",
            "depAddress" to "宁波汽车南站", "depLat" to "29.86", "depLon" to "121.55",
            "destAddress" to "舟山客运中心", "destLat" to "30.01", "destLon" to "122.10")

        /** A passenger as the caller of the dispatch gives them, from a pick-up of their own to the line's end. */
        fun rider(name: String, seats: Int = 1, fare: Double = 88.0, mark: String? = null) = mapOf(
            "nickName" to name, "phone" to "13900001234", "ridingNum" to seats.toString(), "payMoney" to fare.toString(),
            "depAddress" to "${name}的小区", "depLat" to "29.87", "depLon" to "121.56",
            "destAddress" to line["destAddress"], "destLat" to line["destLat"], "destLon" to line["destLon"], "mark" to mark)

        /** Two passengers: 张三 with two seats, a fare of 60 and luggage, then 李四 with one seat and a fare of 45.5. */
        val pair = listOf(rider("张三", 2, 60.0, "有行李"), rider("李四", fare = 45.5))
    }

    /**
     * A getter, so each use reaches the store of the current test's server.
     */
    private val trips get() = InCityApi.trips(server)
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var driverId: String

    @Before
    fun signIn() {
        // nanoTime modulo 10^8 is padded to 8 digits, so 1234567 gives "01234567" and the phone
        // "13701234567".
        val account = server.store().register("137" + (System.nanoTime() % 100000000).toString().padStart(8, '0'), "123456".md5())
        // The account is logged in on the server first, so its token and randomKey exist before
        // they are written to MMKV.
        server.store().login(account)
        driverId = account.id.toString()
        MMKV.defaultMMKV().encode("userId", driverId)
        MMKV.defaultMMKV().encode("user_token", account.token())
        MMKV.defaultMMKV().encode("random_key", account.randomKey())
        MMKV.defaultMMKV().encode("login_Date", System.currentTimeMillis())
        // The GPS provider is enabled on the shadowed LocationManager for the screens the tests
        // open.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    // ------------------------------------------------------------------ helpers

    /** Home of the signed-in driver, with the app's push listener registered as home has it. */
    private fun home(): ActivityController<MainActivity> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The listener is added only when none is registered; a second one would handle each push
        // twice.
        if (NettyClient.getInstance().messageListeners.isEmpty()) (app as MApplication).setNetty()
        return home
    }

    /** Hands the last push of the in-city store to the app's push listeners, as the push link does. */
    private fun deliverPush() {
        val message = trips.lastPush()
        // A copy is iterated, so a listener that changes the list while it handles the message
        // does not break the loop.
        ArrayList(NettyClient.getInstance().messageListeners).forEach { it.onMessageListener(message) }
    }

    @After
    fun dropPushListeners() {
        // The client instance is shared by all tests, so its listeners are cleared along with
        // stopping it.
        NettyClient.getInstance().stopService()
        NettyClient.getInstance().messageListeners.clear()
    }

    private fun passengers(tripId: String, line: String): ArrayList<Order> {
        // The store's passenger maps go out through StubServer.GSON and come back as Order objects
        // through a TypeToken, which keeps the generic list type.
        val list: ArrayList<Order> = Gson().fromJson(StubServer.GSON.toJson(trips.passengersOf(tripId)),
            object : TypeToken<ArrayList<Order>>() {}.type)
        // fid and thisLineId are set on every passenger, as a history tap passes them, before the
        // trip screen gets the list.
        list.forEach { it.fid = tripId; it.thisLineId = line }
        return list
    }

    /**
     * The default list is read from the store on each call, so it reflects the states at that
     * moment.
     */
    private fun openTrip(tripId: String, line: String = "L1", list: ArrayList<Order> = passengers(tripId, line)) =
        Robolectric.buildActivity(TheCityOrderDetailActivity::class.java,
            Intent(app, TheCityOrderDetailActivity::class.java).putExtra("data", list)).setup().get()
            .also { waitFor { tripFragment(it) != null || okFragment(it) != null } }

    private fun tripFragment(a: TheCityOrderDetailActivity) =
        a.supportFragmentManager.findFragmentByTag("trip") as? TheCityTripFragment

    private fun okFragment(a: TheCityOrderDetailActivity) =
        a.supportFragmentManager.findFragmentByTag("trip") as? TheCityTripOKFragment

    /**
     * The !! assumes the in-progress fragment, not the OK one.
     */
    private fun fragmentView(a: TheCityOrderDetailActivity, id: Int): View = tripFragment(a)!!.view!!.findViewById(id)

    /** A swipe to the right across 90 % of the sliding button. */
    private fun swipe(a: TheCityOrderDetailActivity) {
        val b = fragmentView(a, R.id.slidingButton)
        val t = SystemClock.uptimeMillis()
        // Press at x 0 and release 200 ms later at 90 % of the width plus 1, just past 90 %: a
        // 500-wide button releases at 451.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 5f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, b.width * 0.9f + 1f, 5f, 0))
    }

    /** Swipes and waits until the shown passenger reaches the state. */
    private fun swipeTo(a: TheCityOrderDetailActivity, state: Int) {
        swipe(a)
        // At state 9 the OK fragment replaces the trip fragment, so its appearance stands for the
        // state.
        waitFor { tripFragment(a)?.order?.state == state || (state == 9 && okFragment(a) != null) }
    }

    /** The trip fragment's first chip starts below the part of the top sheet that shows. */
    private fun chipsShowBelowTheSheet(a: TheCityOrderDetailActivity): Boolean {
        val sheet = a.findViewById<View>(R.id.fl_top)
        val chip = IntArray(2).also { fragmentView(a, R.id.tv_navi).getLocationInWindow(it) }
        // Compares window y positions: the chip's top must be at or below the sheet's top plus its
        // height.
        return chip[1] >= IntArray(2).also { sheet.getLocationInWindow(it) }[1] + sheet.height
    }

    private fun buttonText(a: TheCityOrderDetailActivity) = (fragmentView(a, R.id.slidingButton) as TextView).text.toString()

    private fun selectPassenger(a: TheCityOrderDetailActivity, position: Int) {
        val rv = a.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Width exactly 1080 and height at most 300, then laid out at the measured height, so the
        // row holders exist for the click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { true }
    }

    // ------------------------------------------------------------------ J1: a dispatched order

    @Test
    fun aPushedOrderOpensTheDialogWhoseConfirmOpensTheTripWithItsPassengers() {
        val main = home().get()
        val tripId = trips.dispatch(driverId, line, pair)
        deliverPush()
        var started: Intent? = null
        // The dialog may be started from the activity or from the application context, so both
        // shadows are checked.
        waitFor { started = shadowOf(main).nextStartedActivity ?: shadowOf(app).nextStartedActivity; started != null }
        assertEquals(TheCityNewOrderDialog::class.java.name, started!!.component!!.className)
        val push = started!!.getSerializableExtra("data") as PushOrder
        assertEquals(tripId, push.orderId)

        val dialog = Robolectric.buildActivity(TheCityNewOrderDialog::class.java, started).setup().get()
        assertEquals("城际订单", dialog.findViewById<TextView>(R.id.tv_distance).text.toString())
        assertEquals("城际拼车", dialog.findViewById<TextView>(R.id.tv_order_type).text.toString())
        // The price is the sum of both fares.
        assertEquals("105.50元", dialog.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals("宁波汽车南站", dialog.findViewById<TextView>(R.id.tv_content2).text.toString())
        // tv_content4 is hidden for this in-city order.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_content4).visibility)
        assertTrue(dialog.findViewById<TextView>(R.id.tv_all_distance).text.startsWith("全程约"))

        dialog.findViewById<View>(R.id.tv_action).performClick()
        var detail: Intent? = null
        waitFor { detail = shadowOf(dialog).nextStartedActivity; detail != null }
        assertEquals(TheCityOrderDetailActivity::class.java.name, detail!!.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val list = detail!!.getSerializableExtra("data") as ArrayList<Order>
        assertEquals(2, list.size)
        // Confirming passes every passenger at state 3, tagged with the trip id and "L1".
        assertTrue(list.all { it.fid == tripId && it.thisLineId == "L1" && it.state == 3 })
        // The dialog finishes itself after starting the trip screen.
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun withATripOpenANewPassengerReloadsItAndAConfirmKeepsTheTripScreen() {
        home()
        val tripId = trips.dispatch(driverId, line, pair)
        val trip = openTrip(tripId)

        // push 123 for the open trip: no dialog, the trip reloads with the new passenger
        trips.join(tripId, rider("王五"))
        deliverPush()
        waitFor { trip.mOrderList.size == 3 }

        // a dialog confirmed while the trip screen is open hands the order to it and closes itself only (slip S1)
        val dialog = Robolectric.buildActivity(TheCityNewOrderDialog::class.java,
            Intent(app, TheCityNewOrderDialog::class.java).putExtra("type", 1)
                .putExtra("data", Gson().fromJson("""{"orderId":"$tripId","serviceLineId":"L1","orderTime":"2030-01-01 08:00"}""",
                    PushOrder::class.java))).setup().get()
        // Confirming here has to finish the dialog and leave the open trip screen running.
        dialog.findViewById<View>(R.id.tv_action).performClick()
        waitFor { dialog.isFinishing }
        assertFalse(trip.isFinishing)
    }

    @Test
    fun inTheBackgroundAPushedOrderPostsANotification() {
        // no screen is open, the push listener is there
        (app as MApplication).setNetty()
        trips.dispatch(driverId, line, listOf(rider("王五")))
        deliverPush()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted asynchronously, so its text is read only after the wait.
        waitFor { shadowOf(nm).allNotifications.isNotEmpty() }
        assertEquals("接收到一条城际订单",
            shadowOf(shadowOf(nm).allNotifications[0]).contentText.toString())
    }

    @Test
    fun homeShowsATripInServiceWithItsStateAndCitiesAndSaysWhenNoPassengerIsLeft() {
        // Dispatched before home is built, so home's first load lists the trip.
        val tripId = trips.dispatch(driverId, line, listOf(rider("王五")))
        val list = home().get().findViewById<RecyclerView>(R.id.mRecyclerView)
        waitFor { list.adapter!!.itemCount == 1 }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows the trip state and the line's departure and destination cities.
        assertEquals(listOf("派单完成", "宁波市", "舟山市"), listOf(R.id.tv_state, R.id.tv_start_addr, R.id.tv_end_addr)
            .map { row.findViewById<TextView>(it).text.toString() })

        trips.cancelPassenger(trips.passengersOf(tripId)[0]["orderId"] as String, 30)
        row.performClick()
        // With its only passenger cancelled, the row's tap shows a toast instead of opening the
        // trip.
        waitFor { ShadowToast.getTextOfLatestToast() == "无子订单信息" }
    }

    // ------------------------------------------------------------------ J2-J4: the trip screen

    @Test
    fun theTripScreenShowsThePassengerSwitchesBetweenThemAndContactsThem() {
        val tripId = trips.dispatch(driverId, line, pair)
        val trip = openTrip(tripId)
        // The first passenger is selected when the screen opens.
        val first = trip.mOrderList[0]
        assertEquals("城际", trip.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(first.ridingTime, trip.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals("张三的小区 -> 舟山客运中心", trip.findViewById<TextView>(R.id.tv_start_address).text.toString())
        assertEquals("有行李", trip.findViewById<TextView>(R.id.tv_end_address).text.toString())
        // 张三 has 2 seats and a fare of 60.0, and the Double is shown as "60.0".
        assertEquals("2位乘客-共计60.0元", trip.findViewById<TextView>(R.id.tv_remark).text.toString())
        assertEquals(first.orderId, tripFragment(trip)!!.order!!.orderId)

        // the top sheet expands after the first layout and the panel toggles it; the chips show below it
        waitFor { SheetBehavior.from(trip.findViewById(R.id.fl_top)).state == 3 && chipsShowBelowTheSheet(trip) }
        trip.findViewById<View>(R.id.tv_panel).performClick()
        assertEquals(4, SheetBehavior.from(trip.findViewById(R.id.fl_top)).state)
        waitFor { chipsShowBelowTheSheet(trip) }

        // the second passenger: no remark shows "暂无", and the trip fragment works on them
        selectPassenger(trip, 1)
        val second = trip.mOrderList[1]
        assertEquals(second.orderId, trip.mOrder!!.orderId)
        assertEquals(second.orderId, tripFragment(trip)!!.order!!.orderId)
        // 李四 has no mark, so 暂无 shows in its place.
        assertEquals("暂无", trip.findViewById<TextView>(R.id.tv_end_address).text.toString())

        // chat, call, unread count
        trip.findViewById<View>(R.id.tv_chat).performClick()
        // Chat opens with the passenger's easemobId as "id".
        val chat = shadowOf(trip).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(second.easemobId, chat.getStringExtra("id"))
        trip.findViewById<View>(R.id.tv_call_phone).performClick()
        // The dial intent may be started from either context, so both shadows are checked.
        val call = shadowOf(app).nextStartedActivity ?: shadowOf(trip).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:${second.linkphone}", call.dataString)
        // A message from that passenger's chat id raises the unread count to 1.
        EMClient.getInstance().chatManager().receive(EMMessage.createReceiveMessage(second.easemobId, EMTextMessageBody("到哪了")))
        waitFor { trip.findViewById<View>(R.id.tv_count).visibility == View.VISIBLE }
        assertEquals("1", trip.findViewById<TextView>(R.id.tv_count).text.toString())
    }

    // ------------------------------------------------------------------ J5: driving

    @Test
    fun theDriverTakesEachPassengerThroughTheStatesAndAStepOutOfOrderIsRefused() {
        val tripId = trips.dispatch(driverId, line, pair)
        // Read before any swipe, so every passenger in it is still at state 3.
        val stale = passengers(tripId, "L1")
        val trip = openTrip(tripId)
        val p1 = trip.mOrderList[0].orderId!!

        // navigation hint before setting off
        fragmentView(trip, R.id.tv_navi).performClick()
        // At state 3 navigation is refused with a hint, and the button offers to set off.
        assertEquals("请先点击出发前往预约地点,再开始导航", ShadowToast.getTextOfLatestToast())
        assertEquals("出发前往预约地点", buttonText(trip))
        swipeTo(trip, 4)
        assertEquals("到达预约地点", buttonText(trip))
        fragmentView(trip, R.id.tv_navi).performClick()
        // At state 4 navigation opens the map library's activity, named by string.
        assertEquals("cn.map.amaplib.GPSNaviActivity", shadowOf(trip).nextStartedActivity.component!!.className)
        swipeTo(trip, 5)
        assertEquals("接到该乘客", buttonText(trip))
        swipeTo(trip, 6)
        assertEquals("开始行程", buttonText(trip))
        // The server has recorded state 6 for the first passenger as well.
        assertEquals(6, trips.state(p1))

        // the trip cannot start while a passenger is not on board
        swipe(trip)
        // Starting the trip is refused while the second passenger is not yet picked up, and the
        // local state stays 6.
        waitFor { ShadowToast.getTextOfLatestToast() == "还有乘客未上车，请接到全部乘客后再开始行程" }
        assertEquals(6, tripFragment(trip)!!.order!!.state)

        selectPassenger(trip, 1)
        // The second passenger goes 4, 5 and 6; one more swipe starts the trip, which moves every
        // passenger to 7.
        swipeTo(trip, 4); swipeTo(trip, 5); swipeTo(trip, 6); swipeTo(trip, 7)
        assertTrue(trip.mOrderList.all { it.state == 7 })
        assertEquals(7, trips.state(p1))
        assertEquals("送达该乘客", buttonText(trip))
        // in service the track is bound for the passenger
        waitFor { MMKV.defaultMMKV().decodeString("aMapTrack").orEmpty().startsWith(trip.mOrder!!.orderId + ";") }

        // a screen with stale data (passenger 1 still at 3) is refused going to the pick-up
        val old = openTrip(tripId, list = stale)
        swipe(old)
        waitFor { ShadowToast.getTextOfLatestToast() == "订单状态已变更，请刷新后重试" }
        assertEquals(3, tripFragment(old)!!.order!!.state)
        assertEquals(7, trips.state(p1))
    }

    // ------------------------------------------------------------------ J6: the fare

    private fun tripInService(passengerCount: Int = 1): TheCityOrderDetailActivity {
        // Passengers are named 乘客0, 乘客1 and so on, each with a fare of 66.5.
        val tripId = trips.dispatch(driverId, line, List(passengerCount) { rider("乘客$it", fare = 66.5) })
        val trip = openTrip(tripId)
        // Each passenger is brought to 6 first, since starting the trip is refused until all are
        // on board; only then does one swipe reach 7.
        for (i in 0 until passengerCount) {
            selectPassenger(trip, i)
            swipeTo(trip, 4); swipeTo(trip, 5); swipeTo(trip, 6)
        }
        swipeTo(trip, 7)
        return trip
    }

    @Test
    fun anUnpaidPassengerIsOfferedWeChatAndAlipayAndStaysUnpaid() {
        val trip = tripInService()
        val orderId = trip.mOrder!!.orderId!!
        // The pay action is shown while the passenger has not paid.
        assertEquals(View.VISIBLE, fragmentView(trip, R.id.tv_dpay).visibility)

        // delivering an unpaid passenger opens the fare dialog instead
        swipe(trip)
        // The fare dialog sits in the trip fragment's child fragment manager under the tag
        // "ispay".
        waitFor { tripFragment(trip)!!.childFragmentManager.findFragmentByTag("ispay") != null }
        val dialog = tripFragment(trip)!!.childFragmentManager.findFragmentByTag("ispay") as ConfirmMoneyDialog
        // The dialog is prefilled with the fare as the Double prints, "66.5", and the server state
        // stays 7.
        assertEquals("66.5", dialog.view!!.findViewById<TextView>(R.id.et_money).text.toString())
        assertEquals(7, trips.state(orderId))

        // WeChat: the pay request goes out and WeChat answers cancelled
        dialog.view!!.findViewById<View>(R.id.tv_wechat).performClick()
        var wx: Intent? = null
        // The WeChat entry screen is started from the application context.
        waitFor { wx = shadowOf(app).nextStartedActivity; wx?.component?.className == WXPayEntryActivity::class.java.name }
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, wx).setup().get()
        // Built with that intent, the entry screen finishes at once.
        assertTrue(entry.isFinishing)

        // Alipay: the order string is fetched and the payment answers cancelled
        tripFragment(trip)!!.view!!.findViewById<View>(R.id.tv_dpay).performClick()
        waitFor { tripFragment(trip)!!.childFragmentManager.findFragmentByTag("ispay")?.view != null }
        (tripFragment(trip)!!.childFragmentManager.findFragmentByTag("ispay") as ConfirmMoneyDialog)
            .view!!.findViewById<View>(R.id.tv_alipay).performClick()
        // Nothing shows when the Alipay attempt is over, so this waits a fixed second of wall
        // time.
        val until = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > until }

        // After both attempts the passenger is still unpaid, both locally and on the server, and
        // still at state 7.
        assertEquals(0, tripFragment(trip)!!.order!!.payState)
        assertEquals(0, trips.payState(orderId))
        assertEquals(View.VISIBLE, fragmentView(trip, R.id.tv_dpay).visibility)
        assertEquals(7, trips.state(orderId))
    }

    @Test
    fun aPassengersOwnPaymentMarksThemPaidAndTheNextSwipeDeliversThem() {
        // Home registers the push listener that deliverPush needs.
        home()
        val trip = tripInService()
        val orderId = trip.mOrder!!.orderId!!

        trips.pay(orderId)
        deliverPush()
        // The pay push sets payState to 2, shows a toast with the passenger's name and hides the
        // pay action.
        waitFor { tripFragment(trip)!!.order!!.payState == 2 }
        assertEquals("${trip.mOrder!!.nickName}已支付！请注意查收", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, fragmentView(trip, R.id.tv_dpay).visibility)

        swipe(trip)
        // Once paid, a swipe delivers without the fare dialog; the OK fragment and state 9 follow,
        // locally and on the server.
        waitFor { okFragment(trip) != null }
        assertEquals(9, trip.mOrder!!.state)
        assertEquals(9, trips.state(orderId))
    }

    // ------------------------------------------------------------------ J8: pushes while the trip is open

    @Test
    fun cancellationsReloadTheTripKeepAValidSelectionOrCloseIt() {
        home()
        // Three passengers, so that after the last one is cancelled two are left.
        val tripId = trips.dispatch(driverId, line, pair + rider("王五"))
        val trip = openTrip(tripId)
        selectPassenger(trip, 2)
        val last = trip.mOrder!!.orderId!!

        // the selected (last) passenger is cancelled by the service: a shorter list, a valid selection (slip S5)
        trips.cancelPassenger(last, 127)
        deliverPush()
        // With the selected passenger gone, the selection falls back to the first one, and the
        // fragment follows it.
        waitFor { trip.mOrderList.size == 2 }
        assertEquals(trip.mOrderList[0].orderId, trip.mOrder!!.orderId)
        assertEquals(trip.mOrder!!.orderId, tripFragment(trip)!!.order!!.orderId)

        // a passenger cancels: reload
        trips.cancelPassenger(trip.mOrderList[1].orderId, 30)
        deliverPush()
        // The cancellation push reloads the list down to one passenger.
        waitFor { trip.mOrderList.size == 1 }
        assertEquals("有用户取消订单！正在重新加载", ShadowToast.getTextOfLatestToast())

        // the whole trip is cancelled: the screen closes
        trips.cancelTrip(tripId)
        deliverPush()
        // Cancelling the whole trip finishes the screen, with a toast.
        waitFor { trip.isFinishing }
        assertEquals("已取消订单！行程已结束", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aClosedTripScreenNoLongerHearsTheChat() {
        val list = passengers(trips.dispatch(driverId, line, pair), "L1")
        val screen = Robolectric.buildActivity(TheCityOrderDetailActivity::class.java,
            Intent(app, TheCityOrderDetailActivity::class.java).putExtra("data", list)).setup()
        // The screen is taken through pause, stop and destroy before the message arrives.
        screen.pause().stop().destroy()
        EMClient.getInstance().chatManager().receive(EMMessage.createReceiveMessage(list[0].easemobId, EMTextMessageBody("到哪了")))
        waitFor { true }
        // The count stays INVISIBLE, so the destroyed screen did not count the message.
        assertEquals(View.INVISIBLE, screen.get().findViewById<View>(R.id.tv_count).visibility)
    }
}
