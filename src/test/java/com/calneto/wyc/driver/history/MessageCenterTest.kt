/*
 * Checks the message centre: a notice tab backed by the stub server's MessageApi and a chat tab
 * backed by EMClient conversations. The tests read rows through the RecyclerFragment pages and
 * follow taps to WebViewActivity or ChatActivity. They also check that the tabs and the pager
 * track each other and that the clear button, after confirmation, empties whichever list is shown.
 * Every test starts with a freshly signed-in driver.
 */
package com.calneto.wyc.driver.history

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.fragment.RecyclerFragment
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.express.ExpressTestBase
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.MessageCenterActivity
import com.calneto.wyc.driver.ui.user.adapter.ConversationAdapter
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.fragments.ConversationListFragment
import com.calneto.wyc.driver.ui.user.fragments.NoticeMessageFragment
import com.calneto.wyc.driver.views.TabStrip
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.MessageApi
import java.net.URL

class MessageCenterTest : ExpressTestBase() {

    private val messages get() = MessageApi.of(server)

    @Before
    fun driverSignedIn() = signIn()

    private fun centre(): MessageCenterActivity = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()

    /**
     * Returns the first attached fragment of type F and throws if that page has not been added.
     */
    private inline fun <reified F : RecyclerFragment> MessageCenterActivity.page(): F =
        supportFragmentManager.fragments.filterIsInstance<F>().first()

    /**
     * Counts the adapter's items, not the rows that have been laid out.
     */
    private fun RecyclerFragment.rows() = mSwipeRefreshLayout.adapter!!.itemCount

    /**
     * A holder exists only once the RecyclerView has laid out that position, so it waits for one
     * first.
     */
    private fun RecyclerFragment.row(position: Int): View {
        waitFor { mSwipeRefreshLayout.mRecyclerView.findViewHolderForAdapterPosition(position) != null }
        return mSwipeRefreshLayout.mRecyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Taps clear, waits for the dialog tagged "clear" to have a view, then confirms through its
     * tv_right.
     */
    private fun MessageCenterActivity.confirmClear() {
        findViewById<View>(R.id.tv_clear).performClick()
        waitFor { supportFragmentManager.findFragmentByTag("clear")?.view != null }
        (supportFragmentManager.findFragmentByTag("clear") as ConfirmDialog).view!!.findViewById<View>(R.id.tv_right).performClick()
    }

    @Test
    fun aTappedNoticeIsMarkedReadAndOpensItsPage() {
        val me = driver.id.toString()
        // The boolean sets the notice type: true lists as "系统消息" and false as "平台公告", as the row
        // assertions below show.
        messages.send(me, "系统维护", "今晚停机", true, "")
        val notice = messages.send(me, "春节安排", "春节期间照常运营", false, "")
        val screen = centre()
        val notices = screen.page<NoticeMessageFragment>()
        waitFor { notices.rows() == 2 }
        // Newest first; an unread item shows its red dot.
        val row = notices.row(0)
        assertEquals("平台公告", row.findViewById<TextView>(R.id.tv_msg_type).text.toString())
        assertEquals("春节安排", row.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_msg_state).visibility)
        assertEquals("系统消息", notices.row(1).findViewById<TextView>(R.id.tv_msg_type).text.toString())

        row.performClick()
        var page: android.content.Intent? = null
        // page is a var so the polling lambda can keep the intent it took from the queue.
        waitFor { page = shadowOf(screen).nextStartedActivity; page != null }
        assertEquals(WebViewActivity::class.java.name, page!!.component!!.className)
        // The page address is Api.NOTICE_URL followed by the notice's id.
        assertEquals(Api.NOTICE_URL + notice["id"], page!!.getStringExtra("url"))
        assertEquals("公告详情", page!!.getStringExtra("title"))
        assertTrue(messages.isRead(me, notice["id"] as String))
        // Only the tapped row loses its red dot. The other notice stays unread.
        waitFor { notices.row(0).findViewById<View>(R.id.tv_msg_state).visibility == View.GONE }
        assertEquals(View.VISIBLE, notices.row(1).findViewById<View>(R.id.tv_msg_state).visibility)
        // The page at that address shows the notice.
        assertTrue(URL(page!!.getStringExtra("url")).readText().contains("春节期间照常运营"))

        notices.row(1).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals("系统消息", shadowOf(screen).nextStartedActivity.getStringExtra("title"))
    }

    @Test
    fun theTabsFollowThePagesAndClearEmptiesTheNotices() {
        messages.send(driver.id.toString(), "公告一", "内容", false, "")
        val screen = centre()
        val tabs = screen.findViewById<TabStrip>(R.id.mTabLayout)
        val pager = screen.findViewById<ViewPager>(R.id.mViewPager)
        assertEquals(listOf("公告", "聊天"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        // A tab tap moves the pager, and setting the pager moves the tab selection back, so the
        // two stay in step both ways.
        tabs.getChildAt(1).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(1, tabs.selectedPosition)
        pager.currentItem = 0
        assertEquals(0, tabs.selectedPosition)
        assertTrue(tabs.getChildAt(0).isSelected)

        val notices = screen.page<NoticeMessageFragment>()
        waitFor { notices.rows() == 1 }
        screen.confirmClear()
        waitFor { ShadowToast.getTextOfLatestToast() == "清除成功" }
        assertEquals(0, notices.rows())
        // The clear also reached the server, not just the list on screen.
        assertEquals(0, messages.count(driver.id.toString()))
    }

    @Test
    fun conversationsAreListedNewestFirstAndATapOpensTheChatOpenOrReadOnly() {
        EMClient.getInstance().login(driver.easemobId, driver.easemobPwd, null)
        val orderId = takenOrder()
        // The rider's chat id comes from the taken order's details, which ties that conversation
        // to a current order.
        val rider = call("ec/driver/getOrderInfo", "orderId" to orderId).getAsJsonObject("data").get("easemobId").asString
        val chat = EMClient.getInstance().chatManager()
        chat.receive(EMMessage.createReceiveMessage("past_rider", EMTextMessageBody("谢谢师傅")))
        // The short sleeps give the messages different times, so the list order newest first is
        // well defined.
        Thread.sleep(5)
        chat.receive(EMMessage.createReceiveMessage(rider, EMTextMessageBody("我在路口")))
        Thread.sleep(5)
        chat.receive(EMMessage.createReceiveMessage(rider, EMTextMessageBody("穿红衣服")))

        val screen = centre()
        screen.findViewById<TabStrip>(R.id.mTabLayout).getChildAt(1).performClick()
        val list = screen.page<ConversationListFragment>()
        waitFor { list.rows() == 2 }
        val first = list.row(0)
        assertEquals(rider, first.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("穿红衣服", first.findViewById<TextView>(R.id.tv_content).text.toString())
        // Unread counts are per conversation: 2 for the current rider and 1 for past_rider.
        assertEquals("2", first.findViewById<TextView>(R.id.tv_unRead).text.toString())
        assertEquals("1", list.row(1).findViewById<TextView>(R.id.tv_unRead).text.toString())
        // A row bound again to a conversation without messages keeps no last message or time.
        val adapter = list.mSwipeRefreshLayout.adapter as ConversationAdapter
        val shown = adapter.mData[0]
        // A conversation with no messages replaces row 0 just long enough to rebind it. The data
        // is then restored and the conversation deleted, so it does not count in the clear below.
        adapter.mData[0] = chat.getConversation("new_rider", EMConversation.EMConversationType.Chat, true)
        adapter.bindViewHolder(list.mSwipeRefreshLayout.mRecyclerView.getChildViewHolder(first) as ViewHolder, 0)
        assertEquals(listOf("", ""), listOf(R.id.tv_content, R.id.tv_time).map { first.findViewById<TextView>(it).text.toString() })
        adapter.mData[0] = shown
        chat.deleteConversation("new_rider", true)

        first.performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        var open = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(rider, open.getStringExtra("id"))
        // The rider of the current order opens with type 0 (can write), and past_rider opens with
        // type 1 (read-only).
        assertEquals(0, open.getIntExtra("type", -1))
        list.row(1).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        open = shadowOf(screen).nextStartedActivity
        assertEquals("past_rider", open.getStringExtra("id"))
        assertEquals(1, open.getIntExtra("type", -1))

        // With the chat tab shown, clear deletes every conversation rather than the notices.
        screen.confirmClear()
        waitFor { list.rows() == 0 }
        assertTrue(chat.allConversations.isEmpty())
    }
}
