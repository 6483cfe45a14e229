/*
 * Tests the driver's order history screen under Robolectric against the test base's server. Orders
 * are made through the server's order store and driver calls, then OrderListActivity is built and
 * each test waits for its list to fill. Helpers read the row count from the
 * SwipeRefreshRecyclerLayout adapter, find the load-more line by walking the view tree, find a
 * row's view holder by its order id in mOrders, and capture the Intent a tap starts. The tests
 * cover paging by 20, reloading when a detail screen returns, which screen each kind of order
 * opens, the finished and cancelled detail, deleting by dialog and by long press, and the
 * appointment label.
 */
package com.calneto.wyc.driver.history

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.express.ExpressTestBase
import com.calneto.wyc.driver.incity.InCityTest
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.ui.OrderListActivity
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.express_car.OrderFinishedDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.InCityApi

class OrderHistoryTest : ExpressTestBase() {

    /**
     * Runs before every test, so each test starts with the base's signed-in driver and can use
     * takenOrder and the order store at once.
     */
    @Before
    fun driverSignedIn() = signIn()

    /** An order the passenger cancelled after the driver took it; answers its id. */
    private fun cancelledOrder(): String = takenOrder().also { orders.cancelByPassenger(it) }

    /** An order driven to its delivery (state 8); answers its id. */
    private fun deliveredOrder(): String {
        // Starts from an order the signed-in driver has taken, then makes the three pre-trip calls
        // in this order, each with the order id.
        val id = takenOrder()
        for (p in listOf("toDepAddress", "arriveDepAddress", "confirmOnCar")) call("ec/driverOrder/$p", "orderId" to id)
        // Starting the ride takes the trip id from orders.tripOf, not the order id; the !! fails
        // the test if no trip exists after confirmOnCar.
        call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(id)!!)
        // Completion goes back to the order id; per the doc above, this leaves the order at state
        // 8.
        call("ec/driverOrder/completeTheTravel", "orderId" to id)
        return id
    }

    private fun history(): OrderListActivity {
        // setup() runs the activity through create, start and resume, but the list loads
        // asynchronously, so the screen is returned only after the wait below.
        val screen = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        // Either condition ends the wait: rows for a non-empty history, or load-more text for an
        // empty one, which shows an end message and no rows.
        waitFor { rows(screen) > 0 || loadMoreText(screen).isNotEmpty() }
        return screen
    }

    private fun list(screen: OrderListActivity) = screen.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)

    /**
     * The !! assumes the adapter is set once setup() has returned.
     */
    private fun rows(screen: OrderListActivity) = list(screen).adapter!!.itemCount

    /** The load-more line under the list. */
    private fun loadMoreText(screen: OrderListActivity): String {
        // Recursive walk: a TextView gives its text only while VISIBLE, a ViewGroup gives its
        // children's texts in child order, and any other view gives nothing.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString()).filter { v.visibility == View.VISIBLE }
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        // The load-more line sits under the list, so the last visible text in the layout is taken
        // as it; the result is empty when no text shows.
        return texts(list(screen)).lastOrNull().orEmpty()
    }

    private fun rowView(screen: OrderListActivity, orderId: String): View {
        // The adapter position is the index in mOrders; an unknown id gives -1, and then the wait
        // below cannot succeed.
        val row = screen.mOrders.indexOfFirst { it.id == orderId }
        // A view holder exists only once its position is laid out and bound, so the wait comes
        // before reading it.
        waitFor { list(screen).mRecyclerView.findViewHolderForAdapterPosition(row) != null }
        return list(screen).mRecyclerView.findViewHolderForAdapterPosition(row)!!.itemView
    }

    /** Taps the row of that order and answers the screen it starts. */
    private fun tap(screen: OrderListActivity, orderId: String): Intent {
        // The click may start its screen only after the order detail is fetched, hence the polling
        // below.
        rowView(screen, orderId).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each tap reads only the screen it
        // started.
        waitFor { next = shadowOf(screen).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun pagesOf20UntilTheEnd() {
        // A history built before any order exists must show no rows and the empty message.
        val empty = history()
        assertEquals(0, rows(empty))
        assertEquals("还没有服务过订单", loadMoreText(empty))

        // 21 is one more than a page of 20, so one load-more adds exactly one row.
        repeat(21) { cancelledOrder() }
        val screen = history()
        assertEquals(20, rows(screen))
        list(screen).onRefreshListener.onLoadMore()
        waitFor { rows(screen) == 21 }
        // Past the end: nothing is added, the end is told, and the next try asks for the same page.
        list(screen).onRefreshListener.onLoadMore()
        waitFor { loadMoreText(screen) == "没有更多了" }
        assertEquals(21, rows(screen))
        // The text is cleared so the next wait has to see the end message set again, not the old
        // one.
        list(screen).setLoadMoreText("")
        list(screen).onRefreshListener.onLoadMore()
        waitFor { loadMoreText(screen) == "没有更多了" }
        assertEquals(21, rows(screen))
        // Pull-down starts again at page 1.
        list(screen).onRefreshListener.onRefresh()
        // A refresh reloads only the first page, so 21 rows drop back to 20.
        waitFor { rows(screen) == 20 }
    }

    @Test
    fun comingBackFromAnOrderClearsTheEndLine() {
        // 25 orders fill page one with 20 and page two with 5, so the third load-more reaches the
        // end.
        repeat(25) { cancelledOrder() }
        val screen = history()
        list(screen).onRefreshListener.onLoadMore()
        waitFor { rows(screen) == 25 }
        list(screen).onRefreshListener.onLoadMore()
        waitFor { loadMoreText(screen) == "没有更多了" }
        // The first row's detail screen returns RESULT_CANCELED; the history still reloads from
        // page one, so 25 rows become 20 and the end line goes.
        shadowOf(screen).receiveResult(tap(screen, screen.mOrders[0].id!!), Activity.RESULT_CANCELED, null)
        waitFor { rows(screen) == 20 }
        assertNotEquals("没有更多了", loadMoreText(screen))
    }

    @Test
    fun aTapOpensTheScreenOfTheOrderStateAndComingBackReloads() {
        // One ended order and one still in service, so each tap below opens a different screen.
        val ended = cancelledOrder()
        val inService = takenOrder()
        val screen = history()
        assertEquals(2, rows(screen))

        val finished = tap(screen, ended)
        // An ended order opens OrderFinishedDetailActivity.
        assertEquals(OrderFinishedDetailActivity::class.java.name, finished.component!!.className)
        // The fetched detail is passed on (its reason is not in the list row's copy).
        assertEquals("乘客取消", (finished.getSerializableExtra("data") as Order).reason)

        // An order in service (state 3) opens OrderDetailActivity, and its Order is passed as
        // "data".
        val detail = tap(screen, inService)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(3, (detail.getSerializableExtra("data") as Order).state)

        // This order is added while the detail screen is out, so the reload on return must show 3
        // rows even though the result is RESULT_CANCELED.
        cancelledOrder()
        shadowOf(screen).receiveResult(detail, Activity.RESULT_CANCELED, null)
        waitFor { rows(screen) == 3 }
    }

    @Test
    fun anInCityRowOpensItsPassengersOrTellsThereAreNone() {
        // The in-city store's dispatch answers a trip id. `full` carries the two passengers of
        // InCityTest.pair, and `emptied` carries one.
        val trips = InCityApi.trips(server)
        val full = trips.dispatch(driver.id.toString(), InCityTest.line, InCityTest.pair)
        val emptied = trips.dispatch(driver.id.toString(), InCityTest.line, listOf(InCityTest.rider("王五")))
        val screen = history()
        // An in-city row opens TheCityOrderDetailActivity with the trip's passengers as an
        // ArrayList of Order.
        val trip = tap(screen, full)
        assertEquals(TheCityOrderDetailActivity::class.java.name, trip.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val passengers = trip.getSerializableExtra("data") as ArrayList<Order>
        assertEquals(2, passengers.size)
        // Each passenger carries the trip id as fid and the line's serviceLineId, "L1".
        assertTrue(passengers.all { it.fid == full && it.thisLineId == "L1" })

        trips.cancelTrip(emptied)
        // A direct click rather than tap(), because tap() waits for a started screen and none is
        // started here.
        rowView(screen, emptied).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "无子订单信息" }
        // With no passenger left, the toast is all that happens and no activity starts.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aFinishedOrderShowsItsFeesAndACancelledOneWhoCancelledAndWhy() {
        val delivered = deliveredOrder()
        // The finished screen is opened directly with only the "id" extra, so it fetches the
        // delivered order on its own.
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderFinishedDetailActivity::class.java).putExtra("id", delivered)
        val screen = Robolectric.buildActivity(OrderFinishedDetailActivity::class.java, intent).setup().get()
        // rl_finish becomes visible once the fetched order has loaded, so the fee checks come
        // after it.
        waitFor { screen.findViewById<View>(R.id.rl_finish).visibility == View.VISIBLE }
        assertEquals("10.00元", screen.findViewById<TextView>(R.id.tv_start_fee).text.toString())
        // A delivered order shows no cancellation block.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rl_canceled).visibility)

        val cancelled = cancelledOrder()
        val history = history()
        // It is built from the intent the history tap started, so it gets the fetched Order in
        // "data" and no separate fetch has to be waited for.
        val opened = Robolectric.buildActivity(OrderFinishedDetailActivity::class.java, tap(history, cancelled)).setup().get()
        assertEquals(View.VISIBLE, opened.findViewById<View>(R.id.rl_canceled).visibility)
        // A passenger cancellation shows who cancelled and the reason; with no detail it shows 无
        // and a cost of ¥0.00.
        assertEquals("用户取消", opened.findViewById<TextView>(R.id.tv_cancel_by).text.toString())
        assertEquals("乘客取消", opened.findViewById<TextView>(R.id.tv_reason).text.toString())
        assertEquals("无", opened.findViewById<TextView>(R.id.tv_detail).text.toString())
        assertEquals("¥0.00", opened.findViewById<TextView>(R.id.tv_cost).text.toString())
    }

    /** Confirms the delete dialog that the screen has just opened. */
    private fun confirmDelete(screen: android.support.v4.app.FragmentActivity) {
        // The dialog is found by the tag "del"; its view exists only after the fragment
        // transaction has run, so the wait comes before tapping tv_right.
        waitFor { screen.supportFragmentManager.findFragmentByTag("del")?.view != null }
        (screen.supportFragmentManager.findFragmentByTag("del") as ConfirmDialog).view!!.findViewById<View>(R.id.tv_right).performClick()
    }

    @Test
    fun deletingFromTheFinishedScreenReturnsToTheRefreshedHistory() {
        // Two ended orders, so the refreshed history must keep exactly the other one.
        val kept = cancelledOrder()
        val gone = cancelledOrder()
        val history = history()
        val request = tap(history, gone)
        val screen = Robolectric.buildActivity(OrderFinishedDetailActivity::class.java, request).setup().get()
        // For an ended order, the right-hand title action reads 删除.
        assertEquals("删除", screen.tv_right.text.toString())
        screen.tv_right.performClick()
        confirmDelete(screen)
        // After the delete is confirmed, the screen finishes itself with RESULT_OK, checked next.
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Handing that RESULT_OK back to the history, as the framework would, makes it reload
        // without the deleted order.
        shadowOf(history).receiveResult(request, Activity.RESULT_OK, null)
        waitFor { rows(history) == 1 }
        assertEquals(kept, history.mOrders[0].id)
    }

    @Test
    fun aLongPressOnARowDeletesAnEndedOrderOnly() {
        val ended = cancelledOrder()
        val inService = takenOrder()
        val screen = history()
        // Long-clicks the order's row and then confirms the delete dialog it opens.
        fun longPress(id: String) {
            rowView(screen, id).performLongClick()
            confirmDelete(screen)
        }
        longPress(inService)
        // An order in service is refused with a toast, and its row stays.
        waitFor { ShadowToast.getTextOfLatestToast() == "订单进行中，无法删除" }
        assertEquals(2, rows(screen))

        // An ended order is deleted: its row goes, a success toast shows and it leaves mOrders.
        longPress(ended)
        waitFor { rows(screen) == 1 }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.mOrders.any { it.id == ended })
        // After the delete, the server's order lookup for that id answers code 1.
        assertEquals(1, call("ec/driver/getOrderInfo", "orderId" to ended).get("code").asInt)
    }

    @Test
    fun anExpressAppointmentRowSaysSo() {
        // Created with isAppointmentOrder "1" and then taken by this driver, so the history lists
        // it beside an ordinary taken order.
        val booked = orders.create(driver.id.toString(), mapOf("isAppointmentOrder" to "1"))["orderId"] as String
        orders.take(driver, booked)
        val now = takenOrder()
        val screen = history()
        // history() waits only for a first row, so both rows are waited for here.
        waitFor { rows(screen) == 2 }
        // The type label adds 预约 only for the appointment order.
        assertEquals("快车预约", rowView(screen, booked).findViewById<TextView>(R.id.tv_type).text.toString())
        assertEquals("快车", rowView(screen, now).findViewById<TextView>(R.id.tv_type).text.toString())
    }
}
