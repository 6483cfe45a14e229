/*
 * Binds service lines into list rows, each with a nested two-column grid of cost entries and an
 * action button. onCreateViewHolder sets up the nested RecyclerView once for each new normal row.
 * onBind then puts in a fresh LineCostAdapter and sets the button text and selected state from
 * serviceState. Button taps go to the base adapter's mOnItemClickListener with the row position.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Line

class MyLineAdapter(mData: ArrayList<Line>) :
    HFRecyclerAdapter<Line>(mData, R.layout.item_list_my_line) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only normal item rows get the grid setup; other view types from the base class are
        // returned unchanged.
        if (viewType == TYPE_NORMAL) {
            val rv_cost = holder.bind<RecyclerView>(R.id.rv_cost)
            rv_cost.setHasFixedSize(true)
            rv_cost.layoutManager =
                GridLayoutManager(context, 2)
            rv_cost.isNestedScrollingEnabled = false
        }

        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, "${data.depCity}出发-到达${data.destCity}")
        val rv_cost = holder.bind<RecyclerView>(R.id.rv_cost)
        // A null costList becomes an empty list, so the nested grid is emptied and does not keep a
        // recycled row's costs.
        val costList = data.costList ?: ArrayList()
        rv_cost.adapter = LineCostAdapter(costList)
        val actionView = holder.bind<TextView>(R.id.tv_action)
        val serviceState = data.serviceState
        // serviceState 1 shows 暂停服务 and leaves the button unselected; null or any other value,
        // such as 0, shows 恢复线路 and marks the button selected.
        actionView.text = if (serviceState == null || serviceState != 1) "恢复线路" else "暂停服务"
        actionView.isSelected = serviceState == null || serviceState != 1
        actionView.setOnClickListener {
            // position is captured at bind time, so the listener reports the index the row had
            // when it was last bound.
            mOnItemClickListener?.onItemClick(it,position)
        }
    }
}
