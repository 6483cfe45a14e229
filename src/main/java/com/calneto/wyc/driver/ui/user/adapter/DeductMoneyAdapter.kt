/*
 * Lists deduction records with a negated yuan amount, the creation time and the remark.
 */
package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Record

class DeductMoneyAdapter(mData: java.util.ArrayList<Record>) :
        HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        // The pattern keeps two decimals and at least one integer digit: 5 becomes -￥5.00 and 0.5
        // becomes -￥0.50.
        holder.setText(R.id.tv_money, "-￥" + data.money.format("#0.00"))
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_type, data.remark)
    }

}
