package com.calneto.wyc.driver.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.NettyServiceListening
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.HomeOrderAdapter
import com.calneto.wyc.driver.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.runOnUiThread

/**
 * Home: the driver's orders still in service and the state of the push link.
 */
class MainActivity : BaseActivity(), NettyServiceListening {

    private val mOrders = arrayListOf<Order>()
    private val orderAdapter by lazy { HomeOrderAdapter(mOrders) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = orderAdapter
        (application as? MApplication)?.mNettyServiceListening = this
        getServiceOrders()
    }

    /**
     * Reloads the orders in service; callable from the push socket's thread.
     */
    fun getServiceOrders() {
        runOnUiThread {
            Api.get().post(
                "ec/driver/getOrderList",
                mapOf("current" to "1", "driverId" to MMKV.defaultMMKV().decodeString("userId"), "size" to "20").toRequestBody()
            ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Order>>(this@MainActivity) {
                override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                    mOrders.clear()
                    t?.filter { it.state !in listOf(8, 9, 20, 21, 22) }?.let { mOrders.addAll(it) }
                    orderAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    fun cancelThecityMainAction() = getServiceOrders()

    override fun isNettyLink(isLink: Boolean) {
        tv_link.text = if (isLink) "已连接" else "连接中..."
    }

    override fun onDestroy() {
        (application as? MApplication)?.let { if (it.mNettyServiceListening == this) it.mNettyServiceListening = null }
        super.onDestroy()
    }
}
