/*
 * Holds a driver's insurance details and checks that each one is filled in before use.
 */
package com.calneto.wyc.driver.models

class InfoInsuranceBean {
    var driverId:String = "";
    var insurCount:String = "";
    var insurExp:String = "";
    var insurFff:String = "";
    var insurName:String = "";
    var insurNum:String = "";
    var insurType:String = "";
    var insuranceImg:String = "";

    /**
     * Checks fields in a fixed order and returns the message for the first empty one; an empty
     * result means all eight are set.
     */
    fun isData(): String{
        if (driverId.isNullOrEmpty()) return "司机ID为空"
        if (insurCount.isNullOrEmpty()) return "请输入保险金额"
        if (insurExp.isNullOrEmpty()) return "请选择保险到期时间"
        if (insurFff.isNullOrEmpty()) return "请选择保险生效时间"
        if (insurName.isNullOrEmpty()) return "请输入保险公司"
        if (insurNum.isNullOrEmpty()) return "请输入保险号"
        if (insurType.isNullOrEmpty()) return "请输入保险类型"
        if (insuranceImg.isNullOrEmpty()) return "请上传保险图片"

        return ""
    }
}
