/*
 * Binds settlement records into list rows showing an audit-status label in its colour, the
 * creation time and the requested amount. The status comes from nested tests of auditState against
 * 0, 1 and 2 in turn. Any value that matches none of them falls back to an unknown-status label.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.SettlementRecord

class SettlementRecordAdapter(mData: ArrayList<SettlementRecord>) :
    HFRecyclerAdapter<SettlementRecord>(mData, R.layout.item_list_settlement_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: SettlementRecord) {
        val typeView = holder.bind<TextView>(R.id.tv_type)
        val auditState = data.auditState
        // auditState 0 shows 待审核 in colorAccent, 1 shows 已提现 in color_33, and 2 shows 已拒绝 in red.
        // Any other value, null included, shows 未知状态 in color_33.
        if (auditState == null || auditState != 0) {//待审核
            if (auditState == null || auditState != 1) {//已提现
                if (auditState == null || auditState != 2) {//已拒绝
                    typeView.text="未知状态"
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.color_33))
                } else {
                    typeView.text="已拒绝"
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }
            } else {
                typeView.text="已提现"
                typeView.setTextColor(ContextCompat.getColor(context, R.color.color_33))
            }
        } else {
            typeView.text="待审核"
            typeView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
        // createTime is shown as stored, with no showTime conversion.
        holder.setText(R.id.tv_time, data.createTime)
        // applyMoney goes through format and gets a ¥ prefix.
        holder.setText(R.id.tv_price, "¥" + data.applyMoney.format())
    }
}
