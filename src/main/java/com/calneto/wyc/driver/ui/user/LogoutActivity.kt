/*
 * Runs the account cancellation screen. The user picks an area code, asks for an SMS code for the
 * phone number, then submits the number, code and password to the server. The area code lives in
 * prefix: initView seeds it, onActivityResult replaces it after country selection, and sendSms and
 * submit both read it. A successful SMS request starts a one-minute countdown on the code button.
 * A successful cancellation calls logout, which clears stored login data and returns to the login
 * screen.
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
import cn.kt.baselib.utils.md5
import cn.velviren.netty.NettyClient

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.google.gson.JsonObject
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient

import kotlinx.android.synthetic.main.activity_logout.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class LogoutActivity : TitleActivity() {

    /**
     * Area code sent with both requests; it stays empty only until initView sets the default from
     * R.string.str_china_code.
     */
    private var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)
        initView()
    }

    private fun initView() {
        prefix = getString(R.string.str_china_code)
        tv_title.text = "帐户注销"
        et_phone.hint = "请输入手机号"
        tv_prefix.setOnClickListener {
            // Request code 0 is the one onActivityResult checks for the selected country code.
            startActivityForResult<SelectCountryCodeActivity>(0)
        }
        tv_get_code.setOnClickListener {
            sendSms()
        }
        tv_submit.setOnClickListener {
            submit()
        }
    }

    /**
     * Fields are only trimmed here; an empty code is sent unchanged. The password goes out as its
     * md5 hash, as login sends it.
     */
    private fun submit() {
        val phone = et_phone.text.toString().trim()
        val code = et_code.text.toString().trim()
        val pwd = et_pwd.text.toString().trim()
        Api.get()
            .post(
                "driver/driverCancellation", mapOf(
                    "areaNo" to prefix, "code" to code,
                    "driverPwd" to pwd.md5(), "phone" to phone
                )
            )
            .defaultScheduler()
            .subscribe(
                object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // Local sign-out runs only from this success callback, after the server
                        // accepts the cancellation.
                        logout()
                    }
                }
            )
    }

    /**
     * Stored login data is cleared before the shutdown calls. Those calls share one try block, so
     * an exception from any of them is only printed, and closeAll and the move to LoginActivity
     * still run. The chat logout callbacks are empty, so its outcome is never checked.
     */
    internal fun logout() {
        clearLoginInfo()
        try {
            NettyClient.getInstance().stopService()
            EMClient.getInstance().logout(true, object : EMCallBack {
                override fun onSuccess() {
                }

                override fun onError(code: Int, error: String?) {
                }

                override fun onProgress(progress: Int, status: String?) {
                }
            })
            FaceServer.getInstance().clearAllFaces(this@LogoutActivity);
        } catch (e: Exception) {
            e.printStackTrace()
        }

        closeAll()
        startActivity<LoginActivity>()
    }

    /**
     * Counts down 60 seconds in one-second ticks, and each tick shows the whole seconds left, so
     * 45500 ms remaining displays as 45. It is started only by a successful SMS request, and
     * onFinish turns the button back on.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            tv_get_code.text = java.lang.String.format("%s", millisUntilFinished / 1000)
        }

        override fun onFinish() {
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }
    }

    /**
     * Checks the number before asking for a code. An empty number is rejected, the default area
     * code uses isValidPhone, and any other area code only needs at least 8 characters, so a
     * 7-digit number is refused.
     */
    private fun sendSms() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        } else if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else if (phone.length < 8) {
            Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
            return
        }
        Api.get()
            .post("smsRecord/sendSms", mapOf("phone" to phone, "codeType" to "18", "areaNo" to prefix))
            .defaultScheduler()
            .subscribe(
                object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        Toast.makeText(this@LogoutActivity, "发送成功", Toast.LENGTH_SHORT).show()
                        // Disabled before the timer starts, so further taps cannot request another
                        // code during the countdown.
                        tv_get_code.isEnabled = false
                        countDownTimer.start()
                    }
                }
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection leaves prefix and its label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                prefix = data.getStringExtra("code")
                tv_prefix.text = getString(R.string.str_country_code, prefix)
            }
        }
    }

    override fun onDestroy() {
        // The code countdown ends with the screen, so it never updates a destroyed one.
        countDownTimer.cancel()
        super.onDestroy()
    }

}
