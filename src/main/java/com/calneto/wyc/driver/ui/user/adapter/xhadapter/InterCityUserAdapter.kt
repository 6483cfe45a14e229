/*
 * Binds each Order to an item_list_intercityuser row, setting the avatar image and nickname text.
 */
package com.calneto.wyc.driver.ui.user.adapter.xhadapter

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

class InterCityUserAdapter (
        mData: ArrayList<Order>
): HFRecyclerAdapter<Order>(mData, R.layout.item_list_intercityuser) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setImageURI(R.id.sdv_header, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)
        holder.bind<TextView>(R.id.item).setOnClickListener {
            // The position reported is the one captured when the row was bound. The listener is
            // optional, so taps do nothing while it is null.
            mOnItemClickListener?.onItemClick(it, position)
        }
    }
}
