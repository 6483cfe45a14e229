/*
 * Holds a driver's profile. Gson reads the id from the JSON key "driverId", and every other field
 * is a nullable mutable property that defaults to an empty string or 0.0.
 */
package com.calneto.wyc.driver.models

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("driverId")  val id: String? = "") {
    var avatar: String? = ""
    var easemobId: String?=""
    var easemobPwd: String?=""
    var balance: Double? = 0.0
    var bankName: String? = ""
    var brand: String? = ""
    var cancelRate: Double?=0.0
    var cardNo: String? = ""
    var driverName: String? = ""
    var driverType: String? = ""
    var gender: String?=""
    var idCard: String? = ""
    var model: String?=""
    var operatorName: String?=""
    var orderCount: String?=""
    var ownerName: String?=""
    var showId: String?=""
    var areaNo: String?=""
    var phone: String?=""
    var vehicleColor: String?=""
    var vehicleNo: String?=""
    var faceRecognitionUrl: String? = ""
}
