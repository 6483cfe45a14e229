/*
 * Lists orders, treating any order with a non-empty serviceLineId as intercity. Intercity rows
 * show trip state and city names, and the others show order state and departure and destination
 * addresses.
 */
package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

class HomeOrderAdapter(mData: java.util.ArrayList<Order>) :
        HFRecyclerAdapter<Order>(mData, R.layout.item_list_home_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val intercity = !data.serviceLineId.isNullOrEmpty()
        holder.setText(R.id.tv_type, if (intercity) "城际订单" else "快车")
        holder.setText(R.id.tv_state, if (intercity) data.tripStateStr() else data.stateStr())
        holder.setText(R.id.tv_start_addr, if (intercity) data.depCityName else data.depAddress)
        holder.setText(R.id.tv_end_addr, if (intercity) data.destCityName else data.destAddress)
        // Both kinds take their start time from the order's parseTime.
        holder.setText(R.id.tv_start_time, data.parseTime())
    }


}
