/*
 * Shows the seat-subsidy figures for a trip order and lets the driver apply for them. onCreate
 * shows a dialog and calls getData. getData posts the order id to "getSeatSubsidies", fills four
 * text rows and sets the apply button from auditState. Tapping the button calls apply, which posts
 * the same id to "applySeatSubsidies". On success it opens ApplySubsidySuccessActivity and closes
 * this screen.
 */
package com.calneto.wyc.driver.ui.express_car

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_apply_subsidy.*
import org.jetbrains.anko.startActivityForResult

class ApplySubsidyActivity : TitleActivity() {

    /**
     * A missing "data" extra makes the non-null cast throw on first access.
     */
    private val order: TripOrder by lazy {
        intent.getSerializableExtra("data") as TripOrder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy)
        setTitle("申请空补")
        // The listener is set at once, but tv_apply is only made visible after getData succeeds.
        tv_apply.setOnClickListener {
            apply()
        }
        showDialog()
        getData()
    }

    private fun getData() {
        // A null order id is sent as an empty string, and apply does the same.
        val id = order.id ?: ""
        Api.get()
            .post("getSeatSubsidies", mapOf("parentOrderId" to id).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    resp?.apply {
                        val applyCost = optString("applyCost")
                        val applyMoney = optString("applyMoney")
                        val applyNum = optInt("applyNum")
                        val totalSeatNum = optInt("totalSeatNum")
                        val auditState = optInt("auditState")
                        // Seated passengers are total seats minus empty seats applied for, e.g.
                        // totalSeatNum 4 and applyNum 1 show 3.
                        tv_passengers_count.text = "已坐人数    ${totalSeatNum - applyNum}"
                        tv_empty_count.text = "空  位  数    $applyNum"
                        tv_unit_subsidy.text = "单空补贴    ¥$applyCost"
                        tv_all_subsidy.text = "补贴总额    ¥$applyMoney"
                        tv_apply.visible()
                        // 0 allows applying, 1 means already applied. Any other value is shown as
                        // pending, with the button disabled.
                        if (auditState == 0) {
                            tv_apply.isEnabled = true
                            tv_apply.text = "立即申请"
                        } else if (auditState == 1) {
                            /**
                             * 已完成空补申请
                             */
                            tv_apply.isEnabled = false
                            tv_apply.text = "已申请"
                        } else {
                            tv_apply.isEnabled = false
                            tv_apply.text = "申请中..."
                        }
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }

    private fun apply() {
        val id = order.id ?: ""
        showDialog()
        Api.get()
            .post("applySeatSubsidies", mapOf("parentOrderId" to id).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // Request code 0 is given, but this activity finishes at once, so Back from
                    // the success screen skips this one.
                    startActivityForResult<ApplySubsidySuccessActivity>(0)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }

}
