/*
 * Binds orders into list rows and picks an intercity or an express layout by serviceLineId. Each
 * bind first sets the express type label and a long-press handler. The chosen branch then fills
 * the state text, the addresses and the state colour. The start time and the optional remark are
 * set last for both kinds. Long presses pass the bound order to onItemLongClick, which the owner
 * assigns.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

import org.jetbrains.anko.textColor

//订单分为  快车订单和城际订单
class OrderAdapter(mData: ArrayList<Order>) :
    HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {

    /** A long press on a row hands its order here (the history screen offers to delete it). */
    var onItemLongClick: ((Order) -> Unit)? = null

    @SuppressLint("SetTextI18n")
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        // The listener returns true, so the long press is consumed. It is set again on every bind,
        // so a recycled row reports its current order.
        holder.itemView.setOnLongClickListener { onItemLongClick?.invoke(data); true }
        val appointmentOrder = data.isAppointmentOrder
        // isAppointmentOrder 1 selects 快车预约; null or any other value selects 快车.
        holder.setText(
            R.id.tv_type, if (appointmentOrder == null || appointmentOrder != 1) "快车" else "快车预约"
        )

        val stateView = holder.bind<TextView>(R.id.tv_state)

        val serviceLineId = data.serviceLineId
        // A non-empty serviceLineId marks an intercity order, which overwrites tv_type. Null or empty
        // falls through to the express branch, which keeps the express type set above.
        if (serviceLineId != null && serviceLineId.isNotEmpty()) {//城际订单
            holder.setText(R.id.tv_type, "城际订单")
            // Intercity rows use tripStateStr and city names, where express rows use stateStr and
            // street addresses.
            stateView.text = data.tripStateStr()
            holder.setText(R.id.tv_start_addr, data.depCityName)
            holder.setText(R.id.tv_end_addr, data.destCityName)
            val state = data.state
            // Intercity state 4 is drawn in color_b0b; every other state, null included, uses
            // colorAccent.
            if (state != null && state == 4) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
        } else {//快车订单
            stateView.text = data.stateStr()
            holder.setText(R.id.tv_start_addr, data.depAddress)
            holder.setText(R.id.tv_end_addr, data.destAddress)
            val state = data.state
            // Express states 2 to 7 use colorAccent, states 8, 9 and 20 to 22 use color_b0b, and
            // any other value, null included, uses color_33; e.g. state 21 gets color_b0b and
            // state 10 gets color_33.
            if (state != null && state == 2) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 3) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 4) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 5) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 6) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 7) {
                stateView.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            } else if (state != null && state == 8) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else if (state != null && state == 9) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else if (state != null && state == 20) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else if (state != null && state == 21) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else if (state != null && state == 22) {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            } else {
                stateView.textColor = ContextCompat.getColor(context, R.color.color_33)
            }
        }

        holder.setText(R.id.tv_start_time, data.parseTime())
        val remarkView = holder.bind<TextView>(R.id.tv_order_remark)
        // The remark is hidden when mark is null or empty and made visible again otherwise, so a
        // recycled row never shows another order's remark.
        if (data.mark.isNullOrEmpty()) {
            gone(remarkView)
        } else {
            visible(remarkView)
            remarkView.text = data.mark
        }
    }
}
