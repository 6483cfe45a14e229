/*
 * Shows each rating tag string as a single text row; EvaluateAdapter uses it for the tags inside
 * its rows.
 */
package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R

class EvaluateTagAdapter(mData: java.util.ArrayList<String>) :
        HFRecyclerAdapter<String>(mData, R.layout.item_list_evaluate_tag) {

    override fun onBind(holder: ViewHolder, position: Int, data: String) {
        holder.setText(R.id.tv_content, data)
    }

}
