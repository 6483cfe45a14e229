/*
 * Binds orders as passenger rows showing the avatar, nickname, a line joining time and rider
 * count, the start and end addresses, and the formatted fare.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.annotation.SuppressLint

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

class PassengerAdapter(mData: ArrayList<Order>) :
    HFRecyclerAdapter<Order>(mData, R.layout.item_list_passenger) {
    @SuppressLint("SetTextI18n")
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setImageURI(R.id.sdv_head, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)
        // Joins parseTime with ridingNum; e.g. ridingNum 2 adds " 2人乘车" after the parsed time.
        val time = data.parseTime() + " ${data.ridingNum}人乘车"
        holder.setText(R.id.tv_time, time)
        holder.setText(R.id.tv_start_addr, data.depAddress)
        holder.setText(R.id.tv_end_addr, data.destAddress)
        // money goes through the base library's format and gets the 元 suffix.
        holder.setText(R.id.tv_price, data.money.format() + "元")
    }
}
