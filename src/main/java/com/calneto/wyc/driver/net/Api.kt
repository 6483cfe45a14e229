package com.calneto.wyc.driver.net

import android.content.Context
import com.calneto.wyc.driver.models.Config
import com.calneto.wyc.driver.models.Resp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * The server's addresses and the one ApiService. The addresses come from the MMKV "config"
 * setting (saved by DebugSettingActivity) when the application starts.
 */
object Api {
    private const val DEFAULT_URL = "http://localhost:8080/"
    private const val DEFAULT_SOCKET = "localhost"
    private const val DEFAULT_PORT = 8081

    var BASE_IP = DEFAULT_URL
        private set
    var BASE_URL = DEFAULT_URL
        private set
    var SOCKET_SERVER = DEFAULT_SOCKET
        private set
    var SOCKET_PORT = DEFAULT_PORT
        private set

    val SHARE_URL: String get() = BASE_URL + "h5/share.html?userId="
    val NOTICE_URL: String get() = BASE_URL + "h5/notice.html?id="

    private var configured = false
    private var service: ApiService? = null

    /** Reads the "config" setting; called once at start. */
    fun applyConfig() {
        val config = MMKV.defaultMMKV().decodeString("config")
            ?.let { runCatching { Gson().fromJson(it, Config::class.java) }.getOrNull() }
        configured = config != null
        BASE_IP = config?.baseUrl ?: DEFAULT_URL
        BASE_URL = if (BASE_IP.endsWith("/")) BASE_IP else "$BASE_IP/"
        SOCKET_SERVER = config?.socketHost ?: DEFAULT_SOCKET
        SOCKET_PORT = config?.port ?: DEFAULT_PORT
        service = null
    }

    /** true on the default server, false when the "config" setting points elsewhere. */
    fun isServer(): Boolean = !configured

    fun get(): ApiService = service ?: RRetrofit.instance().create(ApiService::class.java).also { service = it }

    /** Uploads a file; emits its URL, or fails with an ApiException. */
    fun uploadFile(ctx: Context, file: File): Flowable<String> {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)
        )
        return get().uploadFile("common/upload", listOf(part)).map {
            val resp: Resp<String> = Gson().fromJson(it.string(), object : TypeToken<Resp<String>>() {}.type)
            if (resp.code != 0 || resp.data.isNullOrEmpty()) throw ApiException(resp.code, resp.msg ?: "文件上传失败")
            resp.data
        }
    }
}
