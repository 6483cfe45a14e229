/*
 * Lets the driver mark several passengers of one trip as delivered in a single request. The trip
 * arrives in the "data" extra, its orders with a state below 8 are copied into mOrders and listed
 * with per-row select toggles plus a select-all toggle, both kept in step through isAllChecked.
 * Submitting posts the selected order ids, and on success the activity returns the trimmed trip as
 * its result and finishes.
 */
package com.calneto.wyc.driver.ui.express_car

import android.app.Activity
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
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.express_car.adapters.BatchPassengersAdapter
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_batch_arrived.*

import org.jetbrains.anko.dip

class BatchArrivedActivity : TitleActivity() {

    private val mOrders: ArrayList<Order> = arrayListOf()

    private val batchPassengersAdapter by lazy {
        BatchPassengersAdapter(mOrders)
    }
    /**
     * A missing "data" extra makes this cast throw on first access, which happens in getData
     * during onCreate.
     */
    val pOrder: TripOrder by lazy {
        intent.getSerializableExtra("data") as TripOrder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_arrived)
        setTitle("批量送达")

        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setAdapter(batchPassengersAdapter)
        ViewCompat.setElevation(rl_bottom, dip(2).toFloat())
        // Only clicks on the tv_select view recompute the select-all header from the current
        // selection flags in mOrders.
        batchPassengersAdapter.setOnItemClickListener { view, _ ->
            if (view?.id == R.id.tv_select) {
                refreshCheckState()
            }
        }

        tv_check_all.setOnClickListener {
            // Flips the header and forces every order to the same flag, then redraws all rows.
            isAllChecked = !isAllChecked
            it.isSelected = isAllChecked
            mOrders.forEach {
                it.isSelected = isAllChecked
            }
            batchPassengersAdapter.notifyDataSetChanged()
        }
        tv_action.setOnClickListener {
            // With nothing selected a toast is shown and no request is sent.
            val selectOrders = mOrders.filter { it.isSelected }
            if (selectOrders.isEmpty()) {
                Toast.makeText(this, "请选择要送达的乘客", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            batchPassengers(selectOrders)
        }

        getData()
    }

    private fun refreshCheckState() {
        // all() is true on an empty list, so with no deliverable passengers the header shows as
        // selected.
        isAllChecked = mOrders.all {
            it.isSelected
        }
        tv_check_all.isSelected = isAllChecked
    }

    private var isAllChecked: Boolean = false
    private fun getData() {
        mOrders.clear()
        // A null state counts as 0 and is kept, so state 7 stays listed while 8 or higher is
        // dropped; a null orderList leaves the list empty.
        pOrder.orderList?.filter { (it.state ?: 0) < 8 }?.let { mOrders.addAll(it) }
        batchPassengersAdapter.notifyDataSetChanged()
    }


    private fun batchPassengers(orders: List<Order>) {

        // Produces for example "a1,b2"; a null orderId contributes an empty entry, as in "a1,,b2".
        val ids = orders.joinToString(",") {
            it.orderId ?: ""
        }

        showDialog()
        Api.get().post(
            "completeTheTravelBatch",
            mapOf("ids" to ids).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                Toast.makeText(this@BatchArrivedActivity, "送达成功", Toast.LENGTH_SHORT).show()
                val d = Intent()
                // every listed passenger has been delivered
                if (mOrders.size == orders.size) {
                    d.putExtra("type", 1)
                }
                // getData copied references from orderList, so the selected orders are the same
                // instances and are removed from the trip returned to the caller.
                pOrder.orderList?.removeAll(orders)
                d.putExtra("data", pOrder)
                setResult(Activity.RESULT_OK, d)
                finish()
            }

            override fun showToast(): Boolean {
                return true
            }
        }
        )
    }
}
