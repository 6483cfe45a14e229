/*
 * Extension helpers for the driver app. The two response overloads wrap a Flowable of ResponseBody
 * in an anonymous RespSubscriber and forward its callbacks. toRequestBody builds JSON bodies,
 * signing them with the random_key stored in MMKV when MApplication.authOpen is set.
 * clearLoginInfo deletes that same key with the other login values. The remaining helpers cover
 * process checks, contact lookup, Fresco bitmap loading, exception forwarding and opening the
 * app's settings page.
 */
package com.calneto.wyc.driver.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.RequiresApi
import cn.kt.baselib.BaseApplication
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.net.RespSubscriber
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Passes results to success as (msg, data), the reverse of the order onSuccess receives them;
 * errorToast is returned from showToast, and errors go only to the superclass.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper, errorToast: Boolean = true,
    noinline success: (msg: String?, data: T?) -> Unit
) {
    defaultScheduler().subscribe(object : RespSubscriber<T>(helper) {
        override fun onSuccess(resp: T?, msg: String?) {
            success(msg, resp)
        }

        override fun showToast(): Boolean = errorToast

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    })
}

/**
 * Same as the overload above, but error is called after super.onError, so the superclass handling
 * runs first.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper, errorToast: Boolean = true,
    noinline success: (msg: String?, data: T?) -> Unit,
    noinline error: (errorCode: Int, msg: String) -> Unit
) {
    defaultScheduler().subscribe(object : RespSubscriber<T>(helper) {
        override fun onSuccess(resp: T?, msg: String?) {
            success(msg, resp)
        }

        override fun showToast(): Boolean = errorToast

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            error(code, msg)
        }
    })
}

/**
 * Runs next with this as an MApplication receiver, and does nothing for any other Application.
 */
inline fun Application.isCApp(next: MApplication.() -> Unit) {
    if (this is MApplication) {
        next()
    }
}

@RequiresApi(Build.VERSION_CODES.CUPCAKE)
inline fun Application.isMainProcess(next: () -> Unit) {
    // Finds this process's name by matching myPid against the running processes; if the list is
    // null, processName keeps its initial value and is compared as it is.
    val pid = android.os.Process.myPid()
    var processName = ""
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = manager.runningAppProcesses
    if (runningAppProcesses != null) {
        for (process in runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
            }
        }
    }
    // Only the process named after the package, which is Android's default main process, runs
    // next; processes declared with their own names skip it.
    if (TextUtils.equals(processName, this.packageName)) {
        next()
    }
}

fun Map<String, String>?.toRequestBody(): RequestBody {
    // With auth off, the map is sent as plain JSON.
    if (!MApplication.authOpen) {
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            JSONObject(this).toString()
        )
    }
    // With auth on, a null map becomes empty; a map such as {"a":"1"} is serialised and
    // Base64-encoded without line breaks into object, and sign is the MD5 of that Base64 text with
    // random_key appended, while the LinkedHashMap keeps object before sign.
    val m = this ?: HashMap()
    val newMap = LinkedHashMap<String, String>()
    log(this, "--http->$m")
    val obj = Base64.encodeToString(JSONObject(m).toString().toByteArray(), Base64.NO_WRAP)
    newMap["object"] = obj
    val key = MMKV.defaultMMKV().decodeString("random_key")
    val sign = md5(obj + key)
    newMap["sign"] = sign
    return RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        JSONObject(newMap).toString()
    )

}

@JvmName("toRequestBodyOf")
fun toRequestBody(map: Map<String, String>?): RequestBody = map.toRequestBody()

/**
 * 获取联系人电话
 */
fun Context?.getPhoneContacts(uri: Uri?): Array<String?>? {
    // Returns [name, number] from the first row of uri, or null when the context, the uri or a
    // first row is missing.
    if (this == null || uri == null) {
        return null
    }

    val contact = arrayOfNulls<String>(2)
    //得到ContentResolver对象
    val cr = contentResolver
    //取得电话本中开始一项的光标
    val cursor: Cursor? = cr.query(uri, null, null, null, null)
    if (cursor != null && cursor.moveToFirst()) {
        // 取得联系人姓名
        val nameFieldColumnIndex = cursor
            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
        // Null column values become empty strings, so a returned array never holds null.
        contact[0] = cursor.getString(nameFieldColumnIndex) ?: ""
        // 取得电话号码
        val data1 = cursor.getString(
            cursor.getColumnIndex(
                "data1"
            )
        )
        contact[1] = if (data1 == null) "" else data1
        cursor.close()
    } else {
        cursor?.close()
        return null
    }
    return contact
}

fun String?.downLoadByFresco(onFinish: (bitmap: Bitmap?) -> Unit) {
    // A null URL reports null at once, without using Fresco.
    if (this == null) {
        onFinish(null)
        return
    }
    val imagePipeline = Fresco.getImagePipeline()
    val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this))
        .build()
    val dataSource = imagePipeline.fetchDecodedImage(imageRequest, null)
    // CallerThreadExecutor runs onFinish on the thread that delivers the result, and a failure
    // reports null.
    dataSource.subscribe(object : BaseBitmapDataSubscriber() {
        override fun onNewResultImpl(bitmap: Bitmap?) {
            onFinish(bitmap)
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            onFinish(null)
        }

    }, CallerThreadExecutor.getInstance())
}

/**
 * Removes the stored login, bank and face values from the default MMKV; the receiver is not used,
 * so this can be called on any object.
 */
fun Any.clearLoginInfo() {
    MMKV.defaultMMKV().removeValueForKey("login_Date")
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("random_key")
    MMKV.defaultMMKV().removeValueForKey("user_token")
    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userPhoneCode")
    MMKV.defaultMMKV().removeValueForKey("bankName")
    MMKV.defaultMMKV().removeValueForKey("bankCard")
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName")
    MMKV.defaultMMKV().removeValueForKey("userFaceUrl")
    MMKV.defaultMMKV().removeValueForKey("userType")
    MMKV.defaultMMKV().removeValueForKey("faceisstorage")
}

@JvmName("clearLoginInfoOf")
fun clearLoginInfo(any: Any) = any.clearLoginInfo()

fun Context?.writeException(e: Throwable?) {
    // Hands e to BaseApplication.handleException only when called on an Activity whose application
    // is a BaseApplication; otherwise e is dropped.
    if (this == null || e == null) {
        return
    }
    if (this is Activity && application is BaseApplication) {
        (application as BaseApplication).handleException(e)
    }
}

fun Activity.toSelfSetting(requestCode: Int) {
    val mIntent = Intent()

    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The two SDK checks cover every version: 9 and up open the app details screen for this
    // package, and older versions open the InstalledAppDetails activity by class name.
    if (Build.VERSION.SDK_INT >= 9) {
        mIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        mIntent.data = Uri.fromParts("package", packageName, null)
    } else if (Build.VERSION.SDK_INT <= 8) {
        mIntent.action = Intent.ACTION_VIEW
        mIntent.setClassName(
            "com.android.settings",
            "com.android.settings.InstalledAppDetails"
        )
        mIntent.putExtra("com.android.settings.ApplicationPkgName", packageName)
    }
    this.startActivityForResult(mIntent, requestCode)
}
