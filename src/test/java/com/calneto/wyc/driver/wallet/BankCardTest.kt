/*
 * Follows a bound bank card from display to replacement. MyBankCardActivity shows it masked,
 * ValidPhoneActivity checks an SMS code, and ChangeBankCardActivity sends the new card.
 * Robolectric only records each start, so the test builds each screen from the recorded intent. It
 * hands results back in reverse order, ending with the card screen showing the new card.
 */
package com.calneto.wyc.driver.wallet

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.ChangeBankCardActivity
import com.calneto.wyc.driver.ui.user.MyBankCardActivity
import com.calneto.wyc.driver.ui.user.ValidPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 3: see the bound card, and change it after an SMS check. */
class BankCardTest : WalletTestBase() {

    @Test
    fun seeTheCardAndChangeItAfterAnSmsCheck() {
        signIn()
        bindCard()
        val my = Robolectric.buildActivity(MyBankCardActivity::class.java).setup().get()
        fun text(id: Int) = my.findViewById<TextView>(id).text.toString()
        // Only the last four digits of the number and the last character of the holder's name are
        // shown.
        assertEquals("**** **** **** 2233", text(R.id.tv_bank_card))
        assertEquals("*三", text(R.id.tv_name))
        assertEquals("中国工商银行", text(R.id.tv_bank_name))

        my.findViewById<TextView>(R.id.tv_change_card).performClick()
        val check = shadowOf(my).nextStartedActivityForResult
        assertEquals(ValidPhoneActivity::class.java.name, check.intent.component!!.className)
        assertEquals(2, check.intent.getIntExtra("type", 0))
        val valid = Robolectric.buildActivity(ValidPhoneActivity::class.java, check.intent).setup().get()
        // The tip shows the driver's phone with its fourth to seventh digits replaced by ****.
        val masked = driver.phone().substring(0, 3) + "****" + driver.phone().substring(7)
        assertEquals("更换银行卡需先验证您的手机号+86 $masked", valid.findViewById<TextView>(R.id.tv_tip).text.toString())
        assertEquals("发送成功", toastAfter { valid.findViewById<TextView>(R.id.tv_get_code).performClick() })
        // The accepted code is the server's latest for this phone; the same lookup confirms it was
        // forwarded as the code extra.
        valid.findViewById<EditText>(R.id.et_code).setText(server.store().lastSmsCode(driver.phone(), "12"))
        valid.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor { shadowOf(valid).peekNextStartedActivityForResult() != null }
        val change = shadowOf(valid).nextStartedActivityForResult
        assertEquals(ChangeBankCardActivity::class.java.name, change.intent.component!!.className)
        assertEquals(server.store().lastSmsCode(driver.phone(), "12"), change.intent.getStringExtra("code"))

        val form = Robolectric.buildActivity(ChangeBankCardActivity::class.java, change.intent).setup().get()
        form.findViewById<EditText>(R.id.et_name).setText("李四")
        form.findViewById<EditText>(R.id.et_id_card).setText("330102198805054321")
        form.findViewById<EditText>(R.id.et_bank_card).setText("6217000011112222")
        form.findViewById<EditText>(R.id.et_bank_name).setText("中国建设银行")
        form.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // The server keeps the new number in b64 form and the bank name as typed; changing the
        // card leaves the trade password as it was.
        assertEquals(b64("6217000011112222"), wallets.card(driverId)!!["cardNo"])
        assertEquals("中国建设银行", wallets.card(driverId)!!["bankName"])
        assertEquals("123456".md5(), wallets.payPwd(driverId))

        // Each screen gets its result only when handed it here; the card screen refreshes to the
        // new card on RESULT_OK.
        shadowOf(valid).receiveResult(change.intent, Activity.RESULT_OK, null)
        assertTrue(valid.isFinishing)
        shadowOf(my).receiveResult(check.intent, Activity.RESULT_OK, null)
        assertEquals("**** **** **** 2222", text(R.id.tv_bank_card))
        assertEquals("*四", text(R.id.tv_name))
        assertEquals("中国建设银行", text(R.id.tv_bank_name))
    }
}
