/*
 * Drives the settings screen and the account cancellation screen against the stub server, with a
 * fresh driver signed in at the start of each test. The first test walks UserMoreActivity: the
 * title and version text, the platform phone that arrives after setup, the three web pages whose
 * URLs must also answer HTTP 200, the dial intent, and logging out through the dialog tagged cd.
 * The second test walks LogoutActivity through its phone checks and a wrong password, then a
 * cancellation that removes the account from the store and clears the stored userId.
 */
package com.calneto.wyc.driver.profile

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.LogoutActivity
import com.calneto.wyc.driver.ui.user.UserMoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Job 5: settings (pages, platform phone, log out) and the account cancellation. */
class SettingsTest : ProfileTestBase() {

    @Test
    fun settingsOpenThePagesCallThePlatformAndLogOut() {
        signIn()
        val more = open(UserMoreActivity::class.java)
        assertEquals("设  置", more.text(R.id.tv_title))
        // Not the built-in server (the "config" setting points at stubs/server), then the version.
        assertEquals("false1.0", more.text(R.id.tv_version1))
        // The platform phone is filled in after setup, so the test waits for it instead of reading
        // it at once.
        waitFor { more.text(R.id.tv_platform_phone) == "400-000-0000" }

        val pages = listOf(Triple(R.id.tv_agreement_us, "用户协议", "h5/agreement.html"),
                Triple(R.id.tv_privacy_us, "隐私政策", "h5/privacy.html"), Triple(R.id.tv_about_us, "关于我们", "h5/about.html"))
        // Each tap starts WebViewActivity with a title and a URL built on Api.BASE_URL, and that
        // URL is then fetched for real, so the stub server must serve every listed page.
        for ((id, title, path) in pages) {
            more.click(id)
            val web = shadowOf(more).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals(title, web.getStringExtra("title"))
            assertEquals(Api.BASE_URL + path, web.getStringExtra("url"))
            assertEquals(200, (URL(web.getStringExtra("url")).openConnection() as HttpURLConnection).responseCode)
        }

        more.click(R.id.tv_platform_phone)
        val dial = shadowOf(more).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)

        more.click(R.id.logout)
        assertEquals(LogoutActivity::class.java.name, more.started())

        more.click(R.id.tv_logout)
        // The left button of the cd dialog backs out: nothing is started and userId stays in MMKV.
        more.waitDialog("cd").view!!.findViewById<TextView>(R.id.tv_left).performClick()
        assertNull(more.started())
        assertNotNull(mmkv.decodeString("userId"))
        more.click(R.id.tv_logout)
        // The right button confirms: LoginActivity is started and userId is removed from MMKV.
        more.waitDialog("cd").view!!.findViewById<TextView>(R.id.tv_right).performClick()
        assertEquals(LoginActivity::class.java.name, more.started())
        assertNull(mmkv.decodeString("userId"))
    }

    @Test
    fun cancelTheAccountWithAnSmsCodeAndThePassword() {
        signIn()
        val phone = driver.phone()
        val screen = open(LogoutActivity::class.java)
        assertEquals("帐户注销", screen.text(R.id.tv_title))
        val app = screen.application
        // An empty phone stops the code request at the first check; 12345678901 passes that check
        // and fails the format check instead.
        assertEquals(app.getString(R.string.error_phone_empty), toastOf { screen.click(R.id.tv_get_code) })
        screen.findViewById<EditText>(R.id.et_phone).setText("12345678901")
        assertEquals(app.getString(R.string.error_phone_format), toastOf { screen.click(R.id.tv_get_code) })

        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        assertEquals("发送成功", toastOf { screen.click(R.id.tv_get_code) })
        // The code the stub store recorded for this phone under type 18 is typed back in.
        screen.findViewById<EditText>(R.id.et_code).setText(server.store().lastSmsCode(phone, "18"))
        screen.findViewById<EditText>(R.id.et_pwd).setText("000000")
        // A wrong password is refused with 密码错误 and the account stays in the store.
        assertEquals("密码错误", toastOf { screen.click(R.id.tv_submit) })
        assertNotNull(server.store().byPhone(phone))

        screen.findViewById<EditText>(R.id.et_pwd).setText("123456")
        screen.click(R.id.tv_submit)
        // The cancellation answers asynchronously, so the test waits for a queued start with peek
        // before started() consumes it.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, screen.started())
        assertNull(mmkv.decodeString("userId"))
        // The account is gone: its phone can no longer log in, and may register again.
        assertNull(server.store().byPhone(phone))
        assertNull(server.store().byId(driver.id))
        server.store().register(phone, "123456".md5())
    }
}
