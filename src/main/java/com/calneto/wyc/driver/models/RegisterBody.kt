/*
 * Gathers a driver's registration form as mutable strings and turns it into request parameter
 * maps. toMapWithVehicle starts from toMap's driver keys and adds the vehicle ones, so both maps
 * carry the same driver keys. driverType and serviceLineIds go into neither map.
 */
package com.calneto.wyc.driver.models

import cn.kt.baselib.utils.md5
import java.io.Serializable

data class RegisterBody(var phone: String = ""): Serializable{
    var areaNo = ""
    var code= ""
    var driverPwd=""
    var cityId = ""
    var driverName= ""
    var gender= ""
    var idCard = ""
    var licenseDate= ""
    var vehicleNo = ""
    var vehicleColor = ""
    var serviceModuleIds= ""
    var serviceLineIds= ""
    var modelId = ""
    var licenseImg= ""
    var insuranceImg= ""
    var drivingCertificateImg = ""
    var checkDate= ""
    var certificateImg = ""
    var carImg= ""
    var faceRecognitionUrl= ""
    var driverType: String= ""
    var operatorId= ""

    /**
     * The password is sent only after md5(), and serviceModuleIds always goes out as "2", whatever
     * the field holds.
     */
    fun toMap() = mutableMapOf(
        "phone" to phone,
        "areaNo" to areaNo,
        "code" to code,
        "driverPwd" to driverPwd.md5(),
        "cityId" to cityId,
        "driverName" to driverName,
        "gender" to gender,
        "idCard" to idCard,
        "licenseDate" to licenseDate,
        "licenseImg" to licenseImg,
        "certificateImg" to certificateImg,
        "serviceModuleIds" to "2",
        "faceRecognitionUrl" to faceRecognitionUrl,
        "operatorId" to operatorId
    )

    /**
     * Each call builds a fresh map through toMap, then adds seven vehicle keys.
     */
    fun toMapWithVehicle(): MutableMap<String, String> {
        val m = toMap()
        m["drivingCertificateImg"] = drivingCertificateImg
        m["insuranceImg"] = insuranceImg
        m["modelId"] = modelId
        m["vehicleColor"] = vehicleColor
        m["vehicleNo"] = vehicleNo
        m["carImg"] = carImg
        m["checkDate"] = checkDate
        return m
    }
}
