/*
 * Holds one passenger's display data, with an isSelected flag for lists. Equality and hash code
 * depend only on id, so passengers with the same id match even when their trip details differ.
 */
package com.calneto.wyc.driver.models

/**
 * 乘客数据
 *
 * */
data class Passenger(
    val id: String? = ""
) {
    var isSelected: Boolean = false         //是否选中

    var avatar: String? = ""                //头像
    var nickName: String? = ""              //昵称
    var ridingTime: String? = ""            //乘客预约时间
    var ridingNum: String? = ""             //乘客人数
    var depAddress: String? = ""             //乘客上车地址
    var destAddress: String? = ""            //乘客下车地址

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is Passenger) {
            id == other.id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }



}
