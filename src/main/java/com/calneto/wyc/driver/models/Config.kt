package com.calneto.wyc.driver.models

/** The server addresses saved under MMKV "config". */
class Config(val socketHost: String) {
    var baseUrl: String = ""
    var port: Int = 0
}
