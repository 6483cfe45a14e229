/*
 * Tests LoginActivity with the test server. It covers the privacy dialog that returns on each
 * start until the terms are agreed, and a password login that opens MainActivity and writes the
 * session to MMKV. It also covers the checks on phone, password and agreement that run before a
 * login is sent. The MMKV flag privacyPolicies decides whether the dialog appears, so the login
 * tests set it first. Toasts are read through ShadowToast, which toastAfter resets before each
 * action.
 */
package com.calneto.wyc.driver.signin

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.SelectCountryCodeActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and the login input checks: LoginActivity with its privacy dialog. */
class SignInTest : AppTest() {

    private val mmkv get() = MMKV.defaultMMKV()

    private fun loginScreen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.enter(phone: String, pwd: String) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_pwd).setText(pwd)
        findViewById<TextView>(R.id.tv_login).performClick()
    }

    /**
     * Resetting first makes null mean the action showed no toast. The text is read as soon as the
     * action returns, so server replies need a wait inside the action.
     */
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun privacyDialogOnFirstRunThenAgreeKeepsItAway() {
        val first = loginScreen()
        waitFor { first.supportFragmentManager.findFragmentByTag("lpapp") != null }
        var legal = first.supportFragmentManager.findFragmentByTag("lpapp") as DialogFragment
        // Disagree: the dialog closes, nothing is stored, the next start shows it again.
        legal.view!!.findViewById<TextView>(R.id.tv_cancel).performClick()
        waitFor { first.supportFragmentManager.findFragmentByTag("lpapp") == null }
        assertFalse(mmkv.decodeBool("privacyPolicies", false))

        val second = loginScreen()
        waitFor { second.supportFragmentManager.findFragmentByTag("lpapp") != null }
        legal = second.supportFragmentManager.findFragmentByTag("lpapp") as DialogFragment
        legal.view!!.findViewById<TextView>(R.id.tv_ok).performClick()
        waitFor { second.supportFragmentManager.findFragmentByTag("lpapp") == null }
        assertTrue(mmkv.decodeBool("privacyPolicies", false))

        val third = loginScreen()
        // Idling lets any pending dialog be added, so the null below shows none appears once
        // agreement is stored.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(third.supportFragmentManager.findFragmentByTag("lpapp"))
    }

    @Test
    fun loginWithPhoneAndPasswordOpensHomeAndStoresTheSession() {
        mmkv.encode("privacyPolicies", true)
        val account = server.store().register("13800000101", "123456".md5())
        val login = loginScreen()
        // The agreement box starts checked, so the logins below are not stopped by it.
        assertTrue(login.findViewById<CheckBox>(R.id.checkbox).isChecked)

        // A wrong password shows the server's message and stores nothing.
        assertEquals("密码错误", toastAfter {
            login.enter("13800000101", "654321")
            // This toast comes from the server's reply, so the wait runs inside toastAfter.
            waitFor { ShadowToast.getTextOfLatestToast() != null }
        })
        assertNull(mmkv.decodeString("userId"))

        login.enter("13800000101", "123456")
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // A successful login leaves RESULT_OK and writes to MMKV the server account's id, token
        // and random key, the phone and its dialling code, the chat credentials and a login time
        // above zero.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(account.id.toString(), mmkv.decodeString("userId"))
        assertEquals(account.token(), mmkv.decodeString("user_token"))
        assertEquals(account.randomKey(), mmkv.decodeString("random_key"))
        assertEquals("13800000101", mmkv.decodeString("userPhone"))
        assertEquals("86", mmkv.decodeString("userPhoneCode"))
        assertEquals(account.easemobId, mmkv.decodeString("easeMobAccount"))
        assertEquals(account.easemobPwd, mmkv.decodeString("easeMobPWD"))
        assertTrue(mmkv.decodeLong("login_Date") > 0)
    }

    @Test
    fun loginInputChecks() {
        mmkv.encode("privacyPolicies", true)
        val login = loginScreen()
        val app = login.application
        // These checks answer at once, so no wait is needed. They run in this order: empty phone,
        // phone format, empty password, password format, then the agreement box.
        assertEquals(app.getString(R.string.error_phone_empty), toastAfter { login.enter("", "123456") })
        // +86 numbers must look like a mainland mobile number.
        assertEquals(app.getString(R.string.error_phone_format), toastAfter { login.enter("12345678901", "123456") })
        // A password of only spaces counts as empty; five characters fail the format check.
        assertEquals(app.getString(R.string.error_pwd_empty), toastAfter { login.enter("13800000102", "  ") })
        assertEquals(app.getString(R.string.error_pwd_format), toastAfter { login.enter("13800000102", "12345") })
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = false
        assertEquals("请同意《用户协议》与《隐私政策》", toastAfter { login.enter("13800000102", "123456") })
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = true

        // Another dialling code, picked in SelectCountryCodeActivity: only 8 characters are needed.
        login.findViewById<TextView>(R.id.tv_prefix).performClick()
        val pick = shadowOf(login).nextStartedActivityForResult
        // Robolectric records a start for result in both lists; draining this one keeps it from
        // failing the final null check.
        shadowOf(login).nextStartedActivity // the same start, as the list of all starts holds it
        assertEquals(SelectCountryCodeActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("code", "852"))
        assertEquals("+852", login.findViewById<TextView>(R.id.tv_prefix).text.toString())
        // With +852 the phone rule changes: seven characters fail and eight pass.
        assertEquals(app.getString(R.string.error_phone_format), toastAfter { login.enter("1234567", "123456") })
        // Eight digits pass the phone check and reach the server, which knows no such phone.
        assertEquals("该手机号未注册", toastAfter {
            login.enter("12345678", "123456")
            waitFor { ShadowToast.getTextOfLatestToast() != null }
        })
        // No MainActivity start, since the server refused the unknown phone.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
