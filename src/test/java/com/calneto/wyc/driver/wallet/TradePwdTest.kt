/*
 * Covers the two ways to set a new trade password. The first starts from ValidTradePwdActivity
 * with the old password. The second goes through SMS: either from the trade-password screen's
 * forget link or from the withdraw path's phone check. Each test drives one screen and takes the
 * Intent it started for result, then builds the next screen from that same Intent, so the extras
 * flow from one screen to the next. Results are checked against the stored MD5 of the password,
 * and in the second test by withdrawals.
 */
package com.calneto.wyc.driver.wallet

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.PasswordInputEdt
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.ResetTradePwdActivity
import com.calneto.wyc.driver.ui.user.ValidCodeActivity
import com.calneto.wyc.driver.ui.user.ValidPhoneActivity
import com.calneto.wyc.driver.ui.user.ValidTradePwdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: change the trade password knowing the old one, and reset a forgotten one by SMS. */
class TradePwdTest : WalletTestBase() {

    /** Types the new password twice on the reset screen and taps 完成; answers the toast. */
    private fun ResetTradePwdActivity.twice(pwd: String): String {
        // Setting the text of the password field stands in for typing. The tip text tells apart
        // the first entry and the confirmation.
        val field = findViewById<PasswordInputEdt>(R.id.et_code)
        field.setText(pwd)
        assertEquals("请再次填写以确认", findViewById<TextView>(R.id.tv_tip).text.toString())
        field.setText(pwd)
        // 完成 becomes visible only once both entries match.
        assertEquals(View.VISIBLE, findViewById<View>(R.id.tv_finish).visibility)
        val toast = toastAfter { findViewById<View>(R.id.tv_finish).performClick() }
        // Finishing comes after the toast and may be delayed, so this polls before reading the
        // result code.
        waitFor { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return toast
    }

    @Test
    fun changeTheTradePasswordKnowingTheOldOne() {
        signIn()
        bindCard(payPwd = "123456")
        val valid = Robolectric.buildActivity(ValidTradePwdActivity::class.java).setup().get()
        val old = valid.findViewById<PasswordInputEdt>(R.id.et_code)
        // The wrong old password shows this toast, and the field then clears itself.
        assertEquals("支付密码错误", toastAfter { old.setText("111111") })
        waitFor { old.text.isEmpty() }
        // A correct six-digit entry moves on by itself, with no button to tap.
        old.setText("123456")
        waitFor { shadowOf(valid).peekNextStartedActivityForResult() != null }
        val next = shadowOf(valid).nextStartedActivityForResult
        assertEquals(ResetTradePwdActivity::class.java.name, next.intent.component!!.className)
        assertEquals(1, next.intent.getIntExtra("type", 0))
        // The old password goes on as plain text in "pwd", along with type 1.
        assertEquals("123456", next.intent.getStringExtra("pwd"))

        // Building from the started Intent hands the reset screen its type and old password.
        val reset = Robolectric.buildActivity(ResetTradePwdActivity::class.java, next.intent).setup().get()
        assertEquals(View.GONE, reset.findViewById<View>(R.id.tv_finish).visibility)
        val field = reset.findViewById<PasswordInputEdt>(R.id.et_code)
        field.setText("222222")
        // A different confirmation hides 完成 until the two agree.
        assertEquals("两次密码不一致，请重新输入", toastAfter { field.setText("333333") })
        assertEquals(View.GONE, reset.findViewById<View>(R.id.tv_finish).visibility)
        field.setText("222222")
        reset.findViewById<View>(R.id.tv_finish).performClick()
        waitFor { reset.isFinishing }
        // The server keeps the MD5 of the new password.
        assertEquals("222222".md5(), wallets.payPwd(driverId))
        // An OK result on the validating screen closes it.
        shadowOf(valid).receiveResult(next.intent, Activity.RESULT_OK, null)
        assertTrue(valid.isFinishing)
    }

    @Test
    fun resetAForgottenTradePasswordThenWithdrawWithIt() {
        signIn()
        bindCard(payPwd = "123456")
        // 300 old income leaves room for the withdrawal of 150 at the end.
        oldIncome(300.0)
        val phone = driver.phone()
        val masked = phone.substring(0, 3) + "****" + phone.substring(7)

        // From the trade-password screen: "忘记交易密码" → ValidCodeActivity type 2 (SMS type 0).
        val valid = Robolectric.buildActivity(ValidTradePwdActivity::class.java).setup().get()
        valid.findViewById<TextView>(R.id.tv_forget_trade_pwd).performClick()
        // This is read without waiting, so the forget link must start the SMS screen during the
        // click.
        val code = shadowOf(valid).nextStartedActivityForResult
        assertEquals(ValidCodeActivity::class.java.name, code.intent.component!!.className)
        val sms = Robolectric.buildActivity(ValidCodeActivity::class.java, code.intent).setup().get()
        assertEquals("重置交易密码需先验证您的手机号+86 $masked", sms.findViewById<TextView>(R.id.tv_tip).text.toString())
        assertEquals("发送成功", toastAfter { sms.findViewById<TextView>(R.id.tv_get_code).performClick() })
        // This path sends its code under SMS type "0".
        sms.findViewById<EditText>(R.id.et_code).setText(server.store().lastSmsCode(phone, "0"))
        sms.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor { shadowOf(sms).peekNextStartedActivityForResult() != null }
        val next = shadowOf(sms).nextStartedActivityForResult
        assertEquals(ResetTradePwdActivity::class.java.name, next.intent.component!!.className)
        val reset = Robolectric.buildActivity(ResetTradePwdActivity::class.java, next.intent).setup().get()
        assertEquals("交易密码修改成功", reset.twice("444444"))
        assertEquals("444444".md5(), wallets.payPwd(driverId))

        // From withdrawing: ValidPhoneActivity type 3 (SMS type 4).
        val start = Intent(RuntimeEnvironment.getApplication(), ValidPhoneActivity::class.java).putExtra("type", 3)
        val phoneCheck = Robolectric.buildActivity(ValidPhoneActivity::class.java, start).setup().get()
        assertEquals("重置交易密码需先验证您的手机号+86 $masked", phoneCheck.findViewById<TextView>(R.id.tv_tip).text.toString())
        assertEquals("发送成功", toastAfter { phoneCheck.findViewById<TextView>(R.id.tv_get_code).performClick() })
        // The withdraw path sends under SMS type "4".
        phoneCheck.findViewById<EditText>(R.id.et_code).setText(server.store().lastSmsCode(phone, "4"))
        phoneCheck.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor { shadowOf(phoneCheck).peekNextStartedActivityForResult() != null }
        val next2 = shadowOf(phoneCheck).nextStartedActivityForResult
        // The request code matches the type 3 passed in.
        assertEquals(3, next2.requestCode)
        val reset2 = Robolectric.buildActivity(ResetTradePwdActivity::class.java, next2.intent).setup().get()
        assertEquals("交易密码修改成功", reset2.twice("555555"))

        // Withdrawing now takes the new password and refuses the old ones.
        val refused = call("driver/wallet/balanceWithdraw", "moeny" to "150", "payPwd" to "444444".md5(), "driverId" to driverId)
        // The stub answers a refused password with code 2.
        assertEquals(2, refused.get("code").asInt)
        val ok = call("driver/wallet/balanceWithdraw", "moeny" to "150", "payPwd" to "555555".md5(), "driverId" to driverId)
        assertEquals(0, ok.get("code").asInt)
        // After withdrawing, 300 − 150 leaves 150.
        assertEquals(150.0, wallets.balance(driverId), 0.001)
    }
}
