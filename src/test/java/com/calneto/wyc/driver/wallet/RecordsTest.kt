/*
 * Runs the wallet record screens against the stub server and checks their rows, totals, paging and
 * date filter. Data is seeded through the control-side wallet calls or a finished express order,
 * and then the screen is built with Robolectric. The Activity extensions read the shared refresh
 * layout: the adapter count, the footer text and a view's text in a bound row. Paging is driven by
 * calling the layout's refresh listener directly. Each load finishes on its own time, so every
 * step waits on a count or a footer text before asserting.
 */
package com.calneto.wyc.driver.wallet

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.DeductMoneyDetailActivity
import com.calneto.wyc.driver.ui.user.IncomeDetailActivity
import com.calneto.wyc.driver.ui.user.SettlementRecordsActivity
import com.calneto.wyc.driver.ui.user.WithdrawRecordsActivity
import com.contrarywind.view.WheelView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.ExpressApi
import java.time.LocalDate

/** Job 6: income, deduction and withdrawal records, paged, with the date filter. */
class RecordsTest : WalletTestBase() {

    /**
     * Every helper below reaches the list through this lookup, so all the screens tested here must
     * use the id mSwipeRefreshLayout.
     */
    private val android.app.Activity.list: SwipeRefreshRecyclerLayout
        get() = findViewById(R.id.mSwipeRefreshLayout)

    /**
     * The count includes the header row on screens that have one. The `!!` fails the test if the
     * screen has not yet set an adapter.
     */
    private fun android.app.Activity.count() = list.mRecyclerView.adapter!!.itemCount

    /**
     * This is the second child of the recycler's parent layout, which is read as the footer. The
     * tests wait on its texts "没有更多了" and "暂无记录", or on an empty string.
     */
    private fun android.app.Activity.loadMoreText() =
        ((list.mRecyclerView.parent as LinearLayout).getChildAt(1) as TextView).text.toString()

    /** Text of a view in the row at an adapter position (0 is the header where there is one). */
    private fun android.app.Activity.rowText(position: Int, id: Int): String {
        // A holder exists only for laid-out positions, so the row is scrolled into view first.
        val rv: RecyclerView = list.mRecyclerView
        rv.scrollToPosition(position)
        // Layout after the scroll is not immediate, so this polls until the holder for that
        // position is bound.
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form. This is the same text the tests append a
     * time to, and the same text matched against the date wheel and the filtered header.
     */
    private fun day(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).toString()

    /** A finished express order through the order endpoints: its fare is credited to the driver. */
    private fun finishedExpressOrder(money: String): String {
        // The order is created with the given fare and taken by the driver before the driver-side
        // steps are called.
        val orders = ExpressApi.of(server)
        val id = orders.create(driverId, mapOf("money" to money))["orderId"] as String
        orders.take(driver, id)
        // Each step must answer code 0, so a failure names the step that broke.
        for (step in listOf("toDepAddress", "arriveDepAddress", "confirmOnCar")) {
            assertEquals(0, call("ec/driverOrder/$step", "orderId" to id).get("code").asInt)
        }
        // Starting the trip takes the trip id from tripOf rather than the order id. The steps
        // before and after it use the order id.
        assertEquals(0, call("ec/driverOrder/beganToTravel", "orderId" to orders.tripOf(id)).get("code").asInt)
        assertEquals(0, call("ec/driverOrder/completeTheTravel", "orderId" to id).get("code").asInt)
        return id
    }

    @Test
    fun incomeIsPagedAndFilteredByDate() {
        signIn()
        // 25 days of income, 10.00 each, 11 to 35 days ago, and one express order finished today.
        for (i in 1..25) wallets.income(driverId, 10.0, "奖励", day(10L + i) + " 09:00:00", null)
        finishedExpressOrder("36.50")
        val a = Robolectric.buildActivity(IncomeDetailActivity::class.java).setup().get()
        // There are 26 records, the 25 rewards plus the order. The first page holds 20 of them,
        // and the header makes 21.
        waitFor { a.count() == 21 }
        assertEquals("历史累计收入", a.rowText(0, R.id.tv_name))
        // The total is 25 × 10.00 + 36.50 = 286.50.
        assertEquals("¥286.50", a.rowText(0, R.id.tv_content))
        // Row 1 is today's order, so the newest records come first.
        assertEquals("快车订单", a.rowText(1, R.id.tv_type))
        assertEquals("¥36.50", a.rowText(1, R.id.tv_money))
        // A load-more that fails is asked for again by the next one.
        offline { a.list.onRefreshListener.onLoadMore() }
        // The offline attempt left the count at 21. This retry fetches page 2 with the last 6
        // records, which makes 27.
        a.list.onRefreshListener.onLoadMore()
        waitFor { a.count() == 27 }
        // A third page has nothing to add, so the footer changes and the count stays at 27.
        a.list.onRefreshListener.onLoadMore()
        waitFor { a.loadMoreText() == "没有更多了" }
        assertEquals(27, a.count())
        // A refresh drops back to the first page alone.
        a.list.onRefreshListener.onRefresh()
        waitFor { a.count() == 21 }

        // From 20 days ago, no end: 10 of the old days plus today's order.
        a.findViewById<TextView>(R.id.tv_right).performClick()
        // The dialog is added by a fragment transaction, which has to run on the main looper
        // before the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = a.dialog("sttd")!!.view!!
        val wheel = dialog.findViewById<WheelView>(R.id.wheelView1)
        // `first` throws if no wheel item reads as that date, so the wheel items must be ISO date
        // strings.
        wheel.currentItem = (0 until wheel.adapter.itemsCount).first { wheel.adapter.getItem(it) == day(20) }
        dialog.findViewById<TextView>(R.id.tv_time2).performClick()
        dialog.findViewById<TextView>(R.id.tv_sure).performClick()
        // Rewards from 11 to 20 days ago give 10 rows. The order adds 1 and the header adds 1,
        // which makes 12.
        waitFor { a.count() == 12 }
        // After this filtered load the footer is blank, not the "没有更多了" reached by paging.
        assertEquals("", a.loadMoreText())
        assertEquals("从${day(20)}至今累计收入", a.rowText(0, R.id.tv_name))
        // The total is 10 × 10.00 + 36.50 = 136.50.
        assertEquals("¥136.50", a.rowText(0, R.id.tv_content))
    }

    @Test
    fun deductionsAndWithdrawalsAreListed() {
        signIn()
        bindCard()
        // This old income covers the withdrawal of 150 made further down.
        wallets.income(driverId, 400.0, "快车订单", day(30) + " 08:00:00", null)
        wallets.penalty(driverId, 5.0, "取消订单扣款", day(3) + " 12:00:00")
        wallets.penalty(driverId, 15.0, "迟到扣款", day(2) + " 12:00:00")
        val deduct = Robolectric.buildActivity(DeductMoneyDetailActivity::class.java).setup().get()
        // The deduction list has no header, so two penalties give exactly 2 rows.
        waitFor { deduct.count() == 2 }
        // The penalty from 2 days ago comes before the one from 3 days ago. Deductions show "-￥"
        // with the full-width sign, unlike the "¥" of income.
        assertEquals("迟到扣款", deduct.rowText(0, R.id.tv_type))
        assertEquals("-￥15.00", deduct.rowText(0, R.id.tv_money))
        deduct.list.onRefreshListener.onLoadMore()
        // With only 2 records a load-more finds nothing, and the footer says so.
        waitFor { deduct.loadMoreText() == "没有更多了" }

        val empty = Robolectric.buildActivity(WithdrawRecordsActivity::class.java).setup().get()
        waitFor { empty.loadMoreText() == "暂无记录" }
        // With no withdrawals the only item is the header row.
        assertEquals(1, empty.count())

        // The parameter name "moeny" stays as it stands. The password is the MD5 of the one
        // bindCard set by default.
        assertEquals(0, call("driver/wallet/balanceWithdraw", "moeny" to "150", "payPwd" to "123456".md5(), "driverId" to driverId).get("code").asInt)
        val records = Robolectric.buildActivity(WithdrawRecordsActivity::class.java).setup().get()
        // The count is the header plus the one pending withdrawal.
        waitFor { records.count() == 2 }
        assertEquals("历史累计提现", records.rowText(0, R.id.tv_name))
        assertEquals("¥150.00", records.rowText(0, R.id.tv_content))
        assertEquals("待审核", records.rowText(1, R.id.tv_type))
        assertEquals("¥150.00", records.rowText(1, R.id.tv_price))

        val settlements = Robolectric.buildActivity(SettlementRecordsActivity::class.java).setup().get()
        // The settlement list also shows the header plus the one withdrawal, and its total matches
        // the withdrawn 150.
        waitFor { settlements.count() == 2 }
        assertEquals("历史累计结算", settlements.rowText(0, R.id.tv_name))
        assertEquals("¥150.00", settlements.rowText(0, R.id.tv_content))
    }

    @Test
    fun aFailedLoadMoreOfDeductionsOrWithdrawalsIsAskedAgain() {
        signIn()
        bindCard()
        // The 21 withdrawals of 100 plus the 21 penalties of 1 come to 2121, which fits within the
        // 2200.
        oldIncome(2200.0)
        for (i in 1..21) {
            wallets.penalty(driverId, 1.0, "迟到扣款", day(i.toLong()) + " 12:00:00")
            // The answer is not checked here, but each withdrawal adds one record.
            call("driver/wallet/balanceWithdraw", "moeny" to "100", "payPwd" to "123456".md5(), "driverId" to driverId)
        }
        // 20 rows a page; the withdrawal list has a header row above them.
        for ((a, rows) in listOf(Robolectric.buildActivity(DeductMoneyDetailActivity::class.java).setup().get() to 20,
                Robolectric.buildActivity(WithdrawRecordsActivity::class.java).setup().get() to 21)) {
            // The first page holds 20 records for both screens, and the withdrawal screen's header
            // makes 21 there.
            waitFor { a.count() == rows }
            offline { a.list.onRefreshListener.onLoadMore() }
            // The failed offline load-more must be requested again. The 21st record then arrives
            // alone and raises the count by one.
            a.list.onRefreshListener.onLoadMore()
            waitFor { a.count() == rows + 1 }
        }
    }
}
