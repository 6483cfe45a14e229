package com.calneto.wyc.driver.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object JsonLogUtils {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /** The JSON indented for the log; text that is not JSON comes back as it is. */
    @JvmStatic
    fun format(json: String): String = try {
        gson.toJson(JsonParser.parseString(json))
    } catch (e: Exception) {
        json
    }
}
