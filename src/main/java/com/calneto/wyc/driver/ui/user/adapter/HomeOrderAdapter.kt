package com.calneto.wyc.driver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order

class HomeOrderAdapter(mData: java.util.ArrayList<Order>) :
        HFRecyclerAdapter<Order>(mData, R.layout.item_list_home_order) {
    /**
     * Binds nothing; rows show only what the item layout itself contains.
     */
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {

    }


}
