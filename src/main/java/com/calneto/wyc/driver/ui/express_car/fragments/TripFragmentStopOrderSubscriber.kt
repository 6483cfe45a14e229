/*
 * Confirms a successful refuse-order request with a short toast and hides the refuse button in the
 * fragment's view so it cannot be tapped again.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.gone

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.RespSubscriber
import com.google.gson.JsonObject

class TripFragmentStopOrderSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TripFragment) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val toast = Toast.makeText(fragment.requireActivity(), "拒单成功", Toast.LENGTH_SHORT)
        toast.show()
        //拒单后隐藏拒单按钮
        fragment.view!!.findViewById<TextView>(R.id.tv_refuse).gone()
    }

    override fun showToast(): Boolean {
        return errorToast
    }
}
