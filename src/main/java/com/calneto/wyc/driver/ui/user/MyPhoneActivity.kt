/*
 * Shows the user's bound phone number, masked and prefixed with its country code, from values
 * stored in MMKV. It also opens a dialog for changing that number. getPhoneInfo re-reads storage
 * and redraws the text on create and again when the dialog reports which == 1.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.hidePhone

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.dialogs.ChangeBoundPhoneDialog
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_phone.*

class MyPhoneActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_phone)
        setTitle("手机号")
        tv_change_phone.setOnClickListener {
            ChangeBoundPhoneDialog().apply {
                setDialogListener { which, _ ->
                    if (which == 1) {
                        getPhoneInfo()
                    }
                }
            }.show(supportFragmentManager, "cbp")
        }
        getPhoneInfo()
    }

    fun getPhoneInfo() {
        // Falls back to an empty code when none is stored.
        val phoneCode: String = MMKV.defaultMMKV().decodeString("userPhoneCode", "")
        val phone = MMKV.defaultMMKV().decodeString("userPhone")
        // The number is masked by hidePhone before it is put into the str_current_phone text.
        setPhoneStyle(getString(R.string.str_current_phone, "+$phoneCode ${phone.hidePhone()}"))
    }

    private fun setPhoneStyle(text: String) {
        // The span runs from index 8 to the end, enlarged to size 16 and styled. The first 8
        // characters stay plain, so this depends on the length of the resource text's prefix.
        tv_phone.text = SpanBuilder(text)
                .size(8, text.length, 16).style(8, text.length)
                .build()
    }
}
