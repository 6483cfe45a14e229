/*
 * Checks the driver's current trade password before letting them change it. When the PIN-style
 * input reports completion, the entry is MD5-hashed and posted with the stored user id to the
 * wallet check endpoint. Success opens ResetTradePwdActivity, and failure clears the input for
 * another try. The forget link opens ValidCodeActivity instead, and an OK result from either child
 * closes this screen with OK as well.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.PasswordInputEdt
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_valid_trade_pwd.*
import org.jetbrains.anko.startActivityForResult

/**
 * 验证交易密码
 * 验证成功后进入 设置交易密码 页面，是否为忘记密码，通过验证码验证界面传参进行
 */
class ValidTradePwdActivity : TitleActivity() {

    /**
     * Read from the default MMKV store on first use, which is the first submission, then reused
     * for the activity's lifetime.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_trade_pwd)
        setTitle("交易密码")
        et_code.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputChange(password: String?) {
            }

            override fun onInputOver(password: String?) {
                validPayPwd(password)
            }
        })
        tv_forget_trade_pwd.setOnClickListener {
            // Request code 3 with type 2. Its OK result is handled by the same branch in
            // onActivityResult as the reset screen's.
            startActivityForResult<ValidCodeActivity>(3, "type" to 2)
        }
        tv_forget_trade_pwd.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        tv_forget_trade_pwd.paint.isAntiAlias = true

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so an OK from either the reset screen or the code
        // screen finishes this one and passes OK back to its own caller.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun validPayPwd(pwd: String?) {
        showDialog()
        // The password is hashed before sending; a null entry becomes an empty string first.
        Api.get()
                .post("driver/wallet/checkPayPwd", toRequestBody(mapOf(
                        "payPwd" to md5(pwd ?: ""),
                        "driverId" to userId)))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // The plain, unhashed entry is forwarded with type 1 under request code 0.
                        startActivityForResult<ResetTradePwdActivity>(0, "pwd" to pwd, "type" to 1)
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Clearing the boxes lets the driver type a new attempt, which triggers
                        // onInputOver again.
                        et_code.clear()

                    }
                })
    }
}
