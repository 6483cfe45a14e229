/*
 * Shows car models as rows labelled with each model's name; setCarTypesBeans swaps in a new set
 * and redraws every row.
 */
package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CarModel

class BatchTypeAdapter(mData: java.util.ArrayList<CarModel>) :
        BaseRecyclerAdapter<CarModel>(mData, R.layout.item_list_car_batch) {
    /**
     * Clearing and refilling changes the base adapter's own list in place, so it keeps the list
     * object it was given.
     */
    fun setCarTypesBeans(carTypesBeans: List<CarModel>) {
        mData.clear()
        mData.addAll(carTypesBeans)
        notifyDataSetChanged()
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarModel) {
        holder.setText(R.id.tv_type, data.modelName)
    }
}
