/*
 * Checks the driver's chat with a rider on ChatActivity. The tests cover listing and sending text,
 * the read-only mode, sending a location picked on ChatMapActivity and opening it in
 * ViewChatMapActivity, sending images returned by the picker, and the chat sign-in done by
 * MainActivity and the sign-out done by LoginOverdueDialog. Every test first signs in a fresh
 * driver through ExpressTestBase and logs that driver in to chat. Screens are found by walking the
 * view tree, and results are checked on the rider's conversation in EMClient.
 */
package com.calneto.wyc.driver.history

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cn.velviren.netty.NettyClient
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiSearch
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.express.ExpressTestBase
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.ViewChatMapActivity
import com.calneto.wyc.driver.ui.express_car.ChatMapActivity
import com.calneto.wyc.driver.ui.user.dialogs.LoginOverdueDialog
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import com.tencent.mmkv.MMKV
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class ChatTest : ExpressTestBase() {

    /**
     * nanoTime makes the rider id differ in each test instance, so conversations from earlier
     * tests are never picked up.
     */
    private val rider = "rider_" + System.nanoTime()

    @Before
    fun driverSignedIn() {
        // signIn() runs first because the chat login needs the driver's account from it.
        signIn()
        EMClient.getInstance().login(driver.easemobId, driver.easemobPwd, null)
    }

    /** The link home starts, and the fix and place fed here, end with the test. */
    @After
    fun cleanUp() {
        NettyClient.getInstance().stopService()
        AMapLocationClient.reset()
        PoiSearch.clearPlaces()
    }

    /**
     * type 0 opens a chat that can be written in, type 1 opens it read-only, as the first test
     * shows.
     */
    private fun chat(type: Int): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("id", rider).putExtra("type", type)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    /**
     * Walks the tree depth first, starting with the decor view itself, so first() returns the
     * earliest match in tree order.
     */
    private fun <T : View> ChatActivity.all(type: Class<T>): List<T> {
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(window.decorView).filterIsInstance(type)
    }

    /**
     * first throws NoSuchElementException if no button has this exact text.
     */
    private fun ChatActivity.button(text: String) = all(Button::class.java).first { it.text == text }

    private fun conversation() = EMClient.getInstance().chatManager().getConversation(rider, EMConversation.EMConversationType.Chat)

    @Test
    fun messagesAreListedAndSentAndReadOnlyHidesTheInput() {
        // The rider's message arrives before the screen opens, so the list must load it from the
        // conversation.
        EMClient.getInstance().chatManager().receive(EMMessage.createReceiveMessage(rider, EMTextMessageBody("师傅到哪了")))
        val screen = chat(0)
        val list = screen.all(ListView::class.java).first()
        assertEquals(1, list.adapter.count)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rl_chat_not).visibility)
        screen.all(EditText::class.java).first().setText("马上到")
        screen.button("发送").performClick()
        assertEquals("马上到", (conversation().lastMessage.body as EMTextMessageBody).message)
        assertEquals(2, list.adapter.count)
        // After the screen has been open, the conversation counts no unread messages.
        assertEquals(0, conversation().unreadMsgCount)

        val readOnly = chat(1)
        assertEquals(View.VISIBLE, readOnly.findViewById<View>(R.id.rl_chat_not).visibility)
        // In read-only mode the send button is not shown, either because it is hidden itself or
        // because its parent is.
        assertFalse(readOnly.button("发送").isShown)
    }

    @Test
    fun aLocationIsSentFromThePinsPlaceAndOpensOnTap() {
        // The place and the fix are deliberately a little apart (30.2720 vs 30.2718), so it is
        // clear which one each step uses.
        PoiSearch.addPlace(PoiItem("武林广场", LatLonPoint(30.2720, 120.1630)))
        AMapLocationClient.feed(30.2718, 120.1628)
        val screen = chat(0)
        screen.button("位置").performClick()
        // The location button opens ChatMapActivity for a result rather than as a plain start.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ChatMapActivity::class.java.name, request.intent.component!!.className)

        val map = Robolectric.buildActivity(ChatMapActivity::class.java, request.intent).setup().get()
        assertEquals("发送", map.tv_right.text.toString())
        // The address is filled in asynchronously as the nearest place's name followed by "附近".
        waitFor { map.findViewById<TextView>(R.id.tv_address).text.toString() == "武林广场附近" }
        map.tv_right.performClick()
        assertTrue(map.isFinishing)
        val result = shadowOf(map).resultIntent
        // The latitude returned is that of the fed fix, not the place's.
        assertEquals(30.2718, result.getDoubleExtra("latitude", 0.0), 1e-9)

        // Delivering the map's result to the chat screen sends it as a location message with that
        // address.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result)
        val sent = conversation().lastMessage
        assertEquals(EMMessage.Type.LOCATION, sent.type)
        assertEquals("武林广场附近", (sent.body as EMLocationMessageBody).address)

        val list = screen.all(ListView::class.java).first()
        // Position 0 is the location message, since it is the only message in this fresh
        // conversation.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(ViewChatMapActivity::class.java.name, view.component!!.className)
        assertEquals(LatLng(30.2718, 120.1628), view.getParcelableExtra<LatLng>("latLng"))
        val viewer = Robolectric.buildActivity(ViewChatMapActivity::class.java, view).setup().get()
        assertEquals("武林广场附近", viewer.findViewById<TextView>(R.id.tv_address).text.toString())
        // The viewer shows the address but keeps tv_location hidden.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.tv_location).visibility)
    }

    @Test
    fun picturesFromThePickerAreSent() {
        val screen = chat(0)
        screen.button("图片").performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MultiImageSelectorActivity::class.java.name, request.intent.component!!.className)
        val a = File.createTempFile("pic_a", ".jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        val b = File.createTempFile("pic_b", ".jpg").apply { writeBytes(byteArrayOf(3)) }
        // Both paths come back under "select_result". Each one becomes its own image message, in
        // the order given.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("select_result", arrayListOf(a.path, b.path)))
        assertEquals(listOf(EMMessage.Type.IMAGE, EMMessage.Type.IMAGE), conversation().allMessages.map { it.type })
    }

    @Test
    fun homeSignsInToChatWithTheStoredAccountAndLogoutSignsOut() {
        // Logging out first means any connection checked later was made by MainActivity.
        EMClient.getInstance().logout(true)
        MMKV.defaultMMKV().encode("easeMobAccount", driver.easemobId)
        MMKV.defaultMMKV().encode("easeMobPWD", driver.easemobPwd)
        // A current login time is stored next to the chat account, the same key face login writes
        // when it succeeds.
        MMKV.defaultMMKV().encode("login_Date", System.currentTimeMillis())
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(EMClient.getInstance().isConnected)
        assertEquals(driver.easemobId, EMClient.getInstance().currentUser)

        LoginOverdueDialog().show(home.supportFragmentManager, "lo")
        waitFor { home.supportFragmentManager.findFragmentByTag("lo")?.view != null }
        // tv_right on the overdue-login dialog signs out of chat as well.
        home.supportFragmentManager.findFragmentByTag("lo")!!.view!!.findViewById<View>(R.id.tv_right).performClick()
        assertFalse(EMClient.getInstance().isConnected)
    }
}
