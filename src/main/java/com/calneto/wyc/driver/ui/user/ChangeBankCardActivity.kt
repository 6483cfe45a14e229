/*
 * Collects the cardholder name, ID number, card number and bank name, and checks them in that
 * order. The first failed check shows a toast and stops. When all checks pass, the card number, ID
 * number and name are Base64-encoded and posted with the driver id and the plain bank name to
 * driver/wallet/bindBank. On success the card details are saved in MMKV and the screen closes with
 * RESULT_OK.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

class ChangeBankCardActivity : TitleActivity() {

    /**
     * Read from the default MMKV store the first time the request map is built, not when the
     * screen opens; it is null when nothing is stored under "userId".
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_bank_card)
        setTitle("更换银行卡")
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            changeCard()
        }
    }

    private fun changeCard() {
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idCard = findViewById<EditText>(R.id.et_id_card).text.toString().trim()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the length is checked, so 15 or 18 characters of any kind pass, while 17 characters
        // are refused.
        if (idCard.length != 15 && idCard.length != 18) {
            Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        if (bankCard.isEmpty()) {
            Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only a lower bound is checked: 16 or more characters pass and 15 are refused, whatever
        // the characters are.
        if (bankCard.length < 16) {
            Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
            return
        }
        val bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
        if (bankName.isEmpty()) {
            Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // NO_WRAP keeps each encoded value on a single line, with no trailing newline in the
        // request field.
        val cardNo = Base64.encodeToString(bankCard.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val idc =Base64.encodeToString(idCard.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val ownerName = Base64.encodeToString(name.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        showDialog()
        Api.get()
            .post("driver/wallet/bindBank",
                mapOf(
                    "driverId" to userId,
                    "bankName" to bankName,
                    "cardNo" to cardNo,
                    "idCard" to idc,
                    "ownerName" to ownerName
                ).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this){
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // The card number and owner name are stored in their Base64 form, as sent. The
                    // bank name is stored as plain text, so anything reading these keys must
                    // decode only the first two.
                    MMKV.defaultMMKV().encode("bankCard", cardNo)
                    MMKV.defaultMMKV().encode("bankName", bankName)
                    MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
                    // RESULT_OK tells the launching screen that the binding succeeded. Leaving by
                    // back press gives no such result.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean = true
            })
    }
}
