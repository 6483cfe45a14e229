/*
 * Covers LoginOverdueDialog, the re-login dialog, with the test server. One test has the server
 * refuse a stale token on two overlapping requests and checks that a single dialog shows the
 * server's text. Its button then clears the stored login and reopens LoginActivity. The other test
 * opens the dialog directly after a real login with the push socket and chat connected. It checks
 * that the button wipes the session and wallet keys, stops CoreService and chat, and returns to
 * login. Both rely on the static MApplication.showShouldLogin, which the setup clears.
 */
package com.calneto.wyc.driver.signin

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import cn.velviren.netty.CoreService
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.dialogs.LoginOverdueDialog
import cn.velviren.netty.NettyClient
import com.hyphenate.chat.EMClient
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 4 (forced re-login) and 5 (log out): LoginOverdueDialog and the path its button takes. */
class ReLoginTest : AppTest() {

    private val mmkv get() = MMKV.defaultMMKV()

    /**
     * showShouldLogin is static, so a value left by another test would carry over; it is true
     * while the dialog is up, as the first test asserts. The privacy flag keeps LoginActivity from
     * showing its first-run dialog.
     */
    @Before
    fun noDialogYet() {
        MApplication.showShouldLogin = false
        mmkv.encode("privacyPolicies", true)
    }

    /** Logs in through LoginActivity; returns the driver id. */
    private fun logIn(phone: String): String {
        server.store().register(phone, "123456".md5())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_pwd).setText("123456")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        waitFor { login.isFinishing }
        // The id is whatever LoginActivity stored in MMKV after the successful login.
        return mmkv.decodeString("userId")
    }

    private fun overdueDialogs(activity: LoginActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<LoginOverdueDialog>()

    /**
     * Keeps calling waitFor with a condition already met, sleeping 20 ms between calls, for about
     * ms milliseconds of wall time. This gives replies still in flight time to land before dialogs
     * are counted.
     */
    private fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) waitFor { true }.also { Thread.sleep(20) }
    }

    @Test
    fun expiredTokenOpensTheReLoginDialogOnce() {
        val id = logIn("13800000301")
        // The session ends on the server (e.g. a password reset elsewhere): the token is refused with 700.
        server.store().logout(server.store().byId(id.toInt()))
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Two requests carry the dead token; the count of exactly one dialog below shows the
        // second refusal opens no second dialog.
        screen.getDriverInfo(id)
        screen.getDriverInfo(id)
        waitFor { overdueDialogs(screen).isNotEmpty() }
        settle()
        assertEquals(1, overdueDialogs(screen).size)
        val dialog = overdueDialogs(screen)[0]
        assertTrue(MApplication.showShouldLogin)
        // The server's reason is shown.
        assertEquals("登录已过期，请重新登录", dialog.view!!.findViewById<TextView>(R.id.tv_content).text.toString())

        dialog.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(mmkv.decodeString("userId"))
        assertNull(mmkv.decodeString("user_token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(MApplication.showShouldLogin)
    }

    @Test
    fun logOutClearsTheLoginStopsPushAndChatAndOpensLogin() {
        logIn("13800000302")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Connects the push client to the test server's socket and logs chat in with the
        // credentials the login stored, so log-out can be seen to stop both.
        NettyClient.getInstance().init(app, "127.0.0.1", server.socketPort(), false, 1)
        EMClient.getInstance().login(mmkv.decodeString("easeMobAccount"), mmkv.decodeString("easeMobPWD"), null)
        assertTrue(EMClient.getInstance().isConnected)
        // A wallet key set here shows that log-out clears it along with the session keys.
        mmkv.encode("bankCard", "6222000000000000")

        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        LoginOverdueDialog().show(screen.supportFragmentManager, "lod")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = overdueDialogs(screen)[0] as DialogFragment
        // Without a server message the dialog keeps its own text.
        assertEquals("登录信息已过期，请重新登录", dialog.view!!.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        for (key in listOf("userId", "random_key", "user_token", "userPhone", "userPhoneCode", "bankCard", "userType")) {
            assertNull(key, mmkv.decodeString(key))
        }
        assertEquals(0L, mmkv.decodeLong("login_Date"))
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(EMClient.getInstance().isConnected)
        assertTrue(screen.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
