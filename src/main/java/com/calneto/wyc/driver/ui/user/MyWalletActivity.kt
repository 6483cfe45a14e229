/*
 * Shows the driver's wallet summary. On creation it links three text views to their detail
 * screens, then requests the wallet home data once for the user id stored in MMKV. When a response
 * arrives it fills in the balance and a line giving total income and deductions. Nothing in this
 * class requests the data again after creation.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_wallet.*

import org.jetbrains.anko.startActivity

class MyWalletActivity : TitleActivity() {
    /**
     * Read lazily from the default MMKV instance on first use, which happens when getData builds
     * the request body, so the "userId" entry must already be stored by then.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        setTitle("我的钱包")
        //收入详情
        tv_income_detail.setOnClickListener {
            startActivity<IncomeDetailActivity>()
        }
        //查看扣款明细
        tv_deduct_money_detail.setOnClickListener {
            startActivity<DeductMoneyDetailActivity>()
        }
        //待结算记录
        tv_settlement_records.setOnClickListener {
            startActivity<SettlementRecordsActivity>()
        }
        // showDialog is called right before the request starts, and getData does not call it
        // itself.
        showDialog()
        getData()
    }

    private fun getData() {
        // Posts a body holding only the "id" field to driver/wallet/home, and the subscriber is
        // created with this activity.
        Api.get().post("driver/wallet/home", mapOf("id" to userId).toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this@MyWalletActivity) {
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                // A null response body leaves both text views as the layout set them.
                resp?.let {
                    val balanceMoney = it.optDouble("balanceMoney")
                    val cancelOrderMoney = it.optDouble("cancelOrderMoney")
                    val orderMoney = it.optDouble("orderMoney")
                    tv_balance.text = "￥${balanceMoney.format()}"
                    // The detail line combines two separate response fields, total historical
                    // income and the money deducted for cancelled orders and similar reasons, each
                    // passed through format().
                    tv_balance_detail.text = "历史总收入￥${orderMoney.format()}，因取消订单等原因扣款￥${cancelOrderMoney.format()}"
                }
            }

            override fun showToast(): Boolean = true
        })
    }
}
