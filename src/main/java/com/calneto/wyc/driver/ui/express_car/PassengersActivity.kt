/*
 * Shows, as a plain list, the passengers of the trip passed in the launching intent. The TripOrder
 * is read lazily from the "data" extra, and its orderList is copied into mPassengers, the list
 * given to the adapter, once during onCreate. Mode None turns off the pull gestures, so onRefresh
 * and onLoadMore have nothing to react to.
 */
package com.calneto.wyc.driver.ui.express_car

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.ui.user.adapter.PassengerAdapter
import kotlinx.android.synthetic.main.activity_refresh_list.*
import org.jetbrains.anko.dip

/**
 * 查看乘客
 */
class PassengersActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * The extra must hold a TripOrder; a missing or different value fails this cast on first
     * access, which happens in getData during onCreate.
     */
    private val order by lazy { intent.getSerializableExtra("data") as TripOrder }

    /**
     * This list is passed to the adapter as its data, so getData must fill this same instance.
     */
    private val mPassengers = arrayListOf<Order>()

    private val passengerAdapter by lazy { PassengerAdapter(mPassengers) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        title = "查看乘客"
        mSwipeRefreshLayout.setPadding(0, dip(8), 0, 0)
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(this)
        mSwipeRefreshLayout.mode = SwipeRefreshRecyclerLayout.Mode.None
        mSwipeRefreshLayout.onRefreshListener = this
        // The adapter is attached before getData runs, so the notify call there reaches a bound
        // adapter.
        mSwipeRefreshLayout.adapter = passengerAdapter
        getData()
    }

    private fun getData() {
        // A null orderList leaves the list empty, and the adapter is still notified.
        order.orderList?.let { mPassengers.addAll(it) }
        passengerAdapter.notifyDataSetChanged()
    }

    override fun onRefresh() {

    }

    override fun onLoadMore() {

    }
}
