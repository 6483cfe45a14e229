/*
 * Tests BindBankCardActivity's field checks and the trade-password step that completes a binding,
 * with the test server. Each failed check is read as a toast. Once every check passes,
 * SetTradePwdActivity is built from the recorded intent. The confirmed password then leads to the
 * card being stored in MMKV and in the server's wallet, and to FinishSettingActivity.
 */
package com.calneto.wyc.driver.wallet

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.PasswordInputEdt
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.BindBankCardActivity
import com.calneto.wyc.driver.ui.user.FinishSettingActivity
import com.calneto.wyc.driver.ui.user.SetTradePwdActivity
import com.calneto.wyc.driver.ui.user.WithdrawActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 2: bind a card and set the trade password, with the checks the binding screen makes. */
class BindCardTest : WalletTestBase() {

    @Test
    fun bindACardAndSetTheTradePassword() {
        signIn()
        val bind = Robolectric.buildActivity(BindBankCardActivity::class.java).setup().get()
        fun field(id: Int, text: String) = bind.findViewById<EditText>(id).setText(text)
        // Each press shows only the first failing check. Filling one field at a time therefore
        // walks the order: name, ID card, card number, bank name, each checked for empty and then
        // for format.
        fun next() = toastAfter { bind.findViewById<TextView>(R.id.tv_next).performClick() }
        assertEquals("持卡人姓名不能为空", next())
        field(R.id.et_name, "张三")
        assertEquals("身份证号不能为空", next())
        // Rejected formats: a 14-digit ID card, a 12-digit card number and the bank name 工行.
        field(R.id.et_id_card, "33010219900101")
        assertEquals("身份证格式不正确", next())
        field(R.id.et_id_card, "330102199001011234")
        assertEquals("银行卡号不能为空", next())
        field(R.id.et_bank_card, "622202020011")
        assertEquals("请输入正确银行卡号", next())
        field(R.id.et_bank_card, "6222020200112233")
        assertEquals("银行名称不能为空", next())
        field(R.id.et_bank_name, "工行")
        assertEquals("请输入正确的银行名称", next())
        field(R.id.et_bank_name, "中国工商银行")
        bind.findViewById<TextView>(R.id.tv_next).performClick()
        val step = shadowOf(bind).nextStartedActivityForResult
        assertEquals(SetTradePwdActivity::class.java.name, step.intent.component!!.className)

        // The password typed twice; a different second entry starts the confirmation over.
        val set = Robolectric.buildActivity(SetTradePwdActivity::class.java, step.intent).setup().get()
        val pwd = set.findViewById<PasswordInputEdt>(R.id.et_code)
        // Six characters complete an entry; the first entry switches the screen to confirmation
        // and clears the field.
        pwd.setText("123456")
        assertEquals("请再次填写以确认", set.findViewById<TextView>(R.id.tv_tip).text.toString())
        assertEquals("", pwd.text.toString())
        assertEquals("两次密码不一致，请重新输入", toastAfter { pwd.setText("654321") })
        pwd.setText("123456")
        waitFor { set.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(set).resultCode)
        assertEquals(FinishSettingActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
        // MMKV keeps the card number and holder name in b64 form and the bank name as typed. The
        // server holds the number and ID card the same way and the password as the md5 of 123456.
        assertEquals(b64("6222020200112233"), MMKV.defaultMMKV().decodeString("bankCard"))
        assertEquals("中国工商银行", MMKV.defaultMMKV().decodeString("bankName"))
        assertEquals(b64("张三"), MMKV.defaultMMKV().decodeString("bankCardUserName"))
        val card = wallets.card(driverId)!!
        assertEquals(b64("6222020200112233"), card["cardNo"])
        assertEquals(b64("330102199001011234"), card["idCard"])
        assertEquals("123456".md5(), wallets.payPwd(driverId))
        // The binding screen gets the result only when it is handed over here, and it finishes on
        // RESULT_OK.
        shadowOf(bind).receiveResult(step.intent, Activity.RESULT_OK, null)
        assertTrue(bind.isFinishing)

        val finish = Robolectric.buildActivity(FinishSettingActivity::class.java).setup().get()
        finish.findViewById<TextView>(R.id.tv_withdraw).performClick()
        assertEquals(WithdrawActivity::class.java.name, shadowOf(finish).nextStartedActivity.component!!.className)
        assertTrue(finish.isFinishing)
    }
}
