/*
 * Collects a new trade password twice through a PasswordInputEdt and then sends it to the server.
 * The step field records whether an entry is the first one or the confirmation, and tv_finish is
 * shown once both entries match. The intent's "type" picks the request: 1 changes the password
 * using the old password from "pwd", and any other value resets it using the stored phone, area
 * prefix and the intent's "code". On success the activity returns RESULT_OK and finishes.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.PasswordInputEdt

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_reset_trade_pwd.*

/**
 * 交易密码
 */
class ResetTradePwdActivity : TitleActivity() {

    // 0 means the next completed entry is the first password, and 1 means it is the confirmation.
    // Nothing sets it back to 0, so after a mismatch only the confirmation is typed again and
    // checked against the stored first entry.
    private var step = 0
    private var firstPwd = ""
    private var twicePwd = ""

    // Read from MMKV on first use and may be null, so the request falls back to "".
    private val phone: String? by lazy {
        MMKV.defaultMMKV().decodeString("userPhone")
    }

    private val prefix: String? by lazy {
        MMKV.defaultMMKV().decodeString("userPhoneCode")
    }
    // The caller's verification code, or "" when absent; only resetPayPwd sends it.
    private val code: String? by lazy {
        if (intent.hasExtra("code")) intent.getStringExtra("code") else ""
    }
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private val type: Int by lazy {
        intent.getIntExtra("type", 0)
    }

    // Only used by updatePayPwd, where it is md5-hashed like the new password.
    private val oldPwd by lazy {
        if (intent.hasExtra("pwd")) intent.getStringExtra("pwd") else ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("交易密码")

        et_code.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(code: String?) {
                if (step == 0) {
                    firstPwd = code.toString()
                    tv_tip.text = "请再次填写以确认"
                    et_code.clear()
                    step = 1
                } else if (step == 1) {
                    twicePwd = code.toString()
                    // For example, "123456" then "123465" shows the toast, clears the field and
                    // hides tv_finish, while step stays 1.
                    if (firstPwd != twicePwd) {
                        Toast.makeText(this@ResetTradePwdActivity, "两次密码不一致，请重新输入", Toast.LENGTH_SHORT).show()
                        et_code.clear()
                        tv_finish.gone()
                    } else
                        tv_finish.visible()
                }
            }

            override fun onInputChange(code: String?) {}
        })

        // The default type of 0 leads to a reset.
        tv_finish.setOnClickListener {
            if (type == 1) {
                updatePayPwd()
            } else
                resetPayPwd()
        }
    }

    private fun resetPayPwd() {
        showDialog()
        // Only firstPwd is hashed and sent; the confirmation is just for checking.
        Api.get().post(
            "safeZone/resetPayPwd",
            mapOf(
                "driverId" to (userId ?: ""),
                "phone" to (phone ?: ""),
                "areaNo" to (prefix ?: ""),
                "payPwd" to firstPwd.md5(),
                "code" to (code ?: "")
            ).toRequestBody()
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@ResetTradePwdActivity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast() = true
            })
    }

    private fun updatePayPwd() {
        showDialog()
        // Sends the old and new hashes, with no phone or code.
        Api.get().post(
            "safeZone/updatePayPwd",
            mapOf(
                "driverId" to (userId ?: ""),
                "newPayPwd" to firstPwd.md5(),
                "payPwd" to oldPwd.md5()
            ).toRequestBody()
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@ResetTradePwdActivity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast() = true
            })
    }
}
