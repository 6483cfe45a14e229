/*
 * Checks the evaluation list against evaluations seeded on the stub server: 23 scored 4, one
 * scored 3 with a detail, and one added over HTTP with score 5, three tags and a text. It reads
 * the header average, one row's text, rating and tags, then paging: 20 per page, a failed
 * load-more, a short page, an empty page and a refresh back to page one. The second test checks
 * the add call's refusals and the header of a driver with no evaluations.
 */
package com.calneto.wyc.driver.profile

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.MyEvaluateActivity
import com.google.android.flexbox.FlexboxLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.ProfileApi

/** Job 3: the driver's evaluations, given by passengers through the control call. */
class EvaluationsTest : ProfileTestBase() {

    @Test
    fun evaluationsShowTheAverageTheTagsAndPageOn() {
        signIn()
        val id = driver.id.toString()
        val p = ProfileApi.of(server)
        repeat(23) { p.evaluate(id, "4", "", "") }
        p.evaluate(id, "3", "", "车内有异味")
        // The newest one comes first; through HTTP as the passenger side would.
        val added = call("control/evaluation/add", "driverId" to id, "score" to "5", "tags" to "准时到达|车内整洁|服务热情",
                "content" to "很好")
        assertEquals(0, added.get("code").asInt)

        val screen = open(MyEvaluateActivity::class.java)
        // The list wrapper is read for its texts and its inner RecyclerView.
        val list = screen.findViewById<cn.kt.baselib.view.SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        // The first page holds 20 of the 25 evaluations.
        waitFor { screen.mEvaluates.size == 20 }
        // The average is (23×4 + 3 + 5) / 25 = 100 / 25 = 4, shown with two decimals.
        assertEquals("4.00分", screen.headerView.findViewById<TextView>(R.id.tv_score).text.toString())

        waitFor { list.mRecyclerView.findViewHolderForAdapterPosition(1) != null }
        // Adapter position 1 holds the newest evaluation, mEvaluates[0], so position 0 belongs to
        // the header.
        val row = list.mRecyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("很好", row.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(5f, row.findViewById<RatingBar>(R.id.rb_score).rating)
        val tags = row.findViewById<RecyclerView>(R.id.mRecyclerView)
        assertTrue(tags.layoutManager is FlexboxLayoutManager)
        // The tags string "准时到达|车内整洁|服务热情" is split on "|" into three items.
        assertEquals(3, tags.adapter!!.itemCount)
        assertEquals(View.VISIBLE, tags.visibility)
        // Second newest is the score-3 evaluation, whose tag text is stored as its detail.
        assertEquals("车内有异味", screen.mEvaluates[1].detail)

        // A load-more that fails is asked for again by the next one.
        offline { screen.onLoadMore() }
        // The failed call left the page unchanged, so this one fetches evaluations 21 to 25.
        screen.onLoadMore()
        waitFor { screen.mEvaluates.size == 25 }
        // An empty page says so and is asked for again next time.
        screen.onLoadMore()
        waitFor { list.texts().contains("没有更多了") }
        // The page stays at 2 after the empty third page, so the next load-more asks for page 3
        // again.
        assertEquals(2, screen.page)
        assertEquals(25, screen.mEvaluates.size)

        screen.onRefresh()
        waitFor { screen.mEvaluates.size == 20 }
        // Refresh resets the page to 1 and replaces the list with the first 20.
        assertEquals(1, screen.page)
    }

    @Test
    fun evaluationRules() {
        signIn()
        val id = driver.id.toString()
        // Scores outside 1 to 5 are refused, here 6.
        assertEquals("评分应为1-5分", call("control/evaluation/add", "driverId" to id, "score" to "6").get("msg").asString)
        // An unknown driver id is refused.
        assertEquals("司机不存在", call("control/evaluation/add", "driverId" to "999999", "score" to "5").get("msg").asString)
        // A driver with none: average 0 and "还没有评价".
        val screen = open(MyEvaluateActivity::class.java)
        val list = screen.findViewById<cn.kt.baselib.view.SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        waitFor { list.texts().contains("还没有评价") }
        assertEquals("0.00分", screen.headerView.findViewById<TextView>(R.id.tv_score).text.toString())
    }
}
