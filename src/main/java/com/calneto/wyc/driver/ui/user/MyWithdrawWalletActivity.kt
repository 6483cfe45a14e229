/*
 * Shows the wallet with its withdrawal and bank-card entry points. getData loads the wallet home
 * data for the stored user id and keeps the balance, weekly order money and settlement day in
 * fields. It sets bindCard from whether the response contains cardNo, saves the card details to
 * MMKV when they are present, and then calls refreshBindState. The withdraw and bank-card click
 * handlers both branch on bindCard, so until the first successful response they act as if no card
 * is bound. Any result returned with RESULT_OK shows the dialog and calls getData again, which
 * reloads the fields and labels.
 */
package com.calneto.wyc.driver.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_wallet2.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 钱包页
 */
class MyWithdrawWalletActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Stays 0.0 until getData succeeds, and is passed to WithdrawActivity under the extra key
     * "balanceMoney".
     */
    var balanceMoney = 0.0
    var weekOrderMoney = 0.0
    /**
     * Stays an empty string until the first successful response.
     */
    var weekSettlementDay = ""
    /**
     * Set only in getData, so it reflects the most recent response.
     */
    var bindCard = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet2)
        setTitle("我的钱包")
        // Gives the title bar an elevation of 5dp, which anko's dip converts to pixels for the
        // current screen density.
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        tv_withdraw.setOnClickListener {
            // Withdrawal opens only when a card is bound, and it uses request code 0 so that a
            // RESULT_OK return reloads the wallet.
            if (bindCard) {
                //绑定了银行卡
                startActivityForResult<WithdrawActivity>(0, "weekSettlementDay" to weekSettlementDay, "weekOrderMoney" to weekOrderMoney,
                        "balanceMoney" to balanceMoney)
            } else {
                //未绑定银行卡
                val dialog = ConfirmDialog().withArguments("left" to "暂不绑定", "right" to "立即绑定", "msg" to "需先绑定银行卡和设置交易密码后才能进行提现操作！")
                // Only position 1 starts BindBankCardActivity, with request code 4; any other
                // position does nothing in this listener.
                dialog.setDialogListener { position, v ->
                    when (position) {
                        1 -> {
                            //绑定银行卡
                            startActivityForResult<BindBankCardActivity>(4)
                        }
                    }
                }
                // The dialog is shown through the support fragment manager under the tag "cd".
                dialog.show(supportFragmentManager, "cd")
            }
        }
        tv_income_detail.setOnClickListener {
            startActivity<IncomeDetailActivity>()
        }
        //查看扣款明细
        tv_deduct_money_detail.setOnClickListener {
            startActivity<DeductMoneyDetailActivity>()
        }
        tv_withdraw_records.setOnClickListener {
            startActivity<WithdrawRecordsActivity>()
        }
        tv_bank_card.setOnClickListener {
            // A bound card opens MyBankCardActivity with plain startActivity, so coming back from
            // it does not reload. An unbound card uses request code 4, so a RESULT_OK return does
            // reload.
            if (bindCard) {
                //绑定了银行卡
                startActivity<MyBankCardActivity>()
            } else {
                //未绑定银行卡
                startActivityForResult<BindBankCardActivity>(4)
            }
        }
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post("driver/wallet/home", mapOf("id" to userId).toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this@MyWithdrawWalletActivity) {
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                resp?.let {
                    // These three fields are what the withdraw click handler passes on to
                    // WithdrawActivity.
                    balanceMoney = it.optDouble("balanceMoney")
                    weekOrderMoney = it.optDouble("weekOrderMoney")
                    weekSettlementDay = it.optString("weekSettlementDay")
                    val cancelOrderMoney = it.optDouble("cancelOrderMoney")
                    val orderMoney = it.optDouble("orderMoney")
                    tv_balance.text = "￥${balanceMoney.format()}"
                    tv_balance_detail.text = "历史总收入￥${orderMoney.format()}，因取消订单等原因扣款￥${cancelOrderMoney.format()}"
                    // Gson's has() only checks that the key is present, so a cardNo sent as JSON
                    // null still counts as a bound card.
                    bindCard = it.has("cardNo")
                    if (bindCard) {
                        //已绑定银行卡 记录银行卡信息
                        val cardNo = it.optString("cardNo")
                        val bankName = it.optString("bankName")
                        val ownerName = it.optString("ownerName")
                        // When there is no cardNo, the card details saved earlier under these
                        // three keys stay in MMKV unchanged.
                        MMKV.defaultMMKV().encode("bankCard", cardNo)
                        MMKV.defaultMMKV().encode("bankName", bankName)
                        MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
                    }
                    //刷新绑定状态
                    refreshBindState()

                }
            }

            override fun showToast(): Boolean = true
        })
    }

    /**
     * Called only after a response has updated bindCard, so before that tv_bind_state shows
     * whatever the layout gives it.
     */
    fun refreshBindState() {
        if (bindCard) {
            tv_bind_state.text = "已绑定"
            tv_bind_state.setTextColor(ContextCompat.getColor(this, R.color.color_99))
        } else {
            tv_bind_state.text = "未绑定"
            tv_bind_state.setTextColor(ContextCompat.getColor(this, R.color.red))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so a RESULT_OK from either the withdraw or the bind
        // screen reloads the wallet, while any other result leaves the current values as they are.
        if (resultCode == RESULT_OK) {
            //刷新
            showDialog()
            getData()
        }
    }

}
