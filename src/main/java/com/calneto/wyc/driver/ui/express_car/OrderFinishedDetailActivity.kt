/*
 * Shows a finished or cancelled order and lets the driver delete it. onCreate takes an Order
 * passed in the intent and renders it at once, or fetches one by id and renders it when the
 * response arrives. Both paths store the order in the shared order field before refreshUI reads
 * it. refreshUI shows a fee breakdown panel for states 8 and 9, or a cancellation panel for states
 * 20 to 22. Deleting goes through a confirm dialog and then a post request; on success the
 * activity returns RESULT_OK and closes.
 */
package com.calneto.wyc.driver.ui.express_car

import android.app.Activity
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_order_finished_detail.*

import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

//已完成/已取消订单 详情
class OrderFinishedDetailActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Starts as an empty Order and is replaced before refreshUI runs, so refreshUI must only be
     * called after one of the two assignments.
     */
    internal var order = Order()
    /**
     * Read once from the intent and defaults to 0 when absent, which hides the continue button.
     */
    private val type: Int by lazy { intent.getIntExtra("type", 0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finished_detail)
        setTitle("订单详情")
        tv_right.text = "删除"
        tv_right.setOnClickListener { showDeleteDialog() }

        tv_coninue.setOnClickListener {
            finish()
        }
        // A "data" extra skips the network call; otherwise the "id" extra is used, and a missing
        // id is sent as an empty string.
        if (intent.hasExtra("data")) {
            order = intent.getSerializableExtra("data") as Order
            refreshUI()
        } else {
            val orderId = intent.getStringExtra("id")
            showDialog()
            getData(orderId ?: "")
        }

        // Only type 1 shows the continue button, and that button only closes this screen.
        if (type == 1) {
            visible(tv_coninue)
        }else{
            gone(tv_coninue)
        }

    }

    private fun getData(orderId: String) {
        val params = mapOf("orderId" to orderId)
        Api.get().post("ec/driver/getOrderInfo", params.toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<Order>(this) {
            override fun onSuccess(data: Order?, msg: String?) {
                // A null payload leaves the earlier order and the views unchanged.
                data?.let {
                    order = it
                    refreshUI()
                }
            }

            override fun showToast() = true
        })
    }

    /**
     * The listener interface requires these callbacks; both do nothing here.
     */
    override fun onRefresh() {
    }

    override fun onLoadMore() {
    }

    internal fun refreshUI() {
        order.apply {
            tv_time.text = parseTime()
            tv_start_address.text = depAddress
            tv_end_address.text = destAddress

            if (order.mark.isNullOrEmpty()) {
                gone(tv_remark)
            } else {
                visible(tv_remark)
                tv_remark.text = order.mark
            }

            // Any state other than 8, 9, 20, 21 or 22 matches no branch, so neither panel's
            // visibility is set.
            when (order.state) {
                8,9 ->{
                    //订单金额明细
                    visible(rl_finish)
                    gone(rl_canceled)
                    val money = "${format(order.money)}元"
                    // The span covers only the last character, the unit 元. For example, if format
                    // gives "12.5", the text is "12.5元" with length 5, so characters 4 to 5 get
                    // size 14 and color_33.
                    tv_order_money.text = SpanBuilder(money).size(money.length - 1, money.length, 14).color(this@OrderFinishedDetailActivity, money.length - 1, money.length, R.color.color_33).build()

                    tv_start_fee.text = "${format(order.startFee)}元"//起步费
                    tv_mile_fee1.text = "里程费（${format(order.orderKm)}公里）"
                    tv_mile_fee.text = "${format(order.orderFee)}元"

                    tv_time_fee1.text = "时长费（${order.orderTimeMin}分钟）"
                    tv_time_fee.text = "${format(order.orderTimeFee)}元"

                    tv_wait_fee1.text = "等待费（${order.orderWaitMin}分钟）"
                    tv_wait_fee.text = "${format(order.orderWaitFee)}元"

                    tv_long_mile_fee1.text = "远途费（${format(order.orderLongKm)}公里）"
                    tv_long_mile_fee.text = "${format(order.orderLongFee)}元"

                    tv_night_mile_fee.text = "${format(order.orderNightKmFee)}元"

                    tv_night_fee.text = "${format(order.orderNightTimeFee)}元"

                    tv_coupon_fee.text = "${format(order.couponMoney)}元"
                }

                20,21,22 ->{
                    gone(rl_finish)
                    visible(rl_canceled)

                    when(order.state){
                        20->{
                            tv_cancel_by.text="用户取消"
                        }
                        21->{
                            tv_cancel_by.text="司机取消"
                        }
                        22->{
                            tv_cancel_by.text="平台取消"
                        }

                    }
                    // Uses the "#0.00" pattern, so a cancel fee of 3 should read "¥3.00".
                    tv_cost.text="¥"+format(order.cancelMoney,"#0.00")
                    tv_reason.text=order.reason
                    // Shows "无" when the cancel reason has no extra detail.
                    tv_detail.text= if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
                }
            }
        }
    }

    private fun showDeleteDialog(){
        ConfirmDialog().apply {
            // The message is passed to the dialog as the "msg" argument; the listener treats
            // position 1 as confirm.
            withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
            setDialogListener { position, data ->
                if (position == 1) deleteOrder()
            }
        }.show(supportFragmentManager, "del")
    }

    private fun deleteOrder() {
        showDialog()
        // The order's orderId is sent as parentOrderId; a null id becomes an empty string.
        val orderId = order.orderId ?: ""
        Api.get().post("driver/home/deleteParentOrder", mapOf("parentOrderId" to orderId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast() = true
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        // run executes its block even when data is null, so any call to onSuccess
                        // counts as a successful delete. The toast, setResult and finish calls all
                        // act on this activity.
                        data.run {
                            toast("删除成功")
                            // RESULT_OK lets the calling screen know the order was removed.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                })
    }
}
