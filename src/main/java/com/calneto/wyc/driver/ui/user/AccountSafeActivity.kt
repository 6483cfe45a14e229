/*
 * Account security screen that sends the driver to the phone, login password and trade password
 * flows. On create it shows a dialog the user cannot cancel and asks the wallet endpoint whether a
 * bank card exists. The answer is stored in bindCard, which decides where the trade password row
 * leads. When card binding returns OK, the same query runs again. onResume rebuilds the masked
 * phone line from MMKV each time the screen comes back to the front.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivityForResult

class AccountSafeActivity : TitleActivity() {
    private val type: String? by lazy { MMKV.defaultMMKV().decodeString("userType") }

    // Whether a bank card is bound; decides where the trade password entry leads
    private var bindCard = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_safe)
        setTitle(getString(R.string.account_safe))
        findViewById<TextView>(R.id.tv_phone).setOnClickListener {
            startActivityForResult<MyPhoneActivity>(1)
        }
        findViewById<TextView>(R.id.tv_pwd).setOnClickListener {
            startActivityForResult<ValidCodeActivity>(2, "type" to 1)
        }
        findViewById<TextView>(R.id.tv_trade_pwd).setOnClickListener {
            // bindCard stays false until getWalletInfo succeeds, so a tap that comes before the
            // response opens card binding.
            if (bindCard) {
                startActivityForResult<ValidTradePwdActivity>(3)
            } else {
                startActivityForResult<BindBankCardActivity>(4)
            }
        }
        visible(findViewById<TextView>(R.id.tv_trade_pwd))
        visible(findViewById<View>(R.id.line3))
        showDialog(canCancel = false)
        getWalletInfo()
    }

    override fun onResume() {
        super.onResume()
        // The empty default keeps a missing prefix out of the text. For example, a prefix of 86
        // gives "+86 " followed by the masked phone.
        val prefix = MMKV.defaultMMKV().decodeString("userPhoneCode", "")
        val phone = MMKV.defaultMMKV().decodeString("userPhone")
        findViewById<TextView>(R.id.tv_phone1).text = "+" + prefix + " " + phone.hidePhone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 4, the card binding flow, triggers a refresh. Results from the phone,
        // password and trade password screens are ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            showDialog(canCancel = false)
            getWalletInfo()
        }
    }

    private fun getWalletInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The request posts the stored userId as the "id" field. The response arrives through
        // RespSubscriber, bound to this activity.
        defaultScheduler(
                Api.get()
                        .post("driver/wallet/home", toRequestBody(mapOf("id" to userId)))
        ).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                resp?.let {
                    // A card counts as bound only when the response has a "cardNo" key. A null
                    // response leaves bindCard at its previous value.
                    bindCard = it.has("cardNo")
                }
            }

            override fun showToast(): Boolean {
                return true
            }
        })
    }
}
