/*
 * Collects a cancellation reason from a radio group plus free text and posts it to cancel the
 * order whose id arrives in the "id" extra. A reason must be chosen, and text is required only
 * when rb5 is the chosen one. On success the caller gets RESULT_OK with no data and the screen
 * finishes.
 */
package com.calneto.wyc.driver.ui.express_car

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody

import kotlinx.android.synthetic.main.activity_cancel_order.*

class CancelOrderActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        setTitle("取消原因")

        tv_submit.setOnClickListener {
            submit()
        }
    }

    private val id: String? by lazy {
        intent.getStringExtra("id")
    }

    private fun submit() {

        // RadioGroup reports -1 when no button is checked.
        val cid = rg.getCheckedRadioButtonId()
        if (cid == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val content = et_content.text.toString().trim()
        // Description text is mandatory only for rb5; for other reasons it may be empty and is
        // still sent.
        if (rb5.isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The reason sent is the visible label of the checked button, not its id.
        val cView = rg.findViewById<RadioButton>(cid)
        val reason = cView.text.toString()
        showDialog()

        // The request marks the cancellation as made by the driver, and a missing order id is sent
        // as an empty string.
        Api.get().post(
            "ec/userOrder/cancelOrder",
            mapOf(
                "reason" to reason,
                "reasonMark" to content,
                "isCancelDriver" to "1",
                "orderId" to (id ?: "")
            ).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<String>(this) {
            override fun onSuccess(resp: String?, msg: String?) {
                Toast.makeText(this@CancelOrderActivity, "订单取消成功", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun showToast(): Boolean {
                return true
            }
        })
    }
}
