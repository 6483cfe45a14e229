/*
 * Reads the SIM operator code through TelephonyManager and maps listed codes to one of three
 * display names.
 */
package com.calneto.wyc.driver.utils

import android.content.Context
import android.telephony.TelephonyManager

class SimOperator {
    fun getSimOperator(context: Context): String {
        var providersName = ""
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val iNum = telephonyManager.getSimOperator()
        when (iNum) {
            "46000", "46002", "46004", "46007" -> providersName = "中国移动"
            "46001", "46006", "46009" -> providersName = "中国联通"
            "46003", "46005", "46011" -> providersName = "中国电信"
        }
        // Any code not listed in the when, an empty one included, leaves providersName as an empty
        // string.
        return providersName
    }
}
