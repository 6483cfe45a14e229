/*
 * Notice or message record; only id takes part in data-class equality, hashCode and copy.
 */
package com.calneto.wyc.driver.models

data class NoticeMsg(val id: String? = "") {
    val title: String? = ""
    var messageIsRead: Int? = 0
    var noticeIsRead: Int? = 0
    val createTime: String? = ""
    val coverPlan: String? = ""
    val content: String? = ""
    val isMessage: Int? = 0
}
