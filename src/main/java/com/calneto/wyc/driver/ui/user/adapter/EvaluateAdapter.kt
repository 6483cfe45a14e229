/*
 * Shows ratings, each row with the written comment, the date, a star score and the chosen tags in
 * a wrapping flex layout. onCreateViewHolder configures the nested tag list once per normal row.
 * onBind splits the tag string on '|' and hands that list to a new EvaluateTagAdapter on every
 * bind. Views are shown or hidden on each bind, so a recycled row matches its new rating.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Evaluate
import com.google.android.flexbox.FlexboxLayoutManager

class EvaluateAdapter(mData: java.util.ArrayList<Evaluate>) :
        HFRecyclerAdapter<Evaluate>(mData, R.layout.item_list_evaluate) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        if (viewType == TYPE_NORMAL) {
            val mRecyclerView = holder.bind(R.id.mRecyclerView) as RecyclerView
            mRecyclerView.setHasFixedSize(true)
            mRecyclerView.isNestedScrollingEnabled = false
            mRecyclerView.layoutManager = FlexboxLayoutManager(context)
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Evaluate) {
        val contentTv = holder.bind(R.id.tv_content) as TextView
        // With no written comment the text view is removed from the layout.
        if (data.detail.isNullOrEmpty())
            contentTv.gone()
        else {
            contentTv.text = data.detail
            contentTv.visible()
        }
        //时间
        holder.setText(R.id.tv_time, data.createTime?.let { it.parserTime().toTime("yyyy-MM-dd") })
        //评分
        val ratingBar = holder.bind(R.id.rb_score) as RatingBar
        // A missing score shows as zero stars.
        ratingBar.rating = data.serviceScore?.toFloat() ?: 0f
        //标签
        val tags = arrayListOf<String>()
        if (!data.templateContent.isNullOrEmpty()) {
            // Kotlin splits on the literal bar: 'clean|on time' yields two tags, and 'a||b' yields
            // three, one of them empty.
            val ops = data.templateContent?.split("|")
            if (ops != null && ops.isNotEmpty()) {
                tags.addAll(ops)
            }
        }
        val mRecyclerView = holder.bind(R.id.mRecyclerView) as RecyclerView
        val mTagAdapter = EvaluateTagAdapter(tags)
        mRecyclerView.adapter = mTagAdapter
        // With no tags the grid is hidden so the row collapses.
        if (tags.isNullOrEmpty())
            mRecyclerView.gone()
        else
            mRecyclerView.visible()
        // With neither comment nor tags, the text view is shown again but empty, undoing the
        // gone() above.
        if (data.detail.isNullOrEmpty() && data.templateContent.isNullOrEmpty()) {
            contentTv.text = ""
            contentTv.visible()
        }
    }
}
