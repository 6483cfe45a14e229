/*
 * Binds service models into grid cells: on every bind it writes moduleName into the text view and
 * copies isSelected into the view's selected state.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.ServiceModel

class ServiceModelAdapter(mData: ArrayList<ServiceModel>) :
    HFRecyclerAdapter<ServiceModel>(mData, R.layout.item_grid_service_model) {

    override fun onBind(holder: ViewHolder, position: Int, data: ServiceModel) {
        val contentView = holder.bind<TextView>(R.id.tv_content)
        contentView.text = data.moduleName
        // The selection is read from the model, so a change only shows after the item is bound
        // again.
        contentView.isSelected = data.isSelected
    }

}
