/*
 * Shows a phone-verification dialog that collects a phone number and an SMS code, checks both, and
 * hands the entered code to the dialog listener. The click handlers set up in onViewCreated drive
 * it: the prefix label opens a country-code picker whose result replaces prefix, the get-code
 * button calls sendSms, and the confirm button calls changePhone. Both sendSms and changePhone
 * read prefix to choose the validation rule, and sendSms also sends it as the area number. A
 * successful SMS request disables the get-code button and starts a countdown that re-enables it
 * one minute later.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.DialogFragment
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
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.dip

/**
 * 手机验证，将输入的验证码回传给监听
 */
class LogoutPhoneDialog : BaseDialogFragment<String>() {
    /**
     * Read lazily from the default MMKV store under the key "userId", so nothing is read until the
     * first access.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Set to str_china_code in onViewCreated and overwritten by the country picker. It decides
     * whether the strict phone check or the minimum-length check applies, and it is sent as
     * areaNo.
     */
    private var prefix = ""
    /**
     * Runs 60000 ms with 1000 ms ticks and is started only after a successful SMS request. Every
     * callback goes through view!!, so it must not fire once the view is gone.
     */
    val countDownTimer = object : CountDownTimer((1000 * 60).toLong(), 1000L) {
        override fun onFinish() {
            view!!.findViewById<TextView>(R.id.tv_get_code).text = "重新获取"
            view!!.findViewById<TextView>(R.id.tv_get_code).isEnabled = true
        }
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59500 ms remaining shows as "59".
            view!!.findViewById<TextView>(R.id.tv_get_code).text = String.format("%s", (millisUntilFinished / 1000))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the window to 280 by 230 dp, converted to pixels with dip. The safe calls skip
        // these steps if there is no dialog or window.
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
        view.findViewById<TextView>(R.id.tv_title).text = ("手机验证")
        view.findViewById<TextView>(R.id.tv_change_phone).text = ("确认")
        // Resets to the default code each time the view is created, so an earlier picker choice
        // does not carry over.
        prefix = getString(R.string.str_china_code)
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Request code 0 matches the only branch handled in onActivityResult.
            startActivityForResult(
                Intent(
                    requireActivity(),
                    SelectCountryCodeActivity::class.java
                ), 0
            )
        }
        view.findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            sendSms()
        }
        view.findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            changePhone()
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, leaves the current prefix and label
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    data?.let {
                        prefix = it.getStringExtra("code")
                        view!!.findViewById<TextView>(R.id.tv_prefix).text = getString(R.string.str_country_code, prefix)
                    }
                }
            }
        }
    }

    /**
     * The checks run in this order: phone empty, phone format, code empty, code shorter than 4.
     * The first failure shows a toast and returns without calling the listener. For example, with
     * a non-default prefix, "1234567" fails because it has fewer than 8 characters.
     */
    private fun changePhone() {
        val phone = view!!.findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(
                requireActivity(),
                getString(R.string.error_phone_empty),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        val code = view!!.findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isEmpty()) {
            Toast.makeText(requireActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only a lower bound is enforced, so "12345" passes as well.
        if (code.length < 4) {
            Toast.makeText(requireActivity(), "请输入4位验证码", Toast.LENGTH_SHORT).show()
            return
        }
        // The listener gets which = 0 and the code but not the phone number. This dialog does not
        // check the code against the server.
        dialogListener?.onClick(0,code)
        dismissAllowingStateLoss()
    }

    /**
     * Applies the same phone checks as changePhone before any request is made.
     */
    private fun sendSms() {
        val phone = view!!.findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(
                requireActivity(),
                getString(R.string.error_phone_empty),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        showPD()
        // Posts the phone number, codeType "2" and the current prefix as areaNo to
        // smsRecord/sendSms.
        Api.get()
            .post(
                "smsRecord/sendSms",
                mapOf("phone" to phone, "codeType" to "2", "areaNo" to prefix)
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(requireActivity(), "发送成功", Toast.LENGTH_SHORT).show()
                    // Disabling the button blocks resends until the countdown's onFinish enables
                    // it again.
                    view!!.findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                    countDownTimer.start()
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks that would otherwise call view!! after the view is gone.
        // Any exception is printed rather than rethrown.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
