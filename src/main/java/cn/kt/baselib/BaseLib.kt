package cn.kt.baselib

import android.app.Application
import android.content.Context

/**
 * Holds the application context for the library's helpers.
 */
object BaseLib {
    lateinit var context: Context
        private set

    fun init(app: Application) {
        context = app.applicationContext
    }
}
