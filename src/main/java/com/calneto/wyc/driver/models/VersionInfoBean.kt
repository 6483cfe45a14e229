/*
 * Holds one app version record in mutable properties and implements Serializable so Java
 * serialization can carry instances.
 */
package com.calneto.wyc.driver.models

import java.io.Serializable

class VersionInfoBean : Serializable {
    /**
     * Every property starts at 0 or an empty string and is non-null.
     */
    var id = 0
    var versionCode = 0
    var appVersion: String = ""
    var versionDescription: String = ""
    var isUpdate = 0
    var phoneSystem = 0
    var downloadAddress: String = ""
    var appTerminalType: String = ""
    var createTime: String = ""
    var isDelete: String = ""
}
