/*
 * Tests the driver's home screen: after sign-in, one taken order is still in service and one is
 * cancelled by the passenger, and MainActivity must list only the first. Its row shows the
 * departure address, a tap opens OrderDetailActivity, and three tabs each start their own screen.
 */
package com.calneto.wyc.driver.home

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.express.ExpressTestBase
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.MessageCenterActivity
import com.calneto.wyc.driver.ui.OrderListActivity
import com.calneto.wyc.driver.ui.user.UserInfoActivity
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : ExpressTestBase() {

    @Test
    fun homeListsTheOrdersInServiceOpensOneAndLeadsToTheOtherScreens() {
        signIn()
        val inService = newOrder()
        orders.take(driver, inService["orderId"] as String)
        val finished = takenOrder()
        orders.cancelByPassenger(finished)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Exactly one row is expected, because the cancelled order is left out of home.
        waitFor { list.adapter!!.itemCount == 1 }
        // A RecyclerView creates view holders only after measure and layout; the fixed 1080×1920
        // bounds give row 0 room to bind.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(inService["depAddress"], row.findViewById<TextView>(R.id.tv_start_addr).text.toString())
        row.performClick()
        waitFor { shadowOf(home).nextStartedActivity?.component?.className == OrderDetailActivity::class.java.name }
        for ((tab, screen) in listOf(R.id.tv_order_list to OrderListActivity::class, R.id.tv_message to MessageCenterActivity::class,
                R.id.tv_user to UserInfoActivity::class)) {
            home.findViewById<TextView>(tab).performClick()
            // nextStartedActivity removes each intent it returns, so every tab is checked against
            // the screen that its own click started.
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
