/*
 * Lists routes, each row with a name, a departure-to-arrival summary, a two-column grid of
 * per-service costs and a select toggle. onCreateViewHolder configures the nested grid once per
 * normal row, and onBind gives that grid a new LineCostAdapter on every bind. Tapping the toggle
 * flips the line's isSelected flag, redraws all rows and reports the new state to
 * onSelectChangedListener.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Line

class ChooseLineAdapter(mData: java.util.ArrayList<Line>) :
        HFRecyclerAdapter<Line>(mData, R.layout.item_list_line) {

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        val info = data.depCity + "出发-到达" + data.destCity
        holder.setText(R.id.tv_line_info, info)
        val costRv = holder.bind(R.id.rv_cost) as RecyclerView
        // A null cost list shows as an empty grid.
        costRv.adapter = LineCostAdapter(data.costList ?: arrayListOf())
        val selectTv = holder.bind(R.id.tv_select) as TextView
        selectTv.isSelected = data.isSelected
        selectTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // The view's selected flag was set from data.isSelected during bind, so its
                // inverse is the new state.
                val select = it.isSelected
                data.isSelected = !select
                notifyDataSetChanged()
                // position is the one captured when this row was bound.
                onSelectChangedListener?.onSelectChanged(position, !select)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only normal rows get the grid setup; other view types are returned as the base adapter
        // built them.
        if (TYPE_NORMAL == viewType) {
            val rv = holder.bind(R.id.rv_cost) as RecyclerView
            rv.setHasFixedSize(true)
            rv.layoutManager = GridLayoutManager(context, 2)
            rv.isNestedScrollingEnabled = false
        }
        return holder
    }

    var onSelectChangedListener: OnSelectChangedListener? = null

    interface OnSelectChangedListener {
        fun onSelectChanged(position: Int, selected: Boolean)
    }

}
