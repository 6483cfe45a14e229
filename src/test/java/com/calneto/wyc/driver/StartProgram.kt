/*
 * Runs the app against the stub server as a JUnit test. It feeds a starting location, starts
 * LauncherActivity, and for each screen lets it settle, renders it to a PNG, then follows the
 * activity it starts next. It stops after five screens or when a screen starts nothing.
 */
package com.calneto.wyc.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.amap.api.location.AMapLocationClient
import com.calneto.wyc.driver.ui.LauncherActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test): stubs/server on 127.0.0.1, the "config" setting pointed at it, then
 * LauncherActivity and each screen it opens, printed and saved as target/screens/N-Name.png.
 * Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram : AppTest() {

    @Test
    fun start() {
        println("stubs/server at ${server.baseUrl()}, push socket on port ${server.socketPort()}")
        // The start.lat and start.lng system properties can replace the default coordinates given
        // to AMapLocationClient.feed.
        AMapLocationClient.feed(System.getProperty("start.lat", "30.2741").toDouble(), System.getProperty("start.lng", "120.1551").toDouble())
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        var intent: Intent? = Intent().setClassName("com.calneto.wyc.driver", LauncherActivity::class.java.name)
        var n = 1
        // Stops after five screens or when no next intent was captured.
        while (intent != null && n <= 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs the main looper for about 1.5 s, so the screen's posted work and server answers
            // land before the capture.
            val settled = System.currentTimeMillis() + 1500
            waitFor { System.currentTimeMillis() > settled }
            val png = File(dir, "$n-${type.simpleName}.png")
            save(activity.window.decorView, png)
            println("screen $n: ${type.simpleName} -> ${png.path}")
            intent = null
            // If nothing is started, the 6 s wait throws; runCatching swallows that, intent stays
            // null and the loop ends. When something is started, also() stores the intent for the
            // next pass.
            runCatching { waitFor(6000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null } }
            n++
        }
    }

    private fun save(view: View, file: File) {
        val w = 1080
        val h = 1920
        // Measures and lays out the decor view at exact sizes, so it has 1080x1920 bounds before
        // it is drawn, whatever the test display size.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument does not change the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
