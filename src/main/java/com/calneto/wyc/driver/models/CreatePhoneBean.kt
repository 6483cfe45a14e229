package com.calneto.wyc.driver.models

/**
 * The data of driver/phoneAuth when an account is created (registerOrLogin "1"). No field is read.
 */
class CreatePhoneBean {
    var id: String? = null
    var phone: String? = null
    var areaNo: String? = null
}
