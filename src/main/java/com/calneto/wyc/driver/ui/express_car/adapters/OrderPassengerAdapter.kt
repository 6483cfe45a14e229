/*
 * Binds grid cells that show a passenger's avatar and nickname. Each Passenger's isSelected flag
 * drives a coloured avatar border (color_9d8) or a transparent one. The same flag also sets the
 * selected state on the avatar and name views, so selector-based styling in the layout can follow
 * it.
 */
package com.calneto.wyc.driver.ui.express_car.adapters

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Passenger
import com.facebook.drawee.view.SimpleDraweeView

/**
 * 乘客Adapter
 */

class OrderPassengerAdapter(mData: ArrayList<Passenger>) :
    HFRecyclerAdapter<Passenger>(mData, R.layout.item_grid_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Passenger) {

        val head = holder.bind<SimpleDraweeView>(R.id.iv_head)
        if (data.isSelected) {
            // If the hierarchy has no rounding params, the safe call yields null, that null is
            // assigned back, and no border is drawn.
            head.hierarchy.roundingParams = head.hierarchy.roundingParams?.setBorderColor(ContextCompat.getColor(context, R.color.color_9d8))
        } else {
            head.hierarchy.roundingParams = head.hierarchy.roundingParams?.setBorderColor(Color.TRANSPARENT)
        }
        head.setImageURI(data.avatar)
        head.isSelected = data.isSelected

        val name = holder.bind<TextView>(R.id.tv_name)
        name.text = data.nickName
        name.isSelected = data.isSelected

    }
}
