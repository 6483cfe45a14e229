/*
 * Tests CreateAccountActivity against the stub server: a full sign-up with an SMS code, and the
 * order of the form's checks. The first test requests a code, reads it back from the server,
 * submits phone, code and password, and then proves the account by logging in through the app's
 * Api client with the MD5 of the password. The second test taps next with one field after another
 * missing or too short, reading the toast each time, then submits a well-formed form for which no
 * code was ever sent.
 */
package com.calneto.wyc.driver.registration

import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.registration.RegistrationTestSupport.idle
import com.calneto.wyc.driver.ui.user.register.CreateAccountActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class CreateAccountTest : AppTest() {

    /**
     * An 11-digit number starting with 139; the suffix runs from 10000000 up to 99999998, so it
     * always has eight digits.
     */
    private fun newPhone() = "139" + (10000000 + (Math.random() * 89999999).toInt())

    @Test
    fun createAccountThenLogIn() {
        val phone = newPhone()
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_phone).setText(phone)
        activity.findViewById<TextView>(R.id.tv_get_code).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // After a successful send the get-code button is disabled.
        assertFalse(activity.findViewById<TextView>(R.id.tv_get_code).isEnabled)
        val code = server.lastSmsCode(phone)
        assertNotNull(code)

        activity.findViewById<EditText>(R.id.et_code).setText(code)
        activity.findViewById<EditText>(R.id.et_pwd).setText("abc123")
        activity.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor { activity.isFinishing }

        val account = server.store().byPhone(phone)
        assertNotNull(account)
        assertEquals("86", account.areaNo())
        assertTrue(account.passwordIs(md5("abc123")))
        // The new account logs in with that password.
        val login = Api.get().post("driver/phoneAuth", mapOf("phone" to phone, "areaNo" to "86",
                "driverPwd" to md5("abc123"), "registerOrLogin" to "2")).blockingFirst().string()
        // A code of 0 in the JSON reply of phoneAuth marks a successful login.
        assertEquals(0, JsonParser.parseString(login).asJsonObject.get("code").asInt)
    }

    @Test
    fun inputChecksAndServerRefusals() {
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        val phoneView = activity.findViewById<EditText>(R.id.et_phone)
        val next = activity.findViewById<TextView>(R.id.tv_next)
        // tapNext only drains the main looper, so it fits the checks that toast without waiting on
        // the network.
        fun tapNext(): String? {
            ShadowToast.reset()
            next.performClick()
            idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // Each step fixes one field and exposes the next check: empty phone, bad format (seven
        // digits), empty code, code under four digits, empty password, password under six
        // characters.
        assertEquals("手机号不能为空", tapNext())
        phoneView.setText("1234567")
        assertEquals("手机号格式不正确", tapNext())
        val phone = newPhone()
        phoneView.setText(phone)
        assertEquals("验证码不能为空", tapNext())
        activity.findViewById<EditText>(R.id.et_code).setText("12")
        assertEquals("请输入4位验证码", tapNext())
        activity.findViewById<EditText>(R.id.et_code).setText("1234")
        assertEquals("密码不能为空", tapNext())
        activity.findViewById<EditText>(R.id.et_pwd).setText("12345")
        assertEquals("密码不能少于6位", tapNext())

        // Well-formed, but no code was sent: the server refuses and no account is made.
        activity.findViewById<EditText>(R.id.et_pwd).setText("123456")
        ShadowToast.reset()
        next.performClick()
        // This refusal comes back from the server, so it is awaited with waitFor instead of
        // idle().
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(server.store().byPhone(phone))
    }
}
