/*
 * Shows each cost entry as service:cost元/人, with the cost and its unit in the accent colour.
 */
package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.SpanBuilder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Cost

class LineCostAdapter(mData: java.util.ArrayList<Cost>) :
        HFRecyclerAdapter<Cost>(mData, R.layout.item_grid_line_cost) {

    override fun onBind(holder: ViewHolder, position: Int, data: Cost) {
        val sb = StringBuilder()
        sb.append(data.serviceType).append(":").append(data.cost)
                .append("元/人")
        // The colour starts at the length minus the three unit characters minus the cost: service
        // A with cost 80 gives A:80元/人, length 7, so characters 2 to 7 are coloured.
        val spanStr = sb.toString()
        // Highlight the cost together with its unit suffix
        val sp = SpanBuilder(spanStr)
                .color(context, spanStr.length - 3 - (data.cost?.length ?: 0),
                        spanStr.length, R.color.colorAccent)
                .build()
        holder.setText(R.id.tv_content, sp)
    }
}
