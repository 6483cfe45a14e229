/*
 * Shows a small dialog in which a driver replaces the bound phone number. The driver picks a
 * country code from SelectCountryCodeActivity, requests an SMS code, and then submits the new
 * number together with that code. The prefix field holds the chosen country code, and both
 * requests send it. Both requests check the phone input in the same way before any network call.
 * After a code is sent, a 60-second countdown keeps the get-code button disabled. A successful
 * change stores the number and prefix in MMKV, reports the number to the listener and closes the
 * dialog.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.SelectCountryCodeActivity
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.dip

/**
 * Typed as String because the success callback passes the new phone number to the listener.
 */
class ChangeBoundPhoneDialog : BaseDialogFragment<String>() {

    /**
     * This is lazy, so MMKV is read only when changePhone first builds its request, not when the
     * dialog opens.
     */
    private val userId: String by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * Holds the selected country code, updated in onActivityResult. Both requests send it, and it
     * decides which phone check applies.
     */
    var prefix = "86"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run in onCreate, before the framework builds the dialog, for the frameless
        // fade style to take effect.
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets a fixed window of 280 by 230 dp, converted to pixels for the current screen
        // density.
        dialog?.window?.setLayout(requireActivity().dip(280), requireActivity().dip(230))
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_bound_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Request code 1 is the value onActivityResult matches to read the picked country code
            // back.
            startActivityForResult(
                Intent(requireActivity(), SelectCountryCodeActivity::class.java),
                1
            )
        }

        requireView().findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            sendSms()
        }

        requireView().findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            changePhone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns without RESULT_OK, so the current prefix stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    if (data != null) {
                        // The !! throws if an OK result has no "code" extra.
                        prefix = data.getStringExtra("code")!!
                        requireView().findViewById<TextView>(R.id.tv_prefix).text =
                            getString(R.string.str_country_code, prefix)
                    }
                }
            }
        }
    }

    /**
     * Runs for 60 seconds with 1-second ticks. Each tick writes the whole seconds left into the
     * get-code button, so 42500 ms remaining shows "42".
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            requireView().findViewById<TextView>(R.id.tv_get_code).text =
                String.format("%s", millisUntilFinished / 1000)
        }

        // Re-enables the button that sendSms disabled and resets its label so the driver can
        // request another code.
        override fun onFinish() {
            requireView().findViewById<TextView>(R.id.tv_get_code).text = "重新获取"
            requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = true
        }
    }

    /**
     * 发送短信验证码
     */
    private fun sendSms() {
        // 验证手机号码格式
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()
        // When the prefix equals the str_china_code resource, the number must pass isValidPhone.
        // Any other prefix only needs at least 8 characters, so "1234567" is rejected and
        // "12345678" passes. Each failure shows a toast and returns before any request.
        when {
            phone.isNullOrEmpty() -> {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_empty),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            prefix == getString(R.string.str_china_code) -> {
                if (!phone.isValidPhone()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.error_phone_format),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            else -> {
                if (phone.length < 8) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.error_phone_format),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        val params = mapOf(
            "phone" to phone,
            "codeType" to "14",
            "areaNo" to prefix
        )
        // The progress indicator is shown before the request starts, and the button stays usable
        // until the request succeeds.
        showPD()
        Api.get().post("smsRecord/sendSms", params)
            .defaultScheduler()
            .subscribe(object :
                RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(requireActivity(), "发送成功", Toast.LENGTH_SHORT)
                        .show()
                    // The button is disabled only after a successful send, so a failed request can
                    // be retried at once.
                    requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                    countDownTimer.start()
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * 修改手机号码
     */
    private fun changePhone() {
        // 验证手机号码格式
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()
        // Checks the phone the same way sendSms does, so an invalid number never reaches the
        // update request.
        when {
            phone.isNullOrEmpty() -> {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_empty),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            prefix == getString(R.string.str_china_code) -> {
                if (!phone.isValidPhone()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.error_phone_format),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            else -> {
                if (phone.length < 8) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.error_phone_format),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        // Unlike the phone, the code is not trimmed. It must be at least 4 characters, so "123" is
        // rejected, while "12345" passes the check here.
        val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
        when {
            code.isNullOrEmpty() -> {
                Toast.makeText(requireActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            code.length < 4 -> {
                Toast.makeText(requireActivity(), "请输入4位验证码", Toast.LENGTH_SHORT).show()
                return
            }
        }
        val params = mapOf(
            "newPhone" to phone,
            "newAreaNo" to prefix,
            "driverId" to userId,
            "code" to code
        )
        showPD()
        // This request sends a body built by toRequestBody, while sendSms passes the raw map.
        Api.get()
            .post("driver/safeZone/updatePhone", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object :
                RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(requireActivity(), "手机号更新成功", Toast.LENGTH_SHORT).show()
                    // Saves the new number and its country code in MMKV, so later reads of these
                    // keys see the updated values.
                    MMKV.defaultMMKV().encode("userPhone", phone)
                    MMKV.defaultMMKV().encode("userPhoneCode", prefix)
                    // Passes action 1 and the new phone number to the listener, if one is set,
                    // before the dialog closes.
                    dialogListener?.onClick(1, phone)
                    dismissAllowingStateLoss()
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelling stops pending ticks and the finish callback, which would otherwise call
            // requireView after the fragment is destroyed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
