/*
 * Tests the forgotten-password path against the test server. ForgetPwdPhoneActivity sends and
 * checks an SMS code, ForgetPwdActivity sets the new password, and LoginActivity then signs in
 * with it. Two helpers press the phone screen's buttons and wait for the outcome, either a toast
 * or a started screen. Robolectric only records starts and results, so the test builds each next
 * screen from the recorded intent and passes results back itself.
 */
package com.calneto.wyc.driver.signin

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.ForgetPwdActivity
import com.calneto.wyc.driver.ui.user.ForgetPwdPhoneActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 3 (forgotten password) and the SMS code rule it rests on. */
class ForgetPwdTest : AppTest() {

    private fun phoneScreen() = Robolectric.buildActivity(ForgetPwdPhoneActivity::class.java).setup().get()

    private fun ForgetPwdPhoneActivity.sendCode(phone: String) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        // Clearing the toast first makes the wait end only on the toast this click produces, not
        // one left over from an earlier step.
        ShadowToast.reset()
        findViewById<TextView>(R.id.tv_get_code).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    /** Enters the code, taps next and returns the toast shown, or null when ForgetPwdActivity opened. */
    private fun ForgetPwdPhoneActivity.next(code: String): String? {
        findViewById<EditText>(R.id.et_code).setText(code)
        ShadowToast.reset()
        findViewById<TextView>(R.id.tv_next).performClick()
        // Either outcome ends the wait; the toast was cleared, so a null return means the next
        // screen started with no message.
        waitFor { ShadowToast.getTextOfLatestToast() != null || shadowOf(this).peekNextStartedActivity() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun resetAForgottenPasswordThenLogInWithIt() {
        server.store().register("13800000201", "123456".md5())
        val phone = phoneScreen()
        phone.sendCode("13800000201")
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        val getCode = phone.findViewById<TextView>(R.id.tv_get_code)
        assertFalse(getCode.isEnabled)
        // Idling the main looper through 61 seconds of fake time runs the resend countdown to its
        // end, after which the button is re-enabled with its resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新获取", getCode.text.toString())
        assertTrue(getCode.isEnabled)

        assertNull(phone.next(server.lastSmsCode("13800000201")))
        val reset = shadowOf(phone).nextStartedActivityForResult
        assertEquals(ForgetPwdActivity::class.java.name, reset.intent.component!!.className)
        assertEquals("86", reset.intent.getStringExtra("prefix"))
        assertEquals("13800000201", reset.intent.getStringExtra("phone"))

        val pwd = Robolectric.buildActivity(ForgetPwdActivity::class.java, reset.intent).setup().get()
        pwd.findViewById<EditText>(R.id.et_pwd).setText("654321")
        pwd.findViewById<TextView>(R.id.tv_sure).performClick()
        waitFor { pwd.isFinishing }
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).resultCode)
        // The phone screen gets ForgetPwdActivity's result only when it is handed over here, and
        // it finishes on RESULT_OK.
        shadowOf(phone).receiveResult(reset.intent, Activity.RESULT_OK, null)
        assertTrue(phone.isFinishing)

        // Agreeing to the privacy terms beforehand keeps the first-run dialog off the login
        // screen.
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13800000201")
        login.findViewById<EditText>(R.id.et_pwd).setText("654321")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun smsCodeMustBeTheLatestUnusedOne() {
        server.store().register("13800000202", "123456".md5())
        val phone = phoneScreen()
        phone.findViewById<EditText>(R.id.et_phone).setText("13800000202")
        assertEquals("验证码不能为空", phone.next(""))
        // The code must be four characters: an empty entry and a three-character entry are each
        // refused with their own message.
        assertEquals("请输入4位验证码", phone.next("123"))
        phone.sendCode("13800000202")
        val code = server.lastSmsCode("13800000202")
        // Whichever of 0000 and 1111 differs from the real code is certain to be wrong.
        val wrong = if (code == "0000") "1111" else "0000"
        assertEquals("验证码错误", phone.next(wrong))
        assertNull(phone.next(code))
        // Draining the recorded start is needed because next() stops waiting as soon as any start
        // is queued. A leftover start would end the following wait before the refusal toast
        // arrives.
        shadowOf(phone).nextStartedActivity
        // The same code again: already checked, so refused.
        assertEquals("验证码已使用，请重新获取", phone.next(code))
        assertNull(shadowOf(phone).nextStartedActivity)
        // A phone that is not registered gets no code.
        phone.sendCode("13800000299")
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast())
    }
}
