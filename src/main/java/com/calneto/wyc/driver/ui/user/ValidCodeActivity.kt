/*
 * Verifies the stored phone number by SMS code before a password screen opens. The intent's type
 * picks the title, the tip and the codeType, and sendSms and next use the same mapping. A
 * successful send locks the get-code button behind a 60-second countdown. A successful check opens
 * the matching password screen with the code, and an OK result from that screen is passed back
 * before this one closes.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class ValidCodeActivity : TitleActivity() {

	/**
	 * Defaults to 0 when the extra is absent. Only 1 and 2 get a title, a tip and a follow-up
	 * screen, while other values still use codeType "1".
	 */
	val type by lazy {
		intent.getIntExtra("type", 0)
	}

	private val phone by lazy {
		MMKV.defaultMMKV().decodeString("userPhone")
	}

	private val prefix by lazy {
		MMKV.defaultMMKV().decodeString("userPhoneCode")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_valid_code)

		when (type) {
			1 -> {
				//set login pwd
				setTitle("安全验证")
				tv_tip.text = "设置密码需先验证您的手机号+$prefix ${hidePhone(phone)}"
			}
			2 -> {
				//reset trade pwd
				setTitle("安全验证")
				tv_tip.text = "重置交易密码需先验证您的手机号+$prefix ${hidePhone(phone)}"
			}
		}

		tv_get_code.setOnClickListener {
			sendSms()
		}

		tv_next.setOnClickListener {
			next()
		}
	}

	private fun sendSms() {
		val codeType = when (type) {
			1 ->  {
				"15"
			}
			2 ->  {
				"0"
			}
			else -> "1"
		}
		showDialog()
		Api.get().post("smsRecord/sendSms", mapOf(
				"phone" to phone,
				"areaNo" to prefix,
				"codeType" to codeType
		)).defaultScheduler()
				.subscribe(object : RespSubscriber<JsonObject>(this) {
					override fun onSuccess(resp: JsonObject?, msg: String?) {
						toast("发送成功")
						// Only the timer's onFinish enables the button again, so another request
						// has to wait out the countdown.
						tv_get_code.isEnabled = false
						countDownTimer.start()
					}

					override fun showToast(): Boolean = true
				})
	}

	private fun next() {
		val code = et_code.text.toString().trim()
		if (code.isEmpty()) {
			toast("验证不能为空")
			return
		}
		// The length is checked after trimming, so " 1234 " passes as 1234.
		if (code.length != 4) {
			toast("请输入4位验证码")
			return
		}

		// This has to match the mapping in sendSms, or the code is checked under a different
		// codeType than the one it was sent with.
		val codeType = when (type) {
			1 ->  {
				"15"
			}
			2 ->  {
				"0"
			}
			else -> "1"
		}
		showDialog()
		Api.get().post("smsRecord/checkSms", mapOf(
				"phone" to phone,
				"areaNo" to prefix,
				"code" to code,
				"codeType" to codeType
		)).defaultScheduler()
				.subscribe(object : RespSubscriber<JsonObject>(this) {
					override fun onSuccess(resp: JsonObject?, msg: String?) {
						// For other types a successful check does nothing and the screen stays
						// open.
						when (type) {
							1 -> {
								//验证码校验成功，跳转到设置登录密码页面
								startActivityForResult<SetLoginPwdActivity>(1, "code" to code)
							}
							2 -> {
								//验证码校验成功，跳转到重置交易密码页面
								startActivityForResult<ResetTradePwdActivity>(2, "code" to code)
							}
						}
					}

					override fun showToast(): Boolean = true
				})
	}

	val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
		override fun onFinish() {
			tv_get_code.text = "重新获取"
			tv_get_code.isEnabled = true
		}

		override fun onTick(millisUntilFinished: Long) {
			// Shows whole seconds, truncated: 59400 ms displays 59.
			tv_get_code.text = String.format("重新获取(%s)", millisUntilFinished / 1000)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Passes the OK on to the caller and closes. Any other result leaves this screen open for
		// another try.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 0 || requestCode == 1 || requestCode == 2 )) {
			setResult(Activity.RESULT_OK)
			finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		try {
			// Stops pending ticks from writing to the button after the activity is destroyed.
			countDownTimer.cancel()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
