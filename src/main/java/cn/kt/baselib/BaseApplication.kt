/*
 * Base Application that sets up BaseLib and MMKV at start and, when shouldWriteLog() returns true,
 * turns uncaught exceptions into plain-text crash records. collectDeviceInfo fills the shared
 * infos map once, before the crash handler is installed, so every record written after that starts
 * with the app version and the Build fields. handleException adds the full stack trace and a
 * timestamp, then appends the record to a daily log file under the package's folder on external
 * storage. The previous default handler is kept and called afterwards, so the usual crash
 * behaviour still follows.
 */
package cn.kt.baselib

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.toDefaultTime
import cn.kt.baselib.utils.toTime

import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter

abstract class BaseApplication : Application() {

    /**
     * Default handler that was in place before this one; each crash is passed on to it after
     * logging.
     */
    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    var sysTime: Long = 0

    override fun onCreate() {
        super.onCreate()
        BaseLib.init(this)
        MMKV.initialize(this)
        if (shouldWriteLog()) {
            collectDeviceInfo()
            // The old handler must be read before it is replaced, or the chain to it would be
            // lost.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                handleException(e, true)
                mDefaultHandler?.uncaughtException(t, e)
            }
        }
    }

    protected open fun shouldWriteLog(): Boolean = false

    /**
     * Device and version entries that start every record; it stays empty unless collectDeviceInfo
     * ran.
     */
    private val infos = HashMap<String, String>()

    /**
     * Writes the record on an io thread; with [onThisThread] it is written before this returns,
     * as the crash handler needs before the process ends.
     */
    fun handleException(ex: Throwable?, onThisThread: Boolean = false) {
        ex ?: return
        // With onThisThread the chain runs inside subscribe() on the calling thread; otherwise
        // ioScheduler moves it off that thread and this call returns at once.
        Flowable.just(ex).let { if (onThisThread) it else it.ioScheduler() }.map {
            val stringBuffer = StringBuffer()
            infos.forEach {
                stringBuffer.append(it.key + "=" + it.value + "\n")
            }
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            ex.printStackTrace(printWriter)
            // Walks the cause chain until it reaches null, printing each cause into the same
            // writer.
            var cause: Throwable? = ex.cause
            while (cause != null) {
                cause.printStackTrace(printWriter)
                cause = cause.cause
            }
            printWriter.close()
            val result = writer.toString()
            val currentTimeMillis = System.currentTimeMillis()
            stringBuffer.append(currentTimeMillis.toDefaultTime() + " : " + result)
            try {
                // Only the day goes into the name, so all records from one day append to the same
                // file.
                val time = currentTimeMillis.toTime("yyyy-MM-dd")
                val fileName = "log-$time.log"
                if (Environment.getExternalStorageDirectory() != null) {
                    val path =
                        Environment.getExternalStorageDirectory().absolutePath + "/" + packageName + "/Log/"
                    val dir = File(path)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // Opened in append mode, and use closes the writer even if a write fails.
                    FileWriter(path + fileName, true).use { fw ->
                        fw.write(stringBuffer.toString())
                        fw.write("\r\n")
                    }
                }
            } catch (e: Exception) {
            }
        }.subscribe()
    }

    private fun collectDeviceInfo() {
        try {
            val pi =
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                // A missing versionName is stored as the text "null".
                val versionName = if (pi.versionName == null) "null" else pi.versionName
                val versionCode = pi.versionCode.toString()
                infos["versionName"] = versionName
                infos["versionCode"] = versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Reads Build's declared fields by reflection; get(null) works only for static fields, and
        // any field that fails is printed and skipped.
        val fields = Build::class.java.declaredFields
        fields.forEach {
            try {
                it.isAccessible = true
                infos[it.name] = it.get(null).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
