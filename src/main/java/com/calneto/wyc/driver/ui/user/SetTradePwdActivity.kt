/*
 * Takes a payment password twice through one input widget, then posts it with the bank details
 * from the intent to the wallet bind endpoint. The step counter decides whether a finished entry
 * is stored as the first password or checked against it. The call is made only after both entries
 * match. On success the encoded card details are cached in MMKV, FinishSettingActivity opens with
 * the same type, and the activity finishes with RESULT_OK.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.PasswordInputEdt

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivity

class SetTradePwdActivity : TitleActivity() {
    /**
     * Entry phase: 0 while the first password is typed, 1 while it is confirmed; it never goes
     * above 1.
     */
    private var step = 0
    /**
     * Type 0, the default, shows a two-step indicator (bind card, then set password); any other
     * value shows only the password step. It is also passed on to FinishSettingActivity.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val name by lazy {
        intent.getStringExtra("name")
    }
    private val idCard by lazy {
        intent.getStringExtra("idCard")
    }
    private val bankCard by lazy {
        intent.getStringExtra("bankCard")
    }
    private val bankName by lazy {
        intent.getStringExtra("bankName")
    }
    private var firstPwd = ""

    private var twicePwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_trade_pwd)
        setTitle(getString(R.string.user_set_trade_pwd))
        findViewById<PasswordInputEdt>(R.id.et_code).setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(str: String?) {
                // The widget is cleared between entries, so each onInputOver call is one complete
                // password.
                if (step == 0) {
                    firstPwd = str.toString()
                    findViewById<TextView>(R.id.tv_tip).text = "请再次填写以确认"
                    findViewById<PasswordInputEdt>(R.id.et_code).clear()
                    step++
                } else if (step == 1) {
                    twicePwd = str.toString()
                    // On a mismatch only the confirmation is cleared and step stays 1, so the next
                    // entry is compared with the same firstPwd rather than starting over.
                    if (firstPwd != twicePwd) {
                        Toast.makeText(this@SetTradePwdActivity, "两次密码不一致，请重新输入", Toast.LENGTH_SHORT).show()
                        findViewById<PasswordInputEdt>(R.id.et_code).clear()
                        return
                    }
                    updateSetting()
                }
            }

            override fun onInputChange(str: String?) {
            }
        })
        changeUI()
    }

    private fun changeUI() {
        // In the two-step layout line2 takes color_b0b; in the single-step layout step 2 is hidden
        // and line2 takes the accent color.
        if (type == 0) {
            findViewById<TextView>(R.id.tv_step2).visible()
            findViewById<TextView>(R.id.tv_dot_step2).visible()
            findViewById<TextView>(R.id.tv_step1).text = getString(R.string.str_user_bind_bank_card)
            findViewById<View>(R.id.line2).setBackgroundColor(ContextCompat.getColor(this, R.color.color_b0b))
        } else {
            findViewById<TextView>(R.id.tv_dot_step2).gone()
            findViewById<TextView>(R.id.tv_step2).invisible()
            findViewById<TextView>(R.id.tv_step1).text = getString(R.string.user_set_trade_pwd)
            findViewById<View>(R.id.line2).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        // Step 1 is marked selected in both layouts.
        findViewById<TextView>(R.id.tv_dot_step1).setSelected(true)
        findViewById<TextView>(R.id.tv_step1).setSelected(true)
    }

    private fun updateSetting() {
        showDialog()
        // Card number, ID card and owner name are Base64-encoded with NO_WRAP so each value stays
        // a single line with no trailing newline.
        val cardNo = Base64.encodeToString(bankCard.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val idc = Base64.encodeToString(idCard.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val ownerName = Base64.encodeToString(name.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Only the md5 of the confirmed password is sent as payPwd.
        Api.get().post("driver/wallet/bindBank", mapOf(
                "driverId" to userId,
                "bankName" to bankName,
                "cardNo" to cardNo,
                "idCard" to idc,
                "ownerName" to ownerName,
                "payPwd" to twicePwd.md5()).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // The Base64-encoded forms are cached here, not the plain text.
                        MMKV.defaultMMKV().encode("bankCard", cardNo)
                        MMKV.defaultMMKV().encode("bankName", bankName)
                        MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
                        startActivity<FinishSettingActivity>("type" to type)
                        // The result is set before finish, so the caller receives RESULT_OK once
                        // this screen closes.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast(): Boolean = true

                })

    }


}
