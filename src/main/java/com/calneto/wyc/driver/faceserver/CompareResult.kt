package com.calneto.wyc.driver.faceserver

/**
 * The best match of a face feature in the local face library: the registered name and its
 * similarity (0..1); trackId is the tracked face it was searched for.
 */
class CompareResult(var userName: String?, var similar: Float) {
    var trackId: Int = 0
}
