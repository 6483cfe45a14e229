// Replacement of the Anko helpers the app calls (org.jetbrains.anko): intents, toasts, dimensions,
// view lookup and logging.
@file:JvmName("Anko")

package org.jetbrains.anko

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.io.Serializable

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun View.dip(value: Int): Int = context.dip(value)

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id)
inline fun <reified T : View> View.find(id: Int): T = findViewById(id)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).fillIntentArguments(params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentFor<T>(*params), requestCode)

fun Intent.fillIntentArguments(params: Array<out Pair<String, Any?>>): Intent {
    params.forEach { (key, value) ->
        when (value) {
            null -> putExtra(key, null as Serializable?)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is String -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            is IntArray -> putExtra(key, value)
            is LongArray -> putExtra(key, value)
            is BooleanArray -> putExtra(key, value)
            is Array<*> -> @Suppress("UNCHECKED_CAST") when {
                value.isArrayOf<String>() -> putExtra(key, value as Array<String?>)
                value.isArrayOf<Parcelable>() -> putExtra(key, value as Array<Parcelable?>)
                else -> putExtra(key, value as Serializable)
            }
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return this
}

/**
 * Takes an array instead of Anko's vararg, so callers must pass an array. The pairs go through an
 * Intent's extras, and an empty array gives a new empty Bundle.
 */
fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle =
    Intent().fillIntentArguments(params).extras ?: Bundle()

/**
 * Logs at info level without Anko's Log.isLoggable check and with no Throwable parameter; a null
 * message is logged as the text null.
 */
fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}
