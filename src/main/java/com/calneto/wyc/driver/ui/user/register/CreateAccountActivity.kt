/*
 * Registers a driver account by phone. The user picks a country prefix, requests an SMS code, then
 * submits the phone, code and password. The prefix field holds the selected code and decides which
 * phone check applies, while the submit step reads the area number from the prefix label instead.
 * Requesting a code disables the code button and starts a 60-second countdown that re-enables it.
 * Destroying the screen cancels that countdown, and a successful submission closes the screen.
 */
package com.calneto.wyc.driver.ui.user.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.md5

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CreatePhoneBean
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.SelectCountryCodeActivity
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_create_account.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class CreateAccountActivity : TitleActivity() {

    /**
     * Set to the China code in onCreate and replaced by the code returned from the country picker.
     * It is compared against the China code string to choose which phone check applies.
     */
    private var prefix = ""
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        setTitle(getString(R.string.create_account))
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener {
            // Request code 2 is the one matched in onActivityResult.
            startActivityForResult<SelectCountryCodeActivity>(2)
        }
        tv_get_code.setOnClickListener {
            sendSms()
        }
        tv_pwd_state.setOnClickListener {
            // Selected means the password is currently shown, so a click hides it and clears the
            // flag, and the next click does the reverse.
            val isSelected = it.isSelected
            if (isSelected) {
                et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation is switched.
            et_pwd.setSelection(et_pwd.text.length)
            it.isSelected = !isSelected
        }
        tv_next.setOnClickListener {
            next()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 2 that carries data updates the prefix and its
        // label; a cancelled pick keeps the previous prefix.
        if (resultCode == Activity.RESULT_OK &&  requestCode == 2 && data != null) {
            prefix = data.getStringExtra("code")
            tv_prefix.text = getString(R.string.str_country_code, prefix)
        }
    }

    private fun sendSms() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return
        }
        // China numbers must pass isValidPhone, while any other prefix only needs at least 8
        // characters, so a 7-digit foreign number is rejected.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                toast(getString(R.string.error_phone_format))
                return
            }
        } else {
            if (phone.length < 8) {
                toast(getString(R.string.error_phone_format))
                return
            }
        }
        showDialog()

        Api.get().post("smsRecord/sendSms", mapOf("phone" to phone,
            "areaNo" to prefix,
            "codeType" to "13")).defaultScheduler().subscribe(object :RespSubscriber<JsonObject>(this){
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                toast("发送成功")
                // The button stays disabled until the countdown's onFinish re-enables it, which
                // blocks repeated requests for 60 seconds.
                tv_get_code.isEnabled = false
                countDownTimer.start()
            }

            override fun showToast() = true
        })
    }

    private fun next() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                toast(getString(R.string.error_phone_format))
                return
            }
        } else {
            if (phone.length < 8) {
                toast(getString(R.string.error_phone_format))
                return
            }
        }
        // Checks run in the order phone, code, password, and the first failure shows one toast and
        // stops. A 3-character code fails the length check, while any code of 4 or more characters
        // passes.
        val code = et_code.text.toString().trim()
        if (code.isEmpty()) {
            toast("验证码不能为空")
            return
        }
        if (code.length < 4) {
            toast("请输入4位验证码")
            return
        }
        val pwd = et_pwd.text.toString().trim()
        if (pwd.isEmpty()) {
            toast(getString(R.string.error_pwd_empty))
            return
        }
        if (pwd.length < 6) {
            toast(getString(R.string.error_pwd_format))
            return
        }
        showDialog()
        // Area number is the prefix label without its leading character
        var areaNo = "86"
        // A label of one character or less keeps the default 86, and a label of length 3 yields
        // its last two characters.
        tv_prefix.text.toString().trim().let {
            if (it.length > 1) {
                areaNo = it.substring(1)
            }
        }
        // The password is sent only as md5(pwd), not as the entered text.
        Api.get().post("driver/phoneAuth", mapOf("areaNo" to areaNo,
            "code" to code,
            "driverPwd" to md5(pwd),
            "phone" to phone,
            "registerOrLogin" to "1")).defaultScheduler().subscribe(object :RespSubscriber<CreatePhoneBean>(this){
            override fun onSuccess(resp: CreatePhoneBean?, msg: String?) {
                finish()
            }

            override fun showToast() = true
        })
    }


    /**
     * Runs for 60000 ms with a tick every 1000 ms. It is created with the activity, so the same
     * timer is restarted for every code request.
     */
    val countDownTimer = object : CountDownTimer(60000, 1000){
        override fun onFinish() {
            tv_get_code.text = "重新获取"

            tv_get_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division shows whole seconds left, so 59400 ms displays 59.
            tv_get_code.text = String.format("%s", millisUntilFinished / 1000)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops pending ticks and onFinish from updating the button after the screen is
            // destroyed.
            countDownTimer.cancel()

        } catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
