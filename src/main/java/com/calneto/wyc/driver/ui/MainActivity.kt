/*
 * Builds the home screen: a list of the driver's active orders loaded from the server, and a label
 * that the application updates as its push link goes up or down. onCreate registers this activity
 * as the application's link listener before setNetty starts the link, then signs in to chat and
 * loads the orders. onDestroy clears that listener. Tapping an order fetches its details and opens
 * the express or in-city detail screen with request code 1, and any return under that code reloads
 * the list.
 */
package com.calneto.wyc.driver.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.application.assist.setNetty
import com.calneto.wyc.driver.models.NettyServiceListening
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.user.UserInfoActivity
import com.calneto.wyc.driver.ui.user.adapter.HomeOrderAdapter
import com.calneto.wyc.driver.utils.toRequestBody
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * Home: the driver's orders still in service and the state of the push link.
 */
class MainActivity : BaseActivity(), NettyServiceListening {

    /**
     * The adapter reads this list directly, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val mOrders = arrayListOf<Order>()
    private val orderAdapter by lazy { HomeOrderAdapter(mOrders) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = orderAdapter
        orderAdapter.setOnItemClickListener { _, position -> openOrder(mOrders[position]) }
        tv_order_list.setOnClickListener { startActivity<OrderListActivity>() }
        tv_message.setOnClickListener { startActivity<MessageCenterActivity>() }
        tv_user.setOnClickListener { startActivity<UserInfoActivity>() }
        (application as? MApplication)?.apply {
            mNettyServiceListening = this@MainActivity
            setNetty()
            startLocation()
        }
        loginChat()
        getServiceOrders()
    }

    /**
     * Reloads the orders in service; callable from the push socket's thread.
     */
    fun getServiceOrders() {
        runOnUiThread {
            // Only page 1 with up to 20 orders is requested, and driverId is the value stored
            // under "userId".
            Api.get().post(
                "ec/driver/getOrderList",
                mapOf("current" to "1", "driverId" to MMKV.defaultMMKV().decodeString("userId"), "size" to "20").toRequestBody()
            ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Order>>(this@MainActivity) {
                override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                    mOrders.clear()
                    // Express orders (no service line) are dropped in states 8, 9, 20, 21 and 22,
                    // and in-city orders only in states 4 and 20. For example, an express order in
                    // state 4 stays while an in-city order in state 4 is dropped. A null response
                    // leaves the list empty.
                    t?.filter { it.state !in if (it.serviceLineId.isNullOrEmpty()) listOf(8, 9, 20, 21, 22) else listOf(4, 20) }
                        ?.let { mOrders.addAll(it) }
                    orderAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Reloads the list exactly as getServiceOrders does.
     */
    fun cancelThecityMainAction() = getServiceOrders()

    /** Signs in to chat with the account that login stored. */
    private fun loginChat() {
        val account = MMKV.defaultMMKV().decodeString("easeMobAccount")
        // Skips the login when no account is stored or the chat client already reports a
        // connection, and the password falls back to an empty string. Every callback is empty, so
        // a failed login is not reported.
        if (account.isNullOrEmpty() || EMClient.getInstance().isConnected) return
        EMClient.getInstance().login(account, MMKV.defaultMMKV().decodeString("easeMobPWD", ""), object : EMCallBack {
            override fun onSuccess() {}
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(progress: Int, status: String?) {}
        })
    }

    /** Opens an order in service: express by its id, in-city by its line's passengers. */
    private fun openOrder(order: Order) {
        showDialog(canCancel = false)
        // Both branches call the same endpoint. With serviceLineId added, the response is read as
        // a list of orders; otherwise it is read as one order.
        val params = mutableMapOf("orderId" to order.id.orEmpty())
        if (order.serviceLineId.isNullOrEmpty()) {
            Api.get().post("ec/driver/getOrderInfo", params.toRequestBody()).defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {
                    override fun onSuccess(t: Order?, msg: String?) {
                        t?.let { startActivityForResult<OrderDetailActivity>(1, "data" to it) }
                    }
                })
        } else {
            params["serviceLineId"] = order.serviceLineId.orEmpty()
            Api.get().post("ec/driver/getOrderInfo", params.toRequestBody()).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                    override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                        if (t.isNullOrEmpty()) {
                            toast("无子订单信息")
                            return
                        }
                        // Each child order gets the tapped order's id as fid and its line id as
                        // thisLineId before the list is passed on.
                        t.forEach {
                            it.fid = order.id.orEmpty()
                            it.thisLineId = order.serviceLineId.orEmpty()
                        }
                        startActivityForResult<TheCityOrderDetailActivity>(1, "data" to t)
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code under request 1 reloads, including a cancelled return.
        if (requestCode == 1) getServiceOrders()
    }

    override fun isNettyLink(isLink: Boolean) {
        tv_link.text = if (isLink) "已连接" else "连接中..."
    }

    override fun onDestroy() {
        (application as? MApplication)?.let { if (it.mNettyServiceListening == this) it.mNettyServiceListening = null }
        super.onDestroy()
    }
}
