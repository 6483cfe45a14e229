/*
 * Tests the app's push link. homeWithLink registers a fresh account and stores its id and login
 * date in MMKV the way login does. It sets the position, builds MainActivity, takes the
 * CoreService start that home records, runs that service through a ServiceController with an
 * optional hook before onStartCommand, and waits for tv_link to read 已连接. The tests cover the
 * heartbeat's position and id, a code 0 push asking for a heartbeat, a code 122 push opening
 * NewOrderDialog once even after login again, the code -2 forced logout, reconnecting after a
 * server restart, and how a later start or a due reconnect treats the open link.
 */
package com.calneto.wyc.driver.home

import android.widget.TextView
import cn.velviren.netty.CoreService
import cn.velviren.netty.NettyClient
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.application.assist.sendHeart
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.dialogs.NewOrderDialog
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer

class PushConnectionTest : AppTest() {

    private var service: ServiceController<CoreService>? = null

    /** Logs a driver in as login stores it, opens home and runs the service it starts. */
    private fun homeWithLink(beforeStart: (CoreService) -> Unit = {}): MainActivity {
        // The suffix is 10000000 plus a value from 0 to 89999998, so it always has 8 digits and
        // the number has 11 (for example 13710000000).
        val account = server.store().register("137" + (10000000 + (Math.random() * 89999999).toInt()), "e10adc3949ba59abbe56e057f20f883e")
        MMKV.defaultMMKV().encode("userId", account.id.toString())
        MMKV.defaultMMKV().encode("login_Date", System.currentTimeMillis())
        MApplication.lat = 30.27
        MApplication.lng = 120.15
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records a started service instead of running it, so the start intent is read
        // from the application's shadow and must name CoreService.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CoreService::class.java.name, started.component!!.className)
        // beforeStart sees the service after onCreate but before onStartCommand(flags 0, startId
        // 1), so a test can act on it before the link is set up.
        service = Robolectric.buildService(CoreService::class.java, started).create().also { beforeStart(it.get()) }.startCommand(0, 1)
        // Connecting crosses real sockets, so this wait is given the longer limit of 8000.
        waitFor(8000) { home.findViewById<TextView>(R.id.tv_link).text == "已连接" }
        return home
    }

    private fun userId() = MMKV.defaultMMKV().decodeString("userId")

    @After
    fun stopLink() {
        // The NettyClient instance is shared, so it is stopped after every test and no link is
        // left open for the next one.
        NettyClient.getInstance().stopService()
        service?.destroy()
    }

    @Test
    fun theLinkConnectsAndTheHeartbeatCarriesThePositionAndId() {
        val home = homeWithLink()
        (home.application as MApplication).sendHeart()
        // The server knows the driver by the user id the heartbeat carries; the position is read
        // back under the same id.
        waitFor { server.isConnected(userId()) }
        // lastPosition answers latitude then longitude, matched to within 1e-9.
        assertEquals(30.27, server.lastPosition(userId())[0], 1e-9)
        assertEquals(120.15, server.lastPosition(userId())[1], 1e-9)

        // The server asks for a heartbeat with code 0; the app answers with its new position.
        MApplication.lat = 31.0
        server.push(userId(), 0, "")
        // Only the changed latitude is awaited, which shows the reply carried the new value.
        waitFor { server.lastPosition(userId())[0] == 31.0 }
    }

    @Test
    fun aNewExpressOrderPushOpensTheOrderDialog() {
        val home = homeWithLink()
        (home.application as MApplication).sendHeart()
        waitFor { server.isConnected(userId()) }
        // Code 122 carries an express order's fields.
        server.push(userId(), 122, mapOf("orderId" to "9", "depAddress" to "西湖", "destAddress" to "东站", "money" to 25.0))
        // peek leaves the intent in place; the dialog only has to have been started.
        waitFor { shadowOf(home).peekNextStartedActivity()?.component?.className == NewOrderDialog::class.java.name }
    }

    @Test
    fun afterLogoutAndLoginAgainOnePushOpensOneDialog() {
        homeWithLink()
        // The first link is stopped before a second account signs in, as after a logout.
        stopLink()
        val home = homeWithLink()
        (home.application as MApplication).sendHeart()
        waitFor { server.isConnected(userId()) }
        server.push(userId(), 122, mapOf("orderId" to "9", "depAddress" to "西湖", "destAddress" to "东站", "money" to 25.0))
        // Reading the first dialog removes it from the queue.
        waitFor { shadowOf(home).nextStartedActivity?.component?.className == NewOrderDialog::class.java.name }
        Thread.sleep(300)
        // After 300 ms no second dialog has started, so the push was handled once, not by a
        // listener left from the first login.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aForcedLogoutClearsTheLoginAndLeadsToLogin() {
        val home = homeWithLink()
        (home.application as MApplication).sendHeart()
        waitFor { server.isConnected(userId()) }
        // Code -2 forces a logout.
        server.push(userId(), -2, "")
        // The confirm dialog appears under the tag "cd"; by then the stored user id is already
        // cleared.
        waitFor { home.supportFragmentManager.findFragmentByTag("cd") != null }
        assertNull(userId())
        home.supportFragmentManager.findFragmentByTag("cd")!!.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        waitFor { shadowOf(home).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun theLinkReconnectsAfterTheServerRestarts() {
        // The test's own server, pointed at by pointConfigAt before home is built, so stopping it
        // leaves the shared server alone.
        val own = StubServer.start(0, 0)
        pointConfigAt(own)
        val home = homeWithLink()
        // The ports are kept so the restarted server listens where the app reconnects.
        val ports = own.httpPort() to own.socketPort()
        own.stop()
        // A heartbeat finds the link down and schedules the reconnect.
        waitFor(8000) {
            (home.application as MApplication).sendHeart()
            home.findViewById<TextView>(R.id.tv_link).text != "已连接"
        }
        // The finally block stops the restarted server even when the reconnect wait fails.
        val again = StubServer.start(ports.first, ports.second)
        try {
            waitFor(15000) { home.findViewById<TextView>(R.id.tv_link).text == "已连接" }
        } finally {
            again.stop()
        }
    }

    @Test
    fun aReconnectDueFromBeforeTheLinkCameUpLeavesTheLinkOpen() {
        // A heartbeat while the link is down schedules a reconnect in 3 s; the link made first stays.
        homeWithLink { it.ensureConnected() }
        // The 3.5 s sleep passes the 3 s reconnect delay; the same observable afterwards shows the
        // due reconnect did not replace the link.
        val input = service!!.get().getInputObservable()
        Thread.sleep(3500)
        assertSame(input, service!!.get().getInputObservable())
    }

    @Test
    fun aSecondStartClosesTheEarlierLink() {
        homeWithLink()
        val first = service!!.get().getInputObservable()!!
        // A second start, with startId 2, on the same service.
        service!!.startCommand(0, 2)
        // Waits for a new, non-null input stream, not the earlier one.
        waitFor { service!!.get().getInputObservable().let { it != null && it !== first } }
        var ended = false
        // Either an error or completion marks the earlier stream as ended.
        first.subscribe({}, { ended = true }, { ended = true })
        waitFor(1000) { ended }
    }
}
