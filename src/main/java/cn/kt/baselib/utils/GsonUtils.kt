/*
 * Serializes any object, null included, to JSON text with one shared Gson.
 */
package cn.kt.baselib.utils

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    fun GsonString(obj: Any?): String = gson.toJson(obj)
}
