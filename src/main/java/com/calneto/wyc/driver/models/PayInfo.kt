/*
 * Serializable, so it can go into Intent extras. Only appid is a constructor property, so the
 * data-class equals, hashCode and toString use it alone; the JSON key package maps to
 * packageValue.
 */
package com.calneto.wyc.driver.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 微信支付参数（pay/driverWechatPay 返回）
 */
data class PayInfo(
    var appid: String? = ""
) : Serializable {
    var partnerid: String? = ""
    var prepayid: String? = ""
    @SerializedName("package")
    var packageValue: String? = ""
    var noncestr: String? = ""
    var timestamp: String? = ""
    var sign: String? = ""
}
