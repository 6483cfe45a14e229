/*
 * Shows the driver's order history as a paged swipe-refresh list, fetched 20 orders per page from
 * the server by driver id. Tapping an order fetches its full details and opens one of several
 * screens, chosen by whether the order has a service line and by its state. Long-pressing asks for
 * confirmation and then deletes the order. The page counter is shared by getData, onRefresh and
 * onLoadMore, and screens started with request code 1 cause a reload from page 1 when they return.
 */
package com.calneto.wyc.driver.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.express_car.OrderFinishedDetailActivity
import com.calneto.wyc.driver.ui.express_car.PassengersActivity
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.user.adapter.OrderAdapter
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_order_list.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class OrderListActivity : TitleActivity(),
        SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Backing list handed to the adapter. It is only mutated in place and then followed by
     * notifyDataSetChanged, so the adapter keeps seeing the same list.
     */
    val mOrders = arrayListOf<Order>()
    private val orderAdapter by lazy {
        OrderAdapter(mOrders)
    }

    /**
     * Read from the default MMKV store on first use and sent as driverId with every list request.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * One-based page number, sent as "current". onLoadMore increments it before fetching, and
     * getData rolls it back when that page comes back empty.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(this)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.adapter = orderAdapter
        orderAdapter.setOnItemClickListener { _, position ->
            val order = mOrders[position]
            getOrderDetail(order)
        }
        orderAdapter.onItemLongClick = { showDeleteDialog(it) }

        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post(
                "ec/driver/getOrderList",
                mapOf(
                        "current" to page.toString(),
                        "driverId" to userId,
                        "size" to "20"
                ).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
            override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                // Clearing only on page 1 makes a refresh replace the list while later pages
                // append to it. The clear happens even when the response is empty, which leaves
                // the list blank.
                if (page == 1) {
                    mOrders.clear()
                }

                if (t.isNullOrEmpty()) {
                    if (page == 1)
                        mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
                    else {
                        // For example, if page 3 returns nothing, page drops back to 2, so the
                        // next load-more asks for page 3 again.
                        page--
                        mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }
                } else mOrders.addAll(t)

                orderAdapter.notifyDataSetChanged()
            }

            override fun showToast(): Boolean = true
        })
    }


    /**
     * type 1 opens the passengers screen instead of a detail screen. The default of 0 routes the
     * order by its state or service line.
     */
    private fun getOrderDetail(order: Order, type: Int = 0) {

        showDialog(canCancel = false)

        val orderId = order.id.orEmpty()
        val serviceLineId = order.serviceLineId.orEmpty()

        // Orders without a serviceLineId are fetched as a single Order. With one, the same
        // endpoint is asked for a list of sub-orders for that line.
        if (order.serviceLineId.isNullOrEmpty()) {
            Api.get().post(
                    "ec/driver/getOrderInfo",
                    mapOf(
                            "orderId" to orderId
                    ).toRequestBody()
            ).defaultScheduler().subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(t: Order?, msg: String?) {

                    t?.let {
                        when {
                            // The type check comes first, so type 1 opens the passengers screen
                            // whatever the order's state.
                            type == 1 ->    // 乘车人
                                startActivity<PassengersActivity>("data" to it)
                            // 已结束状态
                            it.state == 8 || it.state == 9 || it.state == 21 || it.state == 22 || it.state == 20 ->
                                startActivityForResult<OrderFinishedDetailActivity>(1, "data" to it)
                            else -> startActivityForResult<OrderDetailActivity>(1, "data" to it)
                        }
                    }

                }

                override fun showToast(): Boolean = true
            })
        } else {
            Api.get().post(
                    "ec/driver/getOrderInfo",
                    mapOf(
                            "orderId" to orderId,
                            "serviceLineId" to serviceLineId
                    ).toRequestBody()
            ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                    t?.let {
                        if (it.size != 0) {
                            //将父订单id传递过去
                            it.forEach { order ->
                                order.fid = orderId
                                // Each sub-order also gets the line id it was requested for.
                                order.thisLineId = serviceLineId
                            }
                            // Request code 1 makes the return from this screen reload the list
                            // through onActivityResult.
                            startActivityForResult<TheCityOrderDetailActivity>(1, "data" to it)
                        } else {
                            // An empty sub-order list opens nothing and only shows a toast. A null
                            // list does nothing at all.
                            Toast.makeText(this@OrderListActivity, "无子订单信息", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun showToast(): Boolean = true
            })

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The reload happens for any result code, including a cancel.
        if(requestCode == 1){
            onRefresh()
        }
    }


    private fun showDeleteDialog(order: Order) {
        ConfirmDialog().withArguments(
                "msg" to "您确定要删除该订单记录么？删除不可恢复！"
        ).apply {
            setDialogListener { p, _ ->
                if (p == 1) {
                    // Only p == 1 from the dialog triggers the delete. Any other value does
                    // nothing.
                    deleteOrder(order)
                }
            }
        }.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(order: Order) {
        // Deletion sends order.orderId, while the detail lookup uses order.id.
        val parentOrderId = order.orderId.orEmpty()
        showDialog(canCancel = false)
        Api.get().post(
                "driver/home/deleteParentOrder",
                mapOf("parentOrderId" to parentOrderId).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                Toast.makeText(this@OrderListActivity, "删除成功", Toast.LENGTH_SHORT).show()
                // The order is removed locally instead of re-fetching, so page is left unchanged.
                mOrders.remove(order)
                orderAdapter.notifyDataSetChanged()
            }

            override fun showToast(): Boolean = true
        })
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the refresh indicator once any request finishes.
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onRefresh() {
        // Clears a previous end-of-list message before reloading from the first page.
        mSwipeRefreshLayout.setLoadMoreText("")
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }
}
