package com.calneto.wyc.driver.models

import android.graphics.Rect

/** One face box for the overlay: its rect, sex, age and liveness (-1/0 when unknown) and the name shown. */
data class DrawInfo(var rect: Rect, var sex: Int, var age: Int, var liveness: Int, var name: String?)
