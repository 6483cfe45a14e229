/*
 * Confirms a submitted withdrawal and sends a result back to the caller when the screen closes.
 * Both buttons close it: "continue" sets continueBuy first, so finish adds a "type" extra of 1,
 * while "back to wallet" returns RESULT_OK with no data.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity

import com.calneto.wyc.driver.R

class WithdrawSuccessActivity : TitleActivity() {
    private var continueBuy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success_info)
        setTitle("完成提现")
        findViewById<TextView>(R.id.tv_state).text = "成功提交提现申请"
        findViewById<TextView>(R.id.tv_info).text = "等待平台审核打款"
        findViewById<TextView>(R.id.tv_continue_buy).text = "继续提现"
        findViewById<TextView>(R.id.tv_tip1).text =  "审核通过后2-7个工作日内完成打款"
        findViewById<TextView>(R.id.tv_tip2).text = "如遇到问题请及时联系平台客服"
        findViewById<TextView>(R.id.tv_continue_buy).setOnClickListener {
            continueBuy = true
            finish()
        }
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            finish()
        }
    }

    /**
     * The result is set here rather than in the click listeners, so every call to finish returns
     * RESULT_OK and only the extra depends on continueBuy.
     */
    override fun finish() {
        if (continueBuy) {
            val data = Intent()
            data.putExtra("type", 1)
            setResult(Activity.RESULT_OK, data)
        } else {
            setResult(Activity.RESULT_OK)
        }

        super.finish()
    }
}
