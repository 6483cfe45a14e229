/*
 * Binds selected lines into rows, each with a nested two-column cost grid and a delete button.
 * onCreateViewHolder sets up the grid once for each new normal row. onBind then attaches a fresh
 * LineCostAdapter, and delete taps go to mOnItemClickListener with the bound position.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Line

class SelectedLineAdapter(mData: ArrayList<Line>) :
    HFRecyclerAdapter<Line>(mData, R.layout.item_list_selected_line) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only normal rows get the grid setup; other view types from the base class are returned
        // unchanged.
        if (viewType == TYPE_NORMAL) {
            val rv_cost = holder.bind<RecyclerView>(R.id.rv_cost)
            rv_cost.setHasFixedSize(true)
            rv_cost.layoutManager = GridLayoutManager(context, 2)
            rv_cost.isNestedScrollingEnabled = false
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, "${data.depCity}出发-到达${data.destCity}")
        val rv_cost = holder.bind<RecyclerView>(R.id.rv_cost)
        // A null cost list binds an empty grid, so no costs from a recycled row remain.
        val costList = data.costList ?: ArrayList()
        rv_cost.adapter = LineCostAdapter(costList)
        holder.setOnClickListener(R.id.tv_delete) {
            mOnItemClickListener?.onItemClick(it, position)
        }
    }


}
