package com.calneto.wyc.driver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CarBrand

class CarBrandAdapter(mData: java.util.ArrayList<CarBrand>) :
        BaseRecyclerAdapter<CarBrand>(mData, R.layout.item_list_car_brand) {
    private var lastSelectPosition = -1

    override fun onBind(holder: ViewHolder, position: Int, data: CarBrand) {
        holder.setImageURI(R.id.sdv_icon, data.icon)
        holder.setText(R.id.tv_name, data.name)
        // A full bind (a recycled row too) colours the name by the recorded selection.
        val color = if (position == lastSelectPosition) R.color.colorAccent else R.color.color_33
        (holder.bind(R.id.tv_name) as TextView).setTextColor(ContextCompat.getColor(context, color))
    }

    /**
     * Only a Boolean first payload is handled. True records this row as selected and colours its
     * name with the accent colour. False restores the normal colour and clears the record if it is
     * still this row's (the newly picked row may have been bound first).
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty()) {
            val p = payloads[0]
            if (p is Boolean) {
                lastSelectPosition =
                        if (p) position else if (position == lastSelectPosition) -1 else lastSelectPosition
                val color = if (p) R.color.colorAccent else R.color.color_33
                (holder.bind(R.id.tv_name) as TextView).setTextColor(ContextCompat.getColor(context, color))
            }
        }
    }

    fun setCarBrandBeans(carBrandBeans: MutableList<CarBrand>) {
        this.mData.clear()
        mData.addAll(carBrandBeans)
        notifyDataSetChanged()
    }

    /**
     * Sends a false payload to the last selected row. Does nothing while no row is recorded.
     */
    fun cancelSelect() {
        if (lastSelectPosition == -1) return
        notifyItemChanged(lastSelectPosition, false)
    }
}
