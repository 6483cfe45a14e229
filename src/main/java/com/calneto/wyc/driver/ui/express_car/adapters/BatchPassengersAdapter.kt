/*
 * Binds Order rows for handling several passengers at once. The selection lives on each Order's
 * isSelected flag, so callers read the selected rows from their own list. When type is 1 the
 * select toggle is hidden and rows are view-only; any other value shows a toggle that flips the
 * flag, redraws every row and forwards the tap to mOnItemClickListener.
 */
package com.calneto.wyc.driver.ui.express_car.adapters

import android.view.View
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

/**
 * 批量处理乘客
 */

class BatchPassengersAdapter( mData: ArrayList<Order>,val type: Int = 0): HFRecyclerAdapter<Order>(mData,R.layout.item_batch_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {

        val checkView = holder.bind<TextView>(R.id.tv_select)

        when {
            type == 1 ->
                gone(checkView)
            else ->{
                visible(checkView)
                checkView.isSelected = data.isSelected
                // The position is captured at bind time. Notifying the whole list rebinds every
                // row, so the toggle's selected state always mirrors the flag.
                checkView.setOnClickListener {
                    val isSelected = data.isSelected
                    data.isSelected = !isSelected
                    notifyDataSetChanged()
                    mOnItemClickListener?.onItemClick(it, position)
                }
            }
        }

        holder.setImageURI(R.id.iv_head, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)
        // For a ridingNum of 2, the time is followed by "2人乘车", meaning two people riding.
        holder.setText(R.id.tv_time, "${data.parseTime()} ${data.ridingNum}人乘车")

        holder.setText(R.id.tv_from, data.depAddress)
        holder.setText(R.id.tv_to, data.destAddress)

        holder.setText(R.id.tv_price, "${format(data.money)}元")
    }


}
