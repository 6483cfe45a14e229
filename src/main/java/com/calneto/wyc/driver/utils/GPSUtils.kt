/*
 * Reports whether the GPS provider is enabled; a null context or a missing LocationManager gives
 * false.
 */
package com.calneto.wyc.driver.utils

import android.content.Context
import android.location.LocationManager

object GPSUtils {
    fun isGpsOpen(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
