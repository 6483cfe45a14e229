/*
 * Holds a pushed order offer with trip endpoints, distance, people count and price. Only orderId
 * is in the constructor, so it alone decides equality and hashing, and toString shows just that
 * id.
 */
package com.calneto.wyc.driver.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 推送订单
 *
 * */
data class PushOrder(
    val orderId: String? = ""
) : Serializable {
    val orderType: String? = ""
    val orderTime: String? = ""
    val depAddress: String? = ""
    val destAddress: String? = ""
    val parentOrderId: String? = ""
    val distance: Double? = 0.0
    val depLon: Double? = 0.0
    val depLat: Double? = 0.0
    val destLon: Double? = 0.0
    val destLat: Double? = 0.0
    val peopleNum: Int? = 0
    val money: Double? = 0.0
    val serviceLineId: String? = ""
    /**
     * Gson fills remark from the JSON key mark.
     */
    @SerializedName("mark")
    val remark: String? = ""

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is PushOrder) {
            orderId == other.orderId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return orderId.hashCode()
    }


    override fun toString(): String {
        return "PushOrder(orderId=$orderId)"
    }
}
