/*
 * Shows the driver's saved bank card from the default MMKV store and refreshes it after a change
 * flow. The card number and holder name are stored Base64 encoded, so they are decoded as UTF-8
 * and then masked with hideBankCard and hideName; the bank name is shown as stored. The change
 * button opens ValidPhoneActivity with type 2, and any OK result reloads the values from storage.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.hideBankCard
import cn.kt.baselib.utils.hideName

import com.calneto.wyc.driver.R
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_bank_card.*

import org.jetbrains.anko.startActivityForResult

class MyBankCardActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bank_card)
        setTitle("银行卡")
        tv_change_card.setOnClickListener {
            startActivityForResult<ValidPhoneActivity>(0, "type" to 2)
        }
        getData()
    }

    private fun getData() {
        val bankCard = MMKV.defaultMMKV().decodeString("bankCard", "")
        val bankName = MMKV.defaultMMKV().decodeString("bankName", "")
        val bankCardUserName = MMKV.defaultMMKV().decodeString("bankCardUserName", "")
        // Missing keys decode to the empty default, so decoding is skipped and the label keeps its
        // previous text.
        if (!bankCardUserName.isNullOrEmpty()) {
            tv_name.text = Base64.decode(bankCardUserName.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8).hideName()
        }
        tv_bank_name.text = bankName
        if (!bankCard.isNullOrEmpty()) {
            tv_bank_card.text = Base64.decode(bankCard.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8).hideBankCard()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            getData()
        }
    }
}
