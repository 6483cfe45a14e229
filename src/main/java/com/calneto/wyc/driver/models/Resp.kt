package com.calneto.wyc.driver.models

/** The server's envelope: code 0 is success. */
class Resp<T>(val code: Int, val msg: String?, val data: T?)
