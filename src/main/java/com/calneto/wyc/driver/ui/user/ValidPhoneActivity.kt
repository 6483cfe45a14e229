/*
 * Checks the user's saved phone number with an SMS code before a sensitive account change. The
 * intent's "type" sets both the SMS code type and the screen opened after a successful check. The
 * same codeType is used to send and to check the code, so onCreate must set it before either
 * button can be pressed. The entered code is passed on to the next screen, and an OK result from
 * that screen is passed back here and closes this one.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_valid_phone.*

import org.jetbrains.anko.startActivityForResult

/**
 * 修改密码、更换银行卡等操作前验证手机号
 */
class ValidPhoneActivity : TitleActivity() {
  private val type by lazy {
    intent.getIntExtra("type", 0)
  }
  /**
   * "3" only stays in use when type is outside 0..3, because onCreate replaces it for each known
   * type.
   */
  var codeType = "3"
  /**
   * Phone and area prefix are read from MMKV on first use and are shared by both requests and the
   * tip text.
   */
  private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") }
  private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneCode") }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_valid_phone)
    setTitle(getString(R.string.str_safe_check))

    //根据不同type，进行不同业务显示
    when (type) {
      0 -> {
        codeType = "15"
        tv_tip.text = "修改登录密码需先验证您的手机号+${prefix} ${hidePhone(phone)}"
      }
      1 -> {
        codeType = "15"
        tv_tip.text = "设置登录密码需先验证您的手机号+${prefix} ${hidePhone(phone)}"
      }
      2 -> {
        codeType = "12"
        tv_tip.text = "更换银行卡需先验证您的手机号+${prefix} ${hidePhone(phone)}"
      }
      3 -> {
        codeType = "4"
        tv_tip.text = "重置交易密码需先验证您的手机号+${prefix} ${hidePhone(phone)}"
      }
    }
    tv_get_code.setOnClickListener { sendSms() }

    //点击下一步
    tv_next.setOnClickListener {
      val code = et_code.text.toString()
      if (code.isEmpty()) {
        Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      // Only a minimum length of 4 is checked, so longer input is sent to the server unchanged.
      if (code.length < 4) {
        Toast.makeText(this, "请输入4位验证码", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      showDialog()
      //校验验证码
      Api.get().post(
        "smsRecord/checkSms",
        mapOf(Pair("phone", phone), Pair("areaNo", prefix), Pair("code", code), "codeType" to codeType)
      )
        .defaultScheduler()
        .subscribe(object : RespSubscriber<JsonObject>(this) {
          override fun onSuccess(resp: JsonObject?, msg: String?) {
            when (type) {
              0 -> {
                // The request code equals type, but onActivityResult only looks at resultCode.
                startActivityForResult<SetLoginPwdActivity>(0, "code" to code)
              }
              1 -> {
                startActivityForResult<SetLoginPwdActivity>(1, "code" to code)
              }
              2 -> {
                startActivityForResult<ChangeBankCardActivity>(2, "code" to code)
              }
              3 -> {
                startActivityForResult<ResetTradePwdActivity>(3, "code" to code)
              }
            }
          }

          override fun showToast(): Boolean = true
        })

    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any result other than RESULT_OK, such as the user backing out, keeps this screen open so
    // they can try again.
    if (resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK)
      finish()
    }
  }

  /**
   * Counts down 60 seconds in 1-second ticks, and the label shows whole seconds left: 59000 ms
   * gives "59".
   */
  private val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
      tv_get_code.text = String.format("%s", millisUntilFinished / 1000)
    }

    override fun onFinish() {
      tv_get_code.text = "重新获取"
      // The button is enabled again only when the countdown ends.
      tv_get_code.isEnabled = true
    }
  }

  //发送验证码
  private fun sendSms() {
    showDialog()
    Api.get().post("smsRecord/sendSms", mapOf(Pair("phone", phone), Pair("areaNo", prefix), "codeType" to codeType))
      .defaultScheduler()
      .subscribe(object : RespSubscriber<JsonObject>(this) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
          Toast.makeText(this@ValidPhoneActivity, "发送成功", Toast.LENGTH_SHORT).show()
          // The button is disabled only after the server confirms the send, so a failed send can
          // be retried right away.
          tv_get_code.isEnabled = false
          countDownTimer.start()
        }

        override fun showToast(): Boolean = true
      })
  }

  override fun onDestroy() {
    super.onDestroy()
    try {
      // Cancelling stops later ticks from writing to this activity's views after it is destroyed.
      countDownTimer.cancel()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
