/*
 * Parses and formats date-time text with Locale.CHINA formatters made fresh on each call.
 */
package com.calneto.wyc.driver.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间转换
 */
object TimeUtil {

    /** "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd HH:mm" 转为 Date，无法解析时为 null */
    @JvmStatic
    fun StringToDate(time: String?): Date? {
        if (time.isNullOrEmpty()) return null
        // The pattern with seconds goes first, because the shorter pattern would accept a text
        // with seconds and silently drop them. A text without seconds fails the first pattern and
        // parses with the second.
        for (pattern in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try {
                return SimpleDateFormat(pattern, Locale.CHINA).parse(time)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /** Date 转为 "yyyy-MM-dd HH:mm"，null 为空字符串 */
    @JvmStatic
    fun dateToStr(date: Date?): String {
        return if (date == null) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date)
    }
}
