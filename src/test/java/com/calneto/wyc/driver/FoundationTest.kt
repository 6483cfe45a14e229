/*
 * Robolectric tests of the network layer. They check how RespSubscriber turns response bodies and
 * errors into data, toasts or the re-login dialog, and how request maps are encoded depending on
 * MApplication's auth flag. They also check that Api takes its addresses from the stored "config"
 * setting and that a failed request is written to the day's log file. Each test runs after AppTest
 * has pointed "config" at the stub server.
 */
package com.calneto.wyc.driver

import android.os.Environment
import android.util.Base64
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.toTime
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.ConnectException

class FoundationTest : AppTest() {

    /**
     * Builds a JSON body from the given text, which is fed straight to onNext without any network
     * call.
     */
    private fun body(json: String) = ResponseBody.create(MediaType.parse("application/json"), json)

    @Test
    fun respSubscriberHandsOnDataShowsErrorsAndOpensTheReLoginDialogOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var data: JsonObject? = null
        // Makes a new subscriber for each body. All of them share the activity and write into
        // data.
        val subscriber = { object : RespSubscriber<JsonObject>(activity) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                data = t
            }
        } }
        // Code 0 hands the "data" object to onSuccess.
        subscriber().onNext(body("""{"code":0,"msg":"ok","data":{"a":1}}"""))
        assertEquals(1, data!!.get("a").asInt)

        // Any other code not in the re-login list shows the server's msg as a toast.
        subscriber().onNext(body("""{"code":1,"msg":"密码错误"}"""))
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        // A literal null body and an unparsable body produce different toasts.
        subscriber().onNext(body("null"))
        assertEquals("请求出错！", ShadowToast.getTextOfLatestToast())

        subscriber().onNext(body("not json"))
        assertEquals("数据解析出错！", ShadowToast.getTextOfLatestToast())
        // A body cut off partway (the link drops during the read) ends in the request's error too.
        subscriber().onNext(ResponseBody.create(null, -1, Okio.buffer(object : ForwardingSource(Buffer().writeUtf8("{\"code\":0,")) {
            // Once the buffered text is used up, the read throws instead of reporting the end, so
            // the subscriber hits an IOException partway through the JSON.
            override fun read(sink: Buffer, byteCount: Long) = super.read(sink, byteCount).also { if (it == -1L) throw IOException("cut") }
        })))
        assertEquals("请求出错！", ShadowToast.getTextOfLatestToast())

        // Each of these codes opens the dialog tagged "lod" and sets showShouldLogin. The flag is
        // cleared before each code, and the dialog is removed after, so the next code has to open
        // a new one.
        for (code in listOf(700, 701, 3)) {
            MApplication.showShouldLogin = false
            subscriber().onNext(body("""{"code":$code,"msg":"登录已过期"}"""))
            // The dialog appears through the main looper, so the test waits for it.
            waitFor { activity.supportFragmentManager.findFragmentByTag("lod") != null }
            assertTrue(MApplication.showShouldLogin)
            activity.supportFragmentManager.beginTransaction()
                .remove(activity.supportFragmentManager.findFragmentByTag("lod")!!).commitNow()
        }
        // With the flag already set, a further expired-login response must not open a second
        // dialog.
        MApplication.showShouldLogin = true
        subscriber().onNext(body("""{"code":700,"msg":"登录已过期"}"""))
        // Runs the main looper once, so a dialog posted by the line above would already be shown
        // before the null check.
        waitFor { true }
        assertNull(activity.supportFragmentManager.findFragmentByTag("lod"))
    }

    @Test
    fun requestBodiesArePlainJsonOrSignedBase64ByAuthOpen() {
        // Writes the body made by toRequestBody into a buffer and reads it back as UTF-8.
        fun read(map: Map<String, String>) = Buffer().also { map.toRequestBody().writeTo(it) }.readUtf8()
        MApplication.setAuthOpen(false)
        assertEquals("13800000000", JSONObject(read(mapOf("phone" to "13800000000"))).getString("phone"))

        MApplication.setAuthOpen(true)
        try {
            // The key stored under random_key signs the body: sign must equal the md5 of the
            // Base64 object followed by the key.
            MMKV.defaultMMKV().encode("random_key", "k1")
            val sent = JSONObject(read(mapOf("phone" to "13800000000")))
            val obj = sent.getString("object")
            assertEquals("13800000000", JSONObject(String(Base64.decode(obj, Base64.NO_WRAP))).getString("phone"))
            assertEquals((obj + "k1").md5(), sent.getString("sign"))
        } finally {
            MApplication.setAuthOpen(false)
        }
    }

    @Test
    fun apiTakesItsAddressesFromTheConfigSetting() {
        // The addresses come from the config AppTest stored, and isServer() is false while that
        // config is present.
        assertEquals(server.baseUrl(), Api.BASE_URL)
        assertEquals("127.0.0.1", Api.SOCKET_SERVER)
        assertEquals(server.socketPort(), Api.SOCKET_PORT)
        assertFalse(Api.isServer())
        // With the setting removed and applied again, isServer() becomes true.
        MMKV.defaultMMKV().removeValueForKey("config")
        Api.applyConfig()
        assertTrue(Api.isServer())
    }

    @Test
    fun aFailedRequestIsWrittenToTheDaysLog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        object : RespSubscriber<JsonObject>(activity) {
            override fun onSuccess(t: JsonObject?, msg: String?) {}
        }.onError(ConnectException("refused by test"))
        assertEquals("网络异常，请检查您的网络状态！", ShadowToast.getTextOfLatestToast())
        // The expected path is the external storage folder, then the package name, then
        // Log/log-<today as yyyy-MM-dd>.log.
        val log = File(Environment.getExternalStorageDirectory(),
            "${activity.packageName}/Log/log-${System.currentTimeMillis().toTime("yyyy-MM-dd")}.log")
        // The test waits, since the line may reach the file after onError returns.
        waitFor { log.exists() && log.readText().contains("refused by test") }
        assertNotNull(log)
    }
}
