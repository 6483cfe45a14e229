/*
 * Holds one settlement entry's requested amount, balance, audit state, audit note and timestamps.
 */
package com.calneto.wyc.driver.models

/**
 * 提现记录
 **/

data class SettlementRecord(val id:String?="") {
    val applyMoney: Double? = 0.0
    val balance:Double? = applyMoney
    val auditMark:String? = ""
    val auditState:Int? = 0
    val auditTime:String? = ""
    val createTime:String? = ""
}
