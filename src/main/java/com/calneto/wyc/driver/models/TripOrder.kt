/*
 * Models a trip order parsed by Gson, reading its id from parentOrderId and its finish time from
 * endTravelTime, with child orders kept in orderList.
 */
package com.calneto.wyc.driver.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 一个行程订单（拼团订单时，一个行程订单中有多个普通订单）
 **/

data class TripOrder(
    @SerializedName("parentOrderId") val id:String? = ""
):Serializable {
    val parentOrderNo : String? = ""//订单编号
    var parentOrderState : Int? = 0
    var state: Int? = 0
    val money: Double? = 0.0
    val totalSeatNum: Int? = 0
    val seatNum: Int? = totalSeatNum
    val isShopOrder: Int? = seatNum
    val depAddress: String? = ""
    val orderTime: String? = ""
    @SerializedName("endTravelTime")
    val finishTime: String? = ""
    val depCity: String? = ""
    val destCity: String? = ""
    val orderType: String? = ""
    var orderList:ArrayList<Order>?= ArrayList()//拼团订单中包含的普通订单
    //所有子单的最低状态
    fun childState():Int{
        // A null child state counts as 0, so child states 1, null, 2 give 0; an empty or null list
        // also gives 0.
        return orderList?.minByOrNull { it.state?:0 }?.state?:0
    }
    /**
     * Null or unlisted codes give an empty label.
     */
    fun getStateStr()=when(state){
        0,10-> "待服务"
        1->"服务中"
        2->"已完成"
        20,21,22->"已取消"
        else->""
    }
}
