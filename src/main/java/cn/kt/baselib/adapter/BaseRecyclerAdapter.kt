/*
 * Adapts a list to RecyclerView with one row layout: onCreateViewHolder inflates it,
 * onBindViewHolder adds a click handler and hands the item to the subclass's onBind, and clicks
 * travel through onItemClick to the optional listener.
 */
package cn.kt.baselib.adapter

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder

/**
 * One row layout bound to each item of mData; a row click reports the item's position.
 */
abstract class BaseRecyclerAdapter<T>(var mData: ArrayList<T>, @LayoutRes protected val layoutId: Int) :
    RecyclerView.Adapter<ViewHolder>() {

    /**
     * Set by the first onCreateViewHolder; reading it before any row exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        protected set

    protected var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(l: OnItemClickListener?) {
        mOnItemClickListener = l
    }

    abstract fun onBind(holder: ViewHolder, position: Int, data: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // adapterPosition is read at click time, so a row moved since binding reports where it is
        // now.
        holder.itemView.setOnClickListener { onItemClick(it, holder.adapterPosition) }
        onBind(holder, position, mData[position])
    }

    /**
     * Open so subclasses can add work before the listener call while keeping its delivery.
     */
    protected open fun onItemClick(v: View, pos: Int) {
        mOnItemClickListener?.onItemClick(v, pos)
    }

    override fun getItemCount(): Int = mData.size

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnItemClickListener {
        fun onItemClick(v: View?, pos: Int)
    }
}
