/*
 * Shared helpers as Kotlin extensions, each with a plain function under its own @JvmName for Java
 * callers of class Utils. They cover Rx threading, view visibility, number and time formatting,
 * masking and checking strings, MD5, logging, and lenient reads from Gson JsonObjects.
 */
@file:JvmName("Utils")

package cn.kt.baselib.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Upstream work runs on the io pool and results are delivered on the Android main thread, so
 * subscribers may touch views.
 */
fun <T> Flowable<T>.defaultScheduler(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.defaultScheduler(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@JvmName("defaultSchedulerOf")
fun <T> defaultScheduler(flowable: Flowable<T>): Flowable<T> = flowable.defaultScheduler()

/**
 * Only moves the upstream work; results still arrive on an io thread, not the main thread.
 */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

/**
 * Hands the subscription to the screen, which disposes it along with its others; BaseFragment does
 * so in onDestroy.
 */
fun Disposable.bind(helper: RequestHelper) {
    helper.onBindHelper(this)
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * On the JVM the extension and this function would both be static gone(View) in Utils, so this one
 * gets another name; the same holds for the other pairs.
 */
@JvmName("goneView")
fun gone(v: View) = v.gone()

@JvmName("visibleView")
fun visible(v: View) = v.visible()

@JvmName("invisibleView")
fun invisible(v: View) = v.invisible()

/**
 * Money and distances: a null number is shown as 0.
 */
fun Double?.format(pattern: String = "#0.00"): String = DecimalFormat(pattern).format(this ?: 0.0)

/**
 * With the default pattern, 0.5 gives "0.50" and null gives "0.00"; DecimalFormat rounds
 * half-even, so 2.125 gives "2.12".
 */
@JvmName("formatNumber")
fun format(d: Double?, pattern: String = "#0.00"): String = d.format(pattern)

fun Context.callPhone(phone: String) {
    // ACTION_DIAL only fills the dialer without placing the call; NEW_TASK lets a non-activity
    // context start it.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@JvmName("callPhoneFrom")
fun callPhone(ctx: Context, phone: String) = ctx.callPhone(phone)

fun getVersionName(ctx: Context): String = try {
    // A package with no version name, or one not found, yields "".
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
} catch (e: PackageManager.NameNotFoundException) {
    ""
}

/** 6222 **** **** 1234: the last four digits stay. */
fun String.hideBankCard(): String =
    if (length <= 4) this else "**** **** **** " + substring(length - 4)

/** The first character is hidden. */
fun String.hideName(): String = if (isEmpty()) this else "*" + substring(1)

/** 138****1234 */
fun String?.hidePhone(): String {
    val s = this ?: return ""
    // "13812345678" gives "138****5678"; a seven-character string gives its first three and last
    // four characters with the mask in between, so no character is hidden.
    return if (s.length < 7) s else s.substring(0, 3) + "****" + s.substring(s.length - 4)
}

@JvmName("hidePhoneOf")
fun hidePhone(s: String?): String = s.hidePhone()

/** A mainland mobile number: 11 digits starting with 1. */
fun String.isValidPhone(): Boolean = matches(Regex("^1[3-9]\\d{9}$"))

/**
 * matches needs the whole string to fit, so spaces or a +86 prefix fail; the second digit must be
 * 3 to 9.
 */
@JvmName("isValidPhoneNumber")
fun isValidPhone(s: String): Boolean = s.isValidPhone()

/** A mainland plate: province, a letter, then five (six for new-energy plates) letters or digits. */
fun String.isValidPlateNum(): Boolean =
    matches(Regex("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领][A-Z][A-HJ-NP-Z0-9]{4,5}[A-HJ-NP-Z0-9挂学警港澳]$"))

/**
 * Hashes the UTF-8 bytes; %02x on a Byte prints it unsigned in two digits, giving 32 lowercase hex
 * characters.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("md5Of")
fun md5(s: String): String = s.md5()

fun Any?.log(msg: Any?) {
    // The tag is the receiver's simple class name, or "log" for a null receiver; a null message is
    // logged as "null".
    Log.d(this?.javaClass?.simpleName ?: "log", msg.toString())
}

@JvmName("logWithTag")
fun log(tag: Any?, msg: Any?) = tag.log(msg)

fun JsonObject.optString(key: String, def: String = ""): String {
    val e = get(key)
    // A number 12 gives "12" and true gives "true"; an object or array gives its JSON text.
    return if (e == null || e.isJsonNull) def else if (e.isJsonPrimitive) e.asString else e.toString()
}

fun JsonObject.optInt(key: String, def: Int = 0): Int = try {
    get(key)?.takeUnless { it.isJsonNull }?.asInt ?: def
} catch (e: Exception) {
    // A string "12" reads as 12; a value that can't be read as a number, such as "abc" or an
    // object, lands here and yields def.
    def
}

fun JsonObject.optDouble(key: String, def: Double = 0.0): Double = try {
    get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: def
} catch (e: Exception) {
    // Same rules as optInt: missing, JSON null or unreadable values yield def.
    def
}

fun JsonObject.optBoolean(key: String, def: Boolean = false): Boolean = try {
    get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: def
} catch (e: Exception) {
    // A JSON string is read with Boolean.parseBoolean, so "true" gives true and any other text
    // gives false; objects and arrays yield def.
    def
}

/**
 * A missing key or a value that is not an array gives null instead of throwing.
 */
fun JsonObject.optJsonArray(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

/** Epoch milliseconds of a server time, 0 when it can't be read. */
fun String?.parserTime(pattern: String = "yyyy-MM-dd HH:mm:ss"): Long = try {
    // Parsed in the device's time zone; DateFormat.parse reads only a matching prefix, so extra
    // text after it is ignored.
    SimpleDateFormat(pattern, Locale.CHINA).parse(this ?: "")?.time ?: 0L
} catch (e: Exception) {
    // Unparseable text and a null receiver both end here.
    0L
}

@JvmName("parserTimeOf")
fun parserTime(s: String?, pattern: String = "yyyy-MM-dd HH:mm:ss"): Long = s.parserTime(pattern)

/**
 * Formats in the device's time zone.
 */
fun Long.toTime(pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(this)

@JvmName("toTimeOf")
fun toTime(t: Long, pattern: String): String = t.toTime(pattern)

fun Long.toDefaultTime(): String = toTime("yyyy-MM-dd HH:mm:ss")

/** 今天, 明天 or 后天 for a time on one of those days, else "". */
fun Long.timeDay(): String {
    // The time to test, compared by year and day of year rather than by elapsed hours.
    val day = Calendar.getInstance().apply { timeInMillis = this@timeDay }
    for ((offset, name) in listOf(0 to "今天", 1 to "明天", 2 to "后天")) {
        // Calendar.add rolls into the next year, so a time just after New Year still matches from
        // the last day of the year before.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }
        if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
            return name
        }
    }
    // Past days and days three or more ahead yield "".
    return ""
}

@JvmName("timeDayOf")
fun timeDay(t: Long): String = t.timeDay()

/** A server time for a list: HH:mm today, else the date. */
fun String?.showTime(): String {
    val t = parserTime()
    // Unreadable text is shown unchanged; null becomes "".
    if (t == 0L) return this ?: ""
    // Only today gets the clock time; tomorrow and later get the date.
    return if (t.timeDay() == "今天") t.toTime("HH:mm") else t.toTime("yyyy-MM-dd")
}

/**
 * Width in pixels for the current orientation.
 */
fun screenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels
