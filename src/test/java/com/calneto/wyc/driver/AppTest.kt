package com.calneto.wyc.driver

import android.os.Looper
import com.calneto.wyc.driver.models.Config
import com.calneto.wyc.driver.net.Api
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Base of the app's tests: stubs/server runs in-process on free ports, and the app's "config"
 * setting points at it, as DebugSettingActivity would write it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: StubServer by lazy { StubServer.start(0, 0) }

        fun pointConfigAt(server: StubServer) {
            val config = Config("127.0.0.1").apply {
                baseUrl = server.baseUrl()
                port = server.socketPort()
            }
            MMKV.defaultMMKV().encode("config", Gson().toJson(config))
            Api.applyConfig()
        }
    }

    @Before
    fun pointAtServer() {
        pointConfigAt(server)
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }

    /** Runs the action with the app pointed at a stopped server, as with no network; waits for its error toast. */
    fun offline(action: () -> Unit) {
        val gone = StubServer.start(0, 0)
        pointConfigAt(gone)
        gone.stop()
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() == "网络异常，请检查您的网络状态！" }
        pointConfigAt(server)
    }
}
