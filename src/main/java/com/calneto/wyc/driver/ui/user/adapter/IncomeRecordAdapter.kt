/*
 * Lists income records with a type label, the creation time and the amount after a yuan sign.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Record

class IncomeRecordAdapter(mData: java.util.ArrayList<Record>) :
        HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        val typeTv = holder.bind(R.id.tv_type) as TextView
        // A null or empty remark falls back to the express-ride order label.
        typeTv.text = if (data.remark.isNullOrEmpty()) "快车订单" else data.remark
        holder.setText(R.id.tv_time, data.createTime)
        // No pattern is passed, so format's default pattern applies.
        holder.setText(R.id.tv_money, "¥" + data.money.format())
    }

}
