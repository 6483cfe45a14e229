/*
 * Checks the face login screen under Robolectric, where activation of the face engine is always
 * refused. The tests cover the error line and its retry, the switch to password login, and an
 * activation answer that arrives after the screen is destroyed. They also drive onCompareResult
 * directly to pin the rule for when a compare result logs the driver in. Before each test, grant()
 * gives the permissions, and every test opens its own FaceAuthActivity.
 */
package com.calneto.wyc.driver.face

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.faceserver.CompareResult
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.FaceAuthActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Face login: the licence refusal as the screen shows it, and the rule from a compare result onward. */
class FaceAuthTest : AppTest() {

    /**
     * Runs before each test so the screen finds camera and phone-state access already granted and
     * goes straight to activation.
     */
    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * setup() runs create, start, resume and visible, so activation is already under way when
     * open() returns.
     */
    private fun open() = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()

    @Test
    fun activationRefusedShownWithRetryAndPasswordLogin() {
        val activity = open()
        val error = activity.findViewById<TextView>(R.id.tv_error_msg)
        // The refusal arrives asynchronously, so waitFor polls until the error line is shown.
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("人脸识别激活失败，点击重试", error.text.toString())

        // A tap on the error line retries activation. The line hides at once, the refusal brings
        // it back, and no screen is started in between.
        error.performClick()
        assertEquals(View.GONE, error.visibility)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("人脸识别激活失败，点击重试", error.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)

        // tv_right is the way out to password login: it starts LoginActivity with type 1 and
        // finishes this screen.
        activity.tv_right.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(1, next.getIntExtra("type", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingDuringActivationStartsNothing() {
        // Sending Schedulers.io() to a TestScheduler keeps the activation request queued until
        // triggerActions, so the answer can be delivered after destroy.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // The handler is reset in finally, so only the activity's setup sees the TestScheduler and
        // later code gets the normal io scheduler.
        val screen = try { Robolectric.buildActivity(FaceAuthActivity::class.java).setup() }
                finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        val error = screen.get().findViewById<TextView>(R.id.tv_error_msg)
        screen.pause().stop().destroy()
        // The activation answers after the screen is gone: nothing acts on the answer.
        io.triggerActions()
        // Idling the main looper runs anything the late answer posted before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun matchAboveThresholdLogsIn() {
        // With the key removed, decodeLong falls back to 0, so a non-zero value later can only
        // come from a login.
        MMKV.defaultMMKV().removeValueForKey("login_Date")
        val activity = open()

        // None of these three log in: 0.85 and 0.5 are not enough, and a null id fails even at
        // 0.99. Together with the 0.86 below, this puts the cut-off at or above 0.85 and below
        // 0.86.
        activity.onCompareResult(CompareResult("driver_1", 0.85f), 1)
        activity.onCompareResult(CompareResult("driver_1", 0.5f), 2)
        activity.onCompareResult(CompareResult(null, 0.99f), 3)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0L, MMKV.defaultMMKV().decodeLong("login_Date"))
        assertFalse(activity.isFinishing)

        // Taken before the call so the stored login time can be checked as no earlier than this
        // moment.
        val before = System.currentTimeMillis()
        activity.onCompareResult(CompareResult("driver_1", 0.86f), 4)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(MMKV.defaultMMKV().decodeLong("login_Date") >= before)
        assertTrue(activity.isFinishing)

        // Only the first match logs in.
        activity.onCompareResult(CompareResult("driver_1", 0.95f), 5)
        // nextStartedActivity removed the MainActivity intent from the queue, so null here means
        // the fifth result started nothing new.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
