/*
 * Binds each Order to an item_thecityorderdetail row, showing its avatar and nickname. The row
 * whose position equals the inherited itemClickPosition is marked as selected: headView2 is hidden
 * and the name is bold. Every other row gets the opposite state.
 */
package com.calneto.wyc.driver.ui.thecity_car.adapter

import android.view.View
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.facebook.drawee.view.SimpleDraweeView

import java.util.ArrayList

class OrderDetailAdapter(mData: ArrayList<Order>) :
    HFRecyclerAdapter<Order>(mData, R.layout.item_thecityorderdetail) {
    init {
        // The first passenger starts selected: the detail screen shows mOrderList[itemClickPosition].
        itemClickPosition = 0
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setImageURI(R.id.headView, data.avatar)
        holder.setText(R.id.name, data.nickName)
        val headView2 = holder.bind<SimpleDraweeView>(R.id.headView2)
        val name = holder.bind<TextView>(R.id.name)
        val paint = name.paint
        // Both branches set visibility and bold because recycled holders keep the previous row's
        // state; with itemClickPosition 0, row 0 hides headView2 while row 2 shows it with normal
        // text.
        when {
            itemClickPosition==position -> {
                //被点击时来在到此
                headView2.visibility = View.GONE
                paint.setFakeBoldText(true)
            }
            else -> {
                headView2.visibility = View.VISIBLE
                paint.setFakeBoldText(false)
            }
        }
    }

}
