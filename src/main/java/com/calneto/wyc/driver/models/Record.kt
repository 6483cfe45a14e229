/*
 * Holds one money record's amount, type code, remark and creation time.
 */
package com.calneto.wyc.driver.models

data class Record(val id:String?="") {
    val money: Double? = 0.0
    val type:Int?=0
    val isIncome = type
    val remark:String?=""
    val createTime:String?=""
}
