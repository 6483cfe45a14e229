/*
 * Lets the driver withdraw wallet balance to a bound bank card. Balance and this week's earnings
 * come from intent extras, or from a wallet-home request when the extras are missing, and the
 * withdrawable amount is balance minus weekly earnings. Submitting validates the typed amount,
 * asks for a payment password in a dialog, then posts the withdrawal with the password's MD5.
 * Success opens a result screen under request code 2, whose result either reloads the data or
 * closes this screen, while a wrong password offers a retry or a phone validation screen.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.dialogs.PayPwdDialog
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class WithdrawActivity : TitleActivity() {

    /**
     * Read once from the default MMKV store; when absent, requests send an empty string instead.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private var balanceMoney = 0.0//余额
    private var weekOrderMoney = 0.0//本周收益
    /**
     * Stays empty until set from an intent extra or the server response, and is inserted into the
     * tip text.
     */
    private var weekSettlementDay = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setTitle(getString(R.string.wallet_withdraw))
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            checkWithdraw()
        }
        refreshTip()
        // Both extras are needed to skip the network load; otherwise the amounts stay 0.0 until
        // getData returns.
        if (intent.hasExtra("balanceMoney") && intent.hasExtra("weekOrderMoney")) {
            balanceMoney = intent.getDoubleExtra("balanceMoney", 0.0)
            weekOrderMoney = intent.getDoubleExtra("weekOrderMoney", 0.0)
            // Clamped only for display: balance 500 and weekly 650 give -150, shown as 0.
            var m: Double = balanceMoney - weekOrderMoney
            if (m < 0) {
                m = 0.0
            }
            findViewById<TextView>(R.id.tv_info).text = String.format("最大可提现:¥%s,有¥%s为本周收益需下周才能提现！", m.format(), weekOrderMoney.format())
        } else {
            showDialog()
            getData()
        }
    }

    private fun refreshTip() {
        // The stored card number is Base64 text; it is decoded and cut to its last four
        // characters. With no card stored, the tip keeps its layout text.
        val cardNo = MMKV.defaultMMKV().decodeString("bankCard")
        if (!cardNo.isNullOrEmpty()) {
            var card: String = String(Base64.decode(cardNo.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8)
            if (card.length > 4) {
                card = card.substring(card.length - 4, card.length)
            }
            val bankName = MMKV.defaultMMKV().decodeString("bankName")
            // getData sets the field before calling this method, so an existing extra overrides
            // the server value.
            if (intent.hasExtra("weekSettlementDay")) {
                weekSettlementDay = intent.getStringExtra("weekSettlementDay")
            }
            findViewById<TextView>(R.id.tv_tip).text = String.format("每周${weekSettlementDay}可提现上周及以前的收益，提现将于2-7个工作日内至您绑定的尾号为%s的%s卡中！", card, bankName)
        }
    }

    private fun getData() {
        Api.get().post(
                "driver/wallet/home",
                mapOf("id" to (userId ?: "")).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(resp: JsonObject?, msg: String?) {
                // A null response leaves the earlier amounts and text untouched.
                resp?.let {
                    balanceMoney = it.optDouble("balanceMoney")
                    weekOrderMoney = it.optDouble("weekOrderMoney")
                    weekSettlementDay = it.optString("weekSettlementDay")
                    var m: Double = balanceMoney - weekOrderMoney
                    if (m < 0) {
                        m = 0.0
                    }
                    findViewById<TextView>(R.id.tv_info).text = String.format("最大可提现:¥%s,有¥%s为本周收益需下周才能提现！", m.format(), weekOrderMoney.format())
                    refreshTip()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 2 is the success screen. Non-null data reloads and stays here; null data passes
        // RESULT_OK up and closes. Code 3 is not handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data != null) {
                showDialog()
                getData()
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }


    private fun checkWithdraw() {
        var m: String = findViewById<EditText>(R.id.et_money).text.toString().trim()
        if (m.isEmpty()) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show()
            return
        }

        // Unparseable input leaves 0.0, which one of the checks below then rejects.
        var dm = 0.0
        try {
            dm = m.toDouble()
        } catch (e: Exception) {

        }


        // Uses the unclamped difference, so when weekly earnings exceed the balance, every
        // positive amount is rejected here.
        if (dm > balanceMoney - weekOrderMoney) {
            Toast.makeText(this, "提现金额大于可提现金额 ，请重新输入", Toast.LENGTH_SHORT).show()
            return
        }

        // With 500 available, 80 stops here and 120 goes on to the password step.
        if (dm < 100) {
            Toast.makeText(this, "提现金额需大于100元，请重新输入", Toast.LENGTH_SHORT).show()
            return
        }
        // The trimmed text is sent as typed, not the parsed number.
        showPayPwdDialog(m)
    }

    private fun showPayPwdDialog(money: String) {
        val payPwdDialog = PayPwdDialog().withArguments("money" to money)
        payPwdDialog.setDialogListener { which: Int, pwd: String? ->
            if (which == 1) {
                withdraw(money, pwd)
            }
        }
        payPwdDialog.show(supportFragmentManager, "ppd")
    }

    private fun withdraw(money: String, payPwd: String?) {
        showDialog()
        // The password is hashed before sending, and a null password is hashed as an empty string.
        Api.get().post("driver/wallet/balanceWithdraw", mapOf("moeny" to money, "payPwd" to (payPwd ?: "").md5(), "driverId" to (userId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // Its result comes back through onActivityResult under code 2.
                        startActivityForResult<WithdrawSuccessActivity>(2)
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Code 2, or code 1 with the wrong-password message, counts as a bad
                        // password; other errors get only the base handling.
                        if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
                            val confirmDialog = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                            confirmDialog.setDialogListener { which, _ ->
                                if (which == 0) {
                                    // Retry reads the amount field again and reruns every check
                                    // before the password dialog reappears.
                                    checkWithdraw()
                                } else {
                                    startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                                }
                            }
                            confirmDialog.show(supportFragmentManager, "cd")
                        }
                    }

                })
    }
}
