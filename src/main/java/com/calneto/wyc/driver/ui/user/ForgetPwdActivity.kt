/*
 * Resets a driver's password using the phone, prefix and code passed in as intent extras, and
 * sends the new password to the driver/resetPwd endpoint. A toggle switches the password field
 * between hidden and visible text. On success it shows a toast, returns RESULT_OK and closes.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber

class ForgetPwdActivity : TitleActivity() {

    /**
     * Each extra is read once, on first use. next() asserts all three are non-null, so a missing
     * extra throws a NullPointerException when the request is built.
     */
    private val phone: String? by lazy {
        intent.getStringExtra("phone")
    }

    private val prefix: String? by lazy {
        intent.getStringExtra("prefix")
    }

    private val code: String? by lazy {
        intent.getStringExtra("code")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        title = getString(R.string.forget_pwd)
        findViewById<TextView>(R.id.tv_pwd_state).setOnClickListener {
            // Selected means the password is currently visible, so a tap hides it again. The
            // selected state flips only after the field has been updated.
            if (it.isSelected) {
                findViewById<EditText>(R.id.et_pwd).transformationMethod =
                    PasswordTransformationMethod.getInstance()


            } else {
                findViewById<EditText>(R.id.et_pwd).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()

            }
            // Moves the cursor back to the end of the text after the transformation changes.
            findViewById<EditText>(R.id.et_pwd).setSelection(findViewById<EditText>(R.id.et_pwd).text.length)
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            next()
        }
    }

    private fun next() {
        // The trimmed input must be non-empty and at least 6 characters long. For example, "
        // abc12  " trims to 5 characters and is rejected.
        val pwd = findViewById<EditText>(R.id.et_pwd).text.toString().trim()
        if (pwd.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_pwd_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd.length < 6) {
            Toast.makeText(this, getString(R.string.error_pwd_format), Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        Api.get()
            .post("driver/resetPwd", mapOf("code" to code!!, "areaNo" to prefix!!, "driverPwd" to pwd.md5(), "phone" to phone!!))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Any>(this) {
                override fun onSuccess(resp: Any?, msg: String?) {
                    Toast.makeText(this@ForgetPwdActivity, "密码重置成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }
}
