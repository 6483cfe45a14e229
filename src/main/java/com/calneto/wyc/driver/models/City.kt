package com.calneto.wyc.driver.models

/**
 * An open city of common/cityList: its id is sent as cityId, its name is shown in the picker.
 */
class City {
    var id: String? = ""
    var city: String? = ""
}
