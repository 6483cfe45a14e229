/*
 * Checks face registration on FaceRegisterActivity, starting from the point where a face image has
 * already been saved. Each test writes a small image file and passes its path to updateHead. The
 * screen then either signs up a new driver from the RegisterBody in "data", or stores the face of
 * an existing driver named by "data2". The stub server's store is read back to check what was
 * saved. The "faceisstorage" flag and the next screen, FinishRegisterActivity, are checked for
 * success and for refusal.
 */
package com.calneto.wyc.driver.face

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.RegisterBody
import com.calneto.wyc.driver.ui.user.FaceRegisterActivity
import com.calneto.wyc.driver.ui.user.FinishRegisterActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Face registration from a saved face image onward: the engine itself is refused (no licence), so
 * the tests hand the screen the image path that FaceServer.register would have saved.
 */
class FaceRegisterTest : AppTest() {

    /**
     * Clearing "faceisstorage" before each test means a true value can only come from the current
     * test.
     */
    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        MMKV.defaultMMKV().removeValueForKey("faceisstorage")
    }

    /**
     * Writes a small fixed file to filesDir/face.jpg and returns its absolute path. Every call
     * overwrites the same file and returns the same path, which is why a second call can be
     * compared with the stored address.
     */
    private fun faceImage(): String {
        val f = File(RuntimeEnvironment.getApplication().filesDir, "face.jpg")
        f.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte()))
        return f.absolutePath
    }

    /**
     * Copies each extra according to its runtime type. A value that is not a String, Int or
     * RegisterBody is silently dropped.
     */
    private fun open(vararg extras: Pair<String, Any>): FaceRegisterActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FaceRegisterActivity::class.java)
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is RegisterBody -> intent.putExtra(k, v)
        }
        return Robolectric.buildActivity(FaceRegisterActivity::class.java, intent).setup().get()
    }

    /**
     * Builds a complete sign-up form. Its code is the one the stub server issued for this phone,
     * so the sign-up is accepted. driverType decides which fields are sent.
     */
    private fun body(phone: String, driverType: String) = RegisterBody(phone).apply {
        areaNo = "86"
        code = server.store().issueSms(phone, "86", "13")
        driverPwd = "123456"
        this.driverType = driverType
        cityId = "1"
        driverName = "张三"
        gender = "男"
        idCard = "110101199001011234"
        vehicleNo = "冀B12345"
    }

    @Test
    fun signUpWithFaceRegistersDriverAndFinishes() {
        val io = TestScheduler()
        // The TestScheduler holds the activation on io until triggerActions. The handler is reset
        // in finally, so only this screen's setup uses it.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val activity = try { open("data" to body("13800138101", "1")) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        // The engine starts once the activation has answered. No licence: it does not start, the screen stays open.
        assertNull(ShadowToast.getTextOfLatestToast())
        // Releases the queued activation. The refusal then shows the "初始化失败" toast while the
        // screen stays open.
        io.triggerActions()
        waitFor { ShadowToast.getTextOfLatestToast() == "初始化失败" }

        // Passing the saved image path starts the sign-up. The test waits until the next screen
        // has been queued.
        activity.updateHead(faceImage())
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FinishRegisterActivity::class.java.name, next.component?.className)
        assertTrue(MMKV.defaultMMKV().decodeBool("faceisstorage", false))
        val driver = server.store().byPhone("13800138101")!!
        // The store holds the password as the md5 of the plain driverPwd that was sent.
        assertTrue(driver.passwordIs(cn.kt.baselib.utils.md5("123456")))
        assertEquals("张三", driver.getString("driverName"))
        assertTrue(driver.getString("faceRecognitionUrl").isNotEmpty())
        // The saved address is not the local file path, so what was stored came back from the
        // server, not from the phone.
        assertNotEquals(faceImage(), driver.getString("faceRecognitionUrl"))
        // driverType "1" sends toMap(), without the vehicle fields.
        assertNull(driver.get("vehicleNo"))

        // FinishRegister (no code) returns to login with OK, which closes this screen too.
        val finish = Robolectric.buildActivity(FinishRegisterActivity::class.java, next).setup().get()
        finish.findViewById<TextView>(R.id.tv_sure).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(finish).nextStartedActivity.component?.className)
        assertEquals(Activity.RESULT_OK, shadowOf(finish).resultCode)
        // Delivers FinishRegister's OK back to this screen as its activity result, and that result
        // is what finishes it.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)

        // Other driver types send toMapWithVehicle(), with the vehicle fields.
        val other = open("data" to body("13800138102", "2"))
        other.updateHead(faceImage())
        waitFor { shadowOf(other).peekNextStartedActivity() != null }
        assertEquals("冀B12345", server.store().byPhone("13800138102")!!.getString("vehicleNo"))
    }

    @Test
    fun signUpRefusedKeepsScreenAndFlag() {
        val phone = "13800138103"
        val b = body(phone, "1")
        // Forces a wrong code. If the issued code is "0000", "1111" is sent; otherwise "0000" is
        // sent. Either way the code differs from the issued one.
        b.code = if (b.code == "0000") "1111" else "0000"
        val activity = open("data" to b)
        activity.updateHead(faceImage())
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A refused sign-up leaves no driver behind under that phone.
        assertNull(server.store().byPhone(phone))
        assertFalse(MMKV.defaultMMKV().decodeBool("faceisstorage", false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun faceOfExistingDriverStoredThenFinishWithCode() {
        // An existing driver is created directly in the store. "data2" carries its id, and "code"
        // 1 selects the face-only path.
        val driver = server.store().register("13800138104", cn.kt.baselib.utils.md5("123456"))
        val activity = open("data2" to driver.id.toString(), "code" to 1)

        activity.updateHead(faceImage())
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FinishRegisterActivity::class.java.name, next.component?.className)
        // The code passed in is forwarded to FinishRegisterActivity.
        assertEquals(1, next.getIntExtra("code", -1))
        // Unlike the sign-up path, this screen finishes at once without waiting for a result.
        assertTrue(activity.isFinishing)
        assertTrue(MMKV.defaultMMKV().decodeBool("faceisstorage", false))
        assertTrue(driver.getString("faceRecognitionUrl").isNotEmpty())

        // With a code, FinishRegister just closes: no login screen, no result.
        val finish = Robolectric.buildActivity(FinishRegisterActivity::class.java, next).setup().get()
        finish.findViewById<TextView>(R.id.tv_sure).performClick()
        assertTrue(finish.isFinishing)
        assertNull(shadowOf(finish).nextStartedActivity)
        // The result is still the default RESULT_CANCELED because no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish).resultCode)

        // An unknown driver: the server's refusal is shown and nothing is stored.
        MMKV.defaultMMKV().removeValueForKey("faceisstorage")
        // "999999" is not a registered driver id, so the server refuses the upload.
        val unknown = open("data2" to "999999", "code" to 1)
        unknown.updateHead(faceImage())
        waitFor { ShadowToast.getTextOfLatestToast() == "司机不存在" }
        assertNull(shadowOf(unknown).nextStartedActivity)
        assertFalse(MMKV.defaultMMKV().decodeBool("faceisstorage", false))
    }
}
