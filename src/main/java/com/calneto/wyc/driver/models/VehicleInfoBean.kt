/*
 * Holds a vehicle's registration and transport-permit details as mutable strings that default to
 * empty. The class is Serializable, so the whole object can be written out. isData acts as a
 * required-field check: it returns the prompt for the first empty field, or an empty string once
 * every field is filled.
 */
package com.calneto.wyc.driver.models

import java.io.Serializable

/**
* 车辆信息bean
*/
class VehicleInfoBean : Serializable{
    var driverId : String = ""
    var brand : String = ""
    var modelId : String = ""
    var vehicleType : String = ""
    var vehicleNo : String = ""
    var certifyDateA : String = ""
    var certifyDateB : String = ""
    var checkDate : String = ""
    var checkState : String = ""
    var fixState : String = ""
    var engineId : String = ""
    var engineDisplace : String = ""
    var fuelType : String = ""
    var vin : String = ""
    var ownerName : String = ""
    var plateColor : String = ""
    var seats : String = ""
    var transAgency : String = ""
    var transArea : String = ""
    var transDateStart : String = ""
    var transDateStop : String = ""
    var commercialType : String = ""
    var photoId : String = ""
    var carImg : String = ""

    /**
     * 校验必填项，返回第一个缺失项的提示，全部填写时返回空字符串
     */
    fun isData() : String{
        // Checks run in a fixed order and stop at the first empty field, so only one prompt is
        // returned at a time. A value made only of spaces counts as filled, because isEmpty tests
        // length alone.
        if (driverId.isEmpty()){
            return "司机ID为空"
        }
        if (brand.isEmpty()){
            return "请选择汽车品牌"
        }
        if (modelId.isEmpty()){
            return "请选择汽车品牌"
        }
        if (vehicleType.isEmpty()){
            return "请输入车辆类型"
        }
        if (vehicleNo.isEmpty()){
            return "请输入车辆号牌"
        }
        if (certifyDateA.isEmpty()){
            return "请选择车辆注册日期"
        }
        if (certifyDateB.isEmpty()){
            return "请选择车辆初次登记日期"
        }
        if (checkDate.isEmpty()){
            return "请选择车辆年度审验时间"
        }
        if (checkState.isEmpty()){
            return "请选择车辆年度年审状态"
        }
        if (fixState.isEmpty()){
            return "请选择车辆检修状态"
        }
        if (engineId.isEmpty()){
            return "请选择发动机型号"
        }
        if (engineDisplace.isEmpty()){
            return "请输入车辆发动机排量"
        }
        if (fuelType.isEmpty()){
            return "请选择车辆燃料类型"
        }
        if (vin.isEmpty()){
            return "请输入车辆VIN码"
        }
        if (ownerName.isEmpty()){
            return "请输入车辆所有人"
        }
        if (plateColor.isEmpty()){
            return "请选择车牌颜色"
        }
        if (seats.isEmpty()){
            return "请选择车辆座位数"
        }
        if (transAgency.isEmpty()){
            return "请输入车辆运输证发证机构"
        }
        if (transArea.isEmpty()){
            return "请输入车辆经营区域"
        }
        if (transDateStart.isEmpty()){
            return "请选择车辆运输证有效期起"
        }
        if (transDateStop.isEmpty()){
            return "请选择车辆运输证有效期止"
        }
        if (commercialType.isEmpty()){
            return "请选择服务类型"
        }
        if (photoId.isEmpty()){
            return "请选择车辆照片"
        }
        if (carImg.isEmpty()){
            return "请上传人车合影照片"
        }
        if (registerDate.isEmpty()){
            return "请选择报备日期"
        }
        // An empty result means all 25 checked fields are non-empty. Callers tell success from
        // failure only by testing for "".
        return ""
    }
    /**
     * isData can check this property even though it is declared after the method, because all
     * property initializers run at construction, before any call.
     */
    var registerDate : String = ""

}
