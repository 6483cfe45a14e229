/*
 * Drives the account-safety screens against the stub server: the overview with its masked phone
 * and three links, the dialog that rebinds the phone after an SMS check, and setting a new login
 * password followed by a fresh login. Each test signs in first, then opens a screen and acts on
 * its views. Results are read from toasts, started intents, the mmkv preferences and the server's
 * store. The order of steps inside each test matters, because SMS codes, the bound phone and the
 * password are server state that later steps read back.
 */
package com.calneto.wyc.driver.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.AccountSafeActivity
import com.calneto.wyc.driver.ui.user.BindBankCardActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.MyPhoneActivity
import com.calneto.wyc.driver.ui.user.SetLoginPwdActivity
import com.calneto.wyc.driver.ui.user.ValidCodeActivity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: account safety, the change of the bound phone, the login password. */
class AccountSafeTest : ProfileTestBase() {

    @Test
    fun accountSafetyShowsTheMaskedPhoneAndLinksToEachSetting() {
        signIn()
        val p = driver.phone()
        val safe = open(AccountSafeActivity::class.java)
        assertEquals("账户安全", safe.text(R.id.tv_title))
        // The phone is shown as its first three digits, four stars and its last four, so
        // 13812345678 is expected as "+86 138****5678".
        assertEquals("+86 " + p.take(3) + "****" + p.takeLast(4), safe.text(R.id.tv_phone1))
        assertEquals(View.VISIBLE, safe.findViewById<View>(R.id.tv_trade_pwd).visibility)

        safe.click(R.id.tv_phone)
        assertEquals(MyPhoneActivity::class.java.name, shadowOf(safe).nextStartedActivityForResult.intent.component!!.className)
        // The start just read from the for-result queue is also queued as a plain start, so it is
        // popped here to keep it out of the next link's check.
        shadowOf(safe).nextStartedActivity
        safe.click(R.id.tv_pwd)
        val valid = shadowOf(safe).nextStartedActivityForResult
        assertEquals(ValidCodeActivity::class.java.name, valid.intent.component!!.className)
        // Type 1 is the extra that sends ValidCodeActivity down the login-password path.
        assertEquals(1, valid.intent.getIntExtra("type", 0))
        shadowOf(safe).nextStartedActivity
        // No bank card bound: the trade password starts with binding one.
        safe.click(R.id.tv_trade_pwd)
        assertEquals(BindBankCardActivity::class.java.name, shadowOf(safe).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun changeTheBoundPhoneWithAnSmsCodeToTheNewOne() {
        signIn()
        // A second driver under a fresh phone gives a number the server already knows, for the
        // refused-code check below.
        val other = server.store().register(newPhone(), "123456".md5())
        val screen = open(MyPhoneActivity::class.java)
        assertEquals("当前绑定手机号：+86 " + driver.phone().take(3) + "****" + driver.phone().takeLast(4), screen.text(R.id.tv_phone))

        screen.click(R.id.tv_change_phone)
        val dialog = screen.waitDialog("cbp").view!!
        val phone = dialog.findViewById<EditText>(R.id.et_phone)
        val code = dialog.findViewById<EditText>(R.id.et_code)
        // A phone that is already registered gets no code.
        phone.setText(other.phone())
        assertEquals("该手机号已注册", toastOf { dialog.findViewById<TextView>(R.id.tv_get_code).performClick() })

        val newPhone = newPhone()
        phone.setText(newPhone)
        // An empty code is refused before any code has been requested.
        assertEquals("验证码不能为空", toastOf { dialog.findViewById<TextView>(R.id.tv_change_phone).performClick() })
        assertEquals("发送成功", toastOf { dialog.findViewById<TextView>(R.id.tv_get_code).performClick() })
        // SMS type "14" is the one used for a phone change. This picks a code sure to differ from
        // the issued one: "0000", or "1111" if "0000" happens to be the real code.
        code.setText("0000".takeIf { it != server.store().lastSmsCode(newPhone, "14") } ?: "1111")
        assertEquals("验证码错误", toastOf { dialog.findViewById<TextView>(R.id.tv_change_phone).performClick() })
        code.setText(server.store().lastSmsCode(newPhone, "14"))
        assertEquals("手机号更新成功", toastOf { dialog.findViewById<TextView>(R.id.tv_change_phone).performClick() })
        // A successful change closes the "cbp" dialog, and the checks below need that to have
        // happened.
        waitFor { screen.dialog("cbp") == null }

        assertEquals(newPhone, mmkv.decodeString("userPhone"))
        assertEquals("86", mmkv.decodeString("userPhoneCode"))
        assertEquals("当前绑定手机号：+86 " + newPhone.take(3) + "****" + newPhone.takeLast(4), screen.text(R.id.tv_phone))
        // assertSame shows the server moved the existing driver record to the new phone rather
        // than creating a new one.
        assertSame(driver, server.store().byPhone(newPhone))
    }

    @Test
    fun setTheLoginPasswordAfterTheSmsCheckThenLogInWithIt() {
        signIn()
        // ValidCodeActivity (type 1) has sent and checked a code of type 15 to the driver's phone.
        val code = server.store().issueSms(driver.phone(), "86", "15")
        server.store().checkSms(driver.phone(), "15", code)
        // SetLoginPwdActivity takes the checked code from the "code" extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), SetLoginPwdActivity::class.java).putExtra("code", code)
        val screen = Robolectric.buildActivity(SetLoginPwdActivity::class.java, intent).setup().get()
        assertEquals("设置登录密码", screen.text(R.id.tv_title))
        val pwd = screen.findViewById<EditText>(R.id.et_pwd)
        val app = screen.application
        assertEquals(app.getString(R.string.error_pwd_empty), toastOf { screen.click(R.id.tv_submit) })
        pwd.setText("12345")
        // Five characters fail the format check, and the six below pass it.
        assertEquals(app.getString(R.string.error_pwd_format), toastOf { screen.click(R.id.tv_submit) })

        pwd.setText("654321")
        screen.click(R.id.tv_submit)
        val done = screen.waitDialog("cd").view!!
        assertEquals("账户密码已修改成功,需重新登录！", done.findViewById<TextView>(R.id.tv_content).text.toString())
        // The left button is hidden, so confirming is the only way out of the dialog.
        assertEquals(View.GONE, done.findViewById<View>(R.id.tv_left).visibility)
        // The server stores the MD5 of the password, not the plain text.
        assertTrue(driver.passwordIs("654321".md5()))
        done.findViewById<TextView>(R.id.tv_right).performClick()
        assertEquals(LoginActivity::class.java.name, screen.started())
        // Confirming clears the stored session before login opens.
        assertNull(mmkv.decodeString("userId"))

        // The privacy flag is set before the login screen opens, so it starts with the policies
        // already accepted.
        mmkv.encode("privacyPolicies", true)
        val login = open(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(driver.phone())
        login.findViewById<EditText>(R.id.et_pwd).setText("654321")
        login.click(R.id.tv_login)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.started())
    }
}
