/*
 * Checks which screen LauncherActivity opens after its splash, depending on the stored userId,
 * login_Date and faceisstorage values. It also checks that the splash picks up the stub server's
 * auth setting. Each case builds a new launcher and follows the first activity it starts.
 */
package com.calneto.wyc.driver

import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.ui.LauncherActivity
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.FaceAuthActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LauncherTest : AppTest() {

    /**
     * Waits up to 6 s, longer than the default, for the splash to start another screen. It checks
     * that the launcher finishes itself and returns the started class name.
     */
    private fun routeAfterSplash(): String {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        waitFor(6000) { next = shadowOf(launcher).nextStartedActivity; next != null }
        assertTrue(launcher.isFinishing)
        return next!!.component!!.className
    }

    @Test
    fun withNoStoredUserTheSplashOpensLoginAndReadsTheServerSettings() {
        // The server flag is switched on, so MApplication.authOpen being true shows the splash
        // read it. The finally block resets the server and the app.
        server.setAuthOpen(true)
        try {
            assertEquals(LoginActivity::class.java.name, routeAfterSplash())
            assertTrue(MApplication.authOpen)
        } finally {
            server.setAuthOpen(false)
            MApplication.setAuthOpen(false)
        }
    }

    @Test
    fun aLoginYoungerThanSevenDaysOpensHome() {
        MMKV.defaultMMKV().encode("userId", "1")
        // Six days ago is just inside the seven-day window; the next test uses eight days to fall
        // just outside it.
        MMKV.defaultMMKV().encode("login_Date", System.currentTimeMillis() - 6L * 24 * 3600 * 1000)
        assertEquals(MainActivity::class.java.name, routeAfterSplash())
    }

    @Test
    fun anOldLoginOpensFaceLoginWhenAFaceIsStoredElseLogin() {
        MMKV.defaultMMKV().encode("userId", "1")
        MMKV.defaultMMKV().encode("login_Date", System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        assertEquals(LoginActivity::class.java.name, routeAfterSplash())
        // The same old login on a second run: once faceisstorage is true, it routes to
        // FaceAuthActivity instead of login.
        MMKV.defaultMMKV().encode("faceisstorage", true)
        assertEquals(FaceAuthActivity::class.java.name, routeAfterSplash())
    }
}
