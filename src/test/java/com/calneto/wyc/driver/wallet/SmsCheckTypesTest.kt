/*
 * Checks the login-password types of the two SMS-check screens, one screen and "type" extra at a
 * time. Each run checks the tip with the masked phone, asks for a code and reads the latest code
 * the stub server stored under SMS type "15". It then enters that code and checks that
 * SetLoginPwdActivity is started for result. The request code must equal the type, and the
 * verified code must travel in the "code" extra.
 */
package com.calneto.wyc.driver.wallet

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.ValidCodeActivity
import com.calneto.wyc.driver.ui.user.ValidPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login-password types of the two SMS-check screens (the wallet types are in the job tests). */
class SmsCheckTypesTest : WalletTestBase() {

    @Test
    fun loginPasswordTypesCheckTheirCodeAndOpenTheLoginPasswordScreen() {
        signIn()
        val phone = driver.phone()
        // signIn makes an 11-digit phone, so this keeps the first 3 digits and the last 4 and puts
        // "****" in between.
        val masked = phone.substring(0, 3) + "****" + phone.substring(7)
        val cases = listOf(
                Triple(ValidCodeActivity::class.java, 1, "设置密码需先验证您的手机号+86 $masked"),
                Triple(ValidPhoneActivity::class.java, 0, "修改登录密码需先验证您的手机号+86 $masked"),
                Triple(ValidPhoneActivity::class.java, 1, "设置登录密码需先验证您的手机号+86 $masked"))
        for ((screen, type, tip) in cases) {
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("type", type)
            val a = Robolectric.buildActivity(screen, intent).setup().get()
            assertEquals(tip, a.findViewById<TextView>(R.id.tv_tip).text.toString())
            assertEquals("发送成功", toastAfter { a.findViewById<TextView>(R.id.tv_get_code).performClick() })
            // All three cases send under SMS type "15", and the latest code for the phone is the
            // one used.
            val code = server.store().lastSmsCode(phone, "15")
            a.findViewById<EditText>(R.id.et_code).setText(code)
            a.findViewById<TextView>(R.id.tv_next).performClick()
            // The next screen starts only once the code check answers, so this polls for it.
            waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
            val next = shadowOf(a).nextStartedActivityForResult
            assertEquals("com.calneto.wyc.driver.ui.user.SetLoginPwdActivity", next.intent.component!!.className)
            assertEquals(type, next.requestCode)
            assertEquals(code, next.intent.getStringExtra("code"))
        }
    }
}
