/*
 * Holds one evaluation; only id takes part in equals, hashCode and copy.
 */
package com.calneto.wyc.driver.models

data class Evaluate(
    val id: String? = ""
) {
    val createTime: String? = ""
    val detail: String? = ""
    val templateContent: String? = ""
    val serviceScore: Double? = 0.0
}
