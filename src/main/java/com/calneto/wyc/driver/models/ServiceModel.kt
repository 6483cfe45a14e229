/*
 * Holds one service module's id and name plus a mutable selection flag.
 */
package com.calneto.wyc.driver.models

data class ServiceModel(val id:String?="") {
    val moduleName:String?=""
    var isSelected = false
}
