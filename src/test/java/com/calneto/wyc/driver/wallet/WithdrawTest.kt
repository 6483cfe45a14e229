/*
 * Drives WithdrawActivity for a driver with a bound card, 500 of withdrawable old income and 80
 * earned this week, which makes a balance of 580. The next helper types an amount, taps 提现 and
 * runs the looper, then returns any toast; no toast means the checks passed and the password
 * dialog "ppd" opened. payPwd types into that dialog. Results from WithdrawSuccessActivity and
 * from the confirm dialog "cd" decide whether the screen reloads, closes or sends the driver to
 * reset the password. Balances read on the server show whether money moved.
 */
package com.calneto.wyc.driver.wallet

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.view.PasswordInputEdt
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.ValidPhoneActivity
import com.calneto.wyc.driver.ui.user.WithdrawActivity
import com.calneto.wyc.driver.ui.user.WithdrawSuccessActivity
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.dialogs.PayPwdDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: withdraw to the bound card with the trade password; its checks; a wrong password refused. */
class WithdrawTest : WalletTestBase() {

    /** A driver with a bound card (password 123456), 500 withdrawable and 80 earned this week. */
    private fun withdrawScreen(): WithdrawActivity {
        signIn()
        bindCard()
        oldIncome(500.0)
        // A null time means income from this week, which is shown but may not be withdrawn yet.
        wallets.income(driverId, 80.0, "快车订单", null, null)
        val a = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        // The screen loads its maximum from the server, so this waits for the info line.
        waitFor { a.info().startsWith("最大可提现:¥500.00") }
        return a
    }

    private fun WithdrawActivity.info() = findViewById<TextView>(R.id.tv_info).text.toString()

    /** Types the amount and taps 提现; answers the toast shown, or null. */
    private fun WithdrawActivity.next(money: String): String? {
        findViewById<EditText>(R.id.et_money).setText(money)
        // The toast is cleared first so that a toast from an earlier tap cannot be returned.
        ShadowToast.reset()
        findViewById<TextView>(R.id.tv_next).performClick()
        // Running the looper lets the toast or the dialog post before the check.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun WithdrawActivity.payPwd(pwd: String) {
        // The cast fails the test if the "ppd" dialog is missing or of another type. A full
        // six-digit entry submits on its own.
        val d = dialog("ppd") as PayPwdDialog
        d.view!!.findViewById<PasswordInputEdt>(R.id.et_pwd).setText(pwd)
    }

    @Test
    fun withdrawToTheCardWithTheTradePassword() {
        val a = withdrawScreen()
        assertEquals("最大可提现:¥500.00,有¥80.00为本周收益需下周才能提现！", a.info())
        assertEquals("每周二可提现上周及以前的收益，提现将于2-7个工作日内至您绑定的尾号为2233的中国工商银行卡中！",
                a.findViewById<TextView>(R.id.tv_tip).text.toString())
        // Null means no toast: 150 passed the checks and the dialog opened.
        assertNull(a.next("150"))
        // The dialog shows the amount as typed, without decimals.
        assertEquals("¥150", (a.dialog("ppd") as PayPwdDialog).view!!.findViewById<TextView>(R.id.tv_money).text.toString())
        a.payPwd("123456")
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val done = shadowOf(a).nextStartedActivityForResult
        assertEquals(WithdrawSuccessActivity::class.java.name, done.intent.component!!.className)
        // The server balance is 580 − 150 = 430.
        assertEquals(430.0, wallets.balance(driverId), 0.001)

        // "继续提现" comes back with data: the screen reloads the new maximum.
        val again = Robolectric.buildActivity(WithdrawSuccessActivity::class.java, done.intent).setup().get()
        assertEquals("继续提现", again.findViewById<TextView>(R.id.tv_continue_buy).text.toString())
        again.findViewById<TextView>(R.id.tv_continue_buy).performClick()
        val data = shadowOf(again).resultIntent
        // 继续提现 returns data with type 1. Fed back, this makes the screen reload its maximum to 500
        // − 150 = 350.
        assertEquals(1, data.getIntExtra("type", 0))
        shadowOf(a).receiveResult(done.intent, Activity.RESULT_OK, data)
        waitFor { a.info().startsWith("最大可提现:¥350.00") }

        // Back to the wallet: no data, the withdraw screen closes with OK.
        val back = Robolectric.buildActivity(WithdrawSuccessActivity::class.java, done.intent).setup().get()
        back.findViewById<TextView>(R.id.tv_back_wallet).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        // Going back to the wallet returns OK with no data, and the withdraw screen then finishes
        // with OK itself.
        assertNull(shadowOf(back).resultIntent)
        shadowOf(a).receiveResult(done.intent, Activity.RESULT_OK, null)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun withdrawChecksComeBeforeThePassword() {
        val a = withdrawScreen()
        // Each refusal is a toast, and none of them opens the dialog.
        assertEquals("请输入提现金额", a.next(""))
        // This week's 80 may not be withdrawn yet.
        assertEquals("提现金额大于可提现金额 ，请重新输入", a.next("550"))
        // The maximum is 500, so even 500.01 is refused.
        assertEquals("提现金额大于可提现金额 ，请重新输入", a.next("500.01"))
        assertEquals("提现金额需大于100元，请重新输入", a.next("99.99"))
        // An entry of just "." is refused with the same message as 99.99.
        assertEquals("提现金额需大于100元，请重新输入", a.next("."))
        assertNull(a.dialog("ppd"))
        // Exactly 500 passes, so the maximum is inclusive.
        assertNull(a.next("500"))
        assertTrue(a.dialog("ppd") is PayPwdDialog)
    }

    @Test
    fun aWrongTradePasswordIsRefused() {
        val a = withdrawScreen()
        a.next("150")
        // The toast is cleared first so that only the refusal's toast is read.
        ShadowToast.reset()
        a.payPwd("000000")
        waitFor { a.dialog("cd") != null }
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast())
        // The balance stays at 580 and no success screen is started.
        assertEquals(580.0, wallets.balance(driverId), 0.001)
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
        val confirm = a.dialog("cd") as ConfirmDialog
        assertEquals("交易密码错误，请重试", confirm.view!!.findViewById<TextView>(R.id.tv_content).text.toString())
        // 重试 asks for the password again.
        confirm.view!!.findViewById<TextView>(R.id.tv_left).performClick()
        // Running the looper lets 重试 reopen the password dialog before the next entry.
        shadowOf(Looper.getMainLooper()).idle()
        a.payPwd("111111")
        // A second wrong password shows a new ConfirmDialog. It must differ from the first one and
        // have a view before its buttons can be tapped.
        waitFor { (a.dialog("cd") as? ConfirmDialog)?.let { it !== confirm && it.view != null } == true }
        // 忘记密码 goes to the SMS check that resets it.
        a.dialog("cd")!!.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        val reset = shadowOf(a).nextStartedActivityForResult
        assertEquals(ValidPhoneActivity::class.java.name, reset.intent.component!!.className)
        // The reset goes to ValidPhoneActivity with type 3 and request code 3, the same path
        // TradePwdTest follows to reset by SMS.
        assertEquals(3, reset.intent.getIntExtra("type", 0))
        assertEquals(3, reset.requestCode)
        assertEquals(580.0, wallets.balance(driverId), 0.001)
    }
}
