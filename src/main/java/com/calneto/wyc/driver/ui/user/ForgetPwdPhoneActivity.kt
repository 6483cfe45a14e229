/*
 * Runs the first step of a password reset: the user picks an area code, asks the server to text a
 * verification code to the phone, then submits that code for checking. The chosen area code is
 * held in prefix, which starts as the China code and is replaced by the picker's result; both
 * requests send it as areaNo with codeType "11". A successful check opens the reset screen with
 * request code 0. When that screen returns RESULT_OK, this one returns RESULT_OK as well and
 * closes. After each successful send, a 60-second countdown keeps the send button disabled.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_forget_pwd_phone.*
import org.jetbrains.anko.startActivityForResult

class ForgetPwdPhoneActivity : TitleActivity() {

    /**
     * Area code sent as areaNo; while it equals the China code, phones go through isValidPhone,
     * otherwise only a length of at least 8 is required.
     */
    private var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd_phone)
        setTitle("忘记密码")
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener {
            // Request code 2 is what onActivityResult matches to read the picked area code.
            startActivityForResult<SelectCountryCodeActivity>(2)
        }
        tv_get_code.setOnClickListener {
            sendSms()
        }
        tv_next.setOnClickListener {
            next()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 2: country code picked, 0: password reset finished
            if (requestCode == 2 && data != null) {
                // The picker returns the area code under the extra "code"; replacing prefix here
                // makes later sends, checks and validation use it.
                prefix = data.getStringExtra("code")
                tv_prefix.text = getString(R.string.str_country_code, prefix)
            } else if (requestCode == 0) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun sendSms() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        // Same check as in next(); for a non-China prefix, "1234567" is rejected and "12345678"
        // passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!isValidPhone(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }
        showDialog()
        Api.get().post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "11"))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        Toast.makeText(this@ForgetPwdPhoneActivity, "发送成功", Toast.LENGTH_SHORT).show()
                        // The button is disabled only after the server reports success, so a
                        // failed send leaves it usable.
                        tv_get_code.isEnabled = false
                        countDownTimer.start()
                    }

                    override fun showToast(): Boolean = true

                })
    }

    /**
     * Built when the activity is constructed, so it already exists before the first successful
     * send; it ticks once a second for 60 seconds.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, e.g. 59400 ms remaining shows "59".
            tv_get_code.text = String.format("%s", millisUntilFinished / 1000)
        }

        override fun onFinish() {
            // Re-enables sending with a resend label once the 60 seconds run out.
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }
    }

    private fun next() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!isValidPhone(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }
        val code = et_code.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only a lower bound: a code longer than 4 characters passes here and is left to the
        // server check.
        if (code.length < 4) {
            Toast.makeText(this, "请输入4位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        showDialog()
        Api.get().post("smsRecord/checkSms", mapOf("phone" to phone, "areaNo" to prefix, "code" to code, "codeType" to "11"))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // Hands the checked prefix, phone and code to the reset screen; request
                        // code 0 makes its RESULT_OK close this screen too.
                        startActivityForResult<ForgetPwdActivity>(0, "prefix" to prefix, "phone" to phone, "code" to code)
                    }

                    override fun showToast(): Boolean = true

                })
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops pending ticks so they do not update views after the activity is destroyed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
