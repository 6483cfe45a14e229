/*
 * Puts an optional header view at adapter position 0 and shifts every data row down by one.
 * getItemViewType marks the header, onCreateViewHolder wraps the header view itself, and
 * onBindViewHolder converts adapter positions back to data indices before onBind and clicks see
 * them.
 */
package cn.kt.baselib.adapter

import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder

/**
 * A BaseRecyclerAdapter with an optional header row above the data. Positions given to onBind and
 * to the click listener are data positions; a click also records itemClickPosition.
 */
abstract class HFRecyclerAdapter<T>(mData: ArrayList<T>, layoutId: Int) : BaseRecyclerAdapter<T>(mData, layoutId) {

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_NORMAL = 0
    }

    private var headerView: View? = null

    var itemClickPosition = -1

    fun setHeaderView(view: View) {
        headerView = view
        notifyDataSetChanged()
    }

    /**
     * 1 when a header is set, else 0; every position conversion subtracts this.
     */
    private fun headerCount() = if (headerView == null) 0 else 1

    override fun getItemViewType(position: Int): Int =
        if (position < headerCount()) TYPE_HEADER else TYPE_NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val header = headerView
        if (viewType == TYPE_HEADER && header != null) {
            context = parent.context
            (header.parent as? ViewGroup)?.removeView(header)
            return ViewHolder(header)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The header is shown as given and never bound.
        if (getItemViewType(position) == TYPE_HEADER) return
        // With a header, adapter position 3 is data index 2.
        val dataPosition = position - headerCount()
        holder.itemView.setOnClickListener {
            val clickedPosition = holder.adapterPosition - headerCount()
            // With a header, a row at adapter position 1 reports 0; NO_POSITION (-1) becomes -2
            // and is dropped.
            if (clickedPosition >= 0) onItemClick(it, clickedPosition)
        }
        onBind(holder, dataPosition, mData[dataPosition])
    }

    override fun onItemClick(v: View, pos: Int) {
        itemClickPosition = pos
        super.onItemClick(v, pos)
    }

    /**
     * Data size plus the header row, so an empty list with a header still has one row.
     */
    override fun getItemCount(): Int = mData.size + headerCount()
}
