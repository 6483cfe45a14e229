/*
 * Drives RegisterSocialInfoActivity under Robolectric. This is the registration form screen, and
 * it receives a RegisterBody through its "data" extra. The first test fills one field at a time
 * and presses next each time. It reads each toast to learn the order and rules of the checks, and
 * reads the body to see what a submit stores. The second test fills every field through pickers, a
 * dialog, a started vehicle-type screen and photos. It then follows the submit to
 * FaceRegisterActivity and checks the body handed on, including how a second submit treats photos
 * already uploaded.
 */
package com.calneto.wyc.driver.registration

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.RegisterBody
import com.calneto.wyc.driver.registration.RegistrationTestSupport.idle
import com.calneto.wyc.driver.registration.RegistrationTestSupport.photoFor
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pickFromServer
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pick
import com.calneto.wyc.driver.ui.user.FaceRegisterActivity
import com.calneto.wyc.driver.ui.user.VehicleTypeActivity
import com.calneto.wyc.driver.ui.user.register.RegisterSocialInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class SocialInfoTest : AppTest() {

    /**
     * setup() runs the activity through create, start and resume, so its views exist and the body
     * in its intent has been read before the test touches anything.
     */
    private fun start(body: RegisterBody) = Robolectric.buildActivity(RegisterSocialInfoActivity::class.java,
            Intent().putExtra("data", body)).setup().get()

    private fun Activity.text(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    @Test
    fun plateAndIdCardAreChecked() {
        // A body already carrying the picked fields, as when the form is opened again to amend it.
        val body = RegisterBody("13800000000").apply {
            cityId = "130200"; gender = "男"; licenseDate = "2010-05-01"; modelId = "1-1"; vehicleColor = "白色"
            licenseImg = "http://127.0.0.1/a.jpg"; certificateImg = "http://127.0.0.1/b.jpg"
        }
        val activity = start(body)
        // Every assertion on held reads values that only later clicks set, so the test depends on
        // this being the same RegisterBody the activity fills in.
        val held = activity.intent.getSerializableExtra("data") as RegisterBody
        activity.text(R.id.et_name, "王五")
        // Clicking only queues work; idle() lets it run, so the returned toast is the one this
        // click produced.
        fun nextSays(): String {
            activity.findViewById<View>(R.id.tv_next).performClick()
            idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // Name and the preset fields are filled, so the ID card is the first check to fail. An
        // empty entry gives the missing message; 14 digits give the format message.
        for (id in listOf("", "13020319900101")) {
            activity.text(R.id.et_id_card, id)
            assertEquals(if (id.isEmpty()) "请输入身份证号" else "请输入正确的身份证号", nextSays())
        }
        activity.text(R.id.et_id_card, "130203900101123")     // the old 15-digit card passes
        assertEquals("请输入车牌号", nextSays())
        // Each is refused: four characters, five starting with I, seven letters. The plate is
        // passed as the assertion message so a failure names the entry.
        for (plate in listOf("1234", "I2345", "ABCDEFG")) {
            activity.text(R.id.et_car_number, plate)
            assertEquals(plate, "请输入正确的车牌号", nextSays())
        }
        // Lower case is taken as upper case; the next missing thing is the annual check.
        activity.text(R.id.et_car_number, "a1b2c")
        assertEquals("请选择车辆年审时间", nextSays())
        // The stored number is the screen's prefix plus the entry in upper case, so a1b2c follows
        // the prefix as A1B2C. It is written even though this submit stops at the annual check.
        assertEquals("冀BA1B2C", held.vehicleNo)
        // A second failing submit still overwrites idCard, so each field is written to the body as
        // soon as its own check passes.
        activity.text(R.id.et_id_card, "130203199001011234")
        assertEquals("请选择车辆年审时间", nextSays())
        assertEquals("130203199001011234", held.idCard)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun oneFormSubmissionReachesFaceRegister() {
        val body = RegisterBody("13900000001").apply { areaNo = "86"; code = "1234"; driverPwd = "abc123"; driverType = "2" }
        val activity = start(body)
        assertEquals("填写资料", activity.findViewById<TextView>(R.id.tv_title).text.toString())

        // City and operator come from lists the test server returns; the cityId and operatorId
        // asserted on the sent body are server values.
        pickFromServer(activity, R.id.tv_select_city, "scd")
        pickFromServer(activity, R.id.tv_select_operatorId, "operatorsID")
        activity.text(R.id.et_name, "赵六")
        activity.findViewById<View>(R.id.tv_select_sex).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("ssd") as DialogFragment).view!!
                .findViewById<View>(R.id.tv_male).performClick()
        idle()
        activity.text(R.id.et_id_card, "110101199003071234")
        activity.pick(R.id.tv_select_driver_age, "std")
        activity.photoFor(R.id.iv_driver_license, "licence")
        activity.photoFor(R.id.iv_qualification_certificate, "certificate")

        // Robolectric only records this start, so the vehicle-type result is handed back by hand.
        // Its id2 extra is what becomes modelId, 1-1 in the sent body.
        activity.findViewById<View>(R.id.tv_car_type1).performClick()
        val toTypes = shadowOf(activity).nextStartedActivity
        assertEquals(VehicleTypeActivity::class.java.name, toTypes.component!!.className)
        shadowOf(activity).receiveResult(toTypes, Activity.RESULT_OK,
                Intent().putExtra("id", "1").putExtra("id2", "1-1").putExtra("name", "奥迪 A4L"))
        activity.pick(R.id.tv_car_color1, "sccd")
        activity.pick(R.id.tv_car_number_prefix, "scnpd")
        assertEquals("京A", activity.findViewById<TextView>(R.id.tv_car_number_prefix).text.toString())
        activity.text(R.id.et_car_number, "d12345")
        activity.pick(R.id.tv_annual_verification_date, "std")
        activity.photoFor(R.id.iv_drive_license, "driving")
        activity.photoFor(R.id.iv_insurance, "insurance")
        activity.photoFor(R.id.iv_car_people, "carPeople")

        activity.findViewById<View>(R.id.tv_next).performClick()
        // The submit uploads the five photos before FaceRegisterActivity starts, so the wait
        // allows up to 20 seconds.
        waitFor(20000) { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FaceRegisterActivity::class.java.name, next.component!!.className)
        val sent = next.getSerializableExtra("data") as RegisterBody
        assertEquals("110100", sent.cityId)
        assertEquals("100", sent.operatorId)
        assertEquals("赵六", sent.driverName)
        assertEquals("男", sent.gender)
        assertEquals("1-1", sent.modelId)
        assertEquals("白色", sent.vehicleColor)
        assertEquals("京AD12345", sent.vehicleNo)
        assertTrue(sent.licenseDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        // Every photo field now holds a URL under the test server's upload path rather than a
        // local file.
        for (url in listOf(sent.licenseImg, sent.certificateImg, sent.drivingCertificateImg, sent.insuranceImg, sent.carImg)) {
            assertTrue(url, url.startsWith(server.baseUrl() + "upload/"))
        }
        // The keys FaceRegisterActivity will post to driver/register.
        assertTrue(sent.toMapWithVehicle().keys.containsAll(listOf("phone", "code", "driverPwd", "cityId", "operatorId",
                "vehicleNo", "modelId", "carImg", "checkDate")))

        // Back from the face step with one photo replaced: the other four go on as their URLs.
        val licence = sent.licenseImg
        // Only the insurance photo changes, so the licence keeps its first URL while insurance
        // gets a new upload URL.
        activity.photoFor(R.id.iv_insurance, "insurance2")
        activity.findViewById<View>(R.id.tv_next).performClick()
        waitFor(20000) { shadowOf(activity).peekNextStartedActivity() != null }
        val again = shadowOf(activity).nextStartedActivity.getSerializableExtra("data") as RegisterBody
        assertEquals(licence, again.licenseImg)
        assertTrue(again.insuranceImg, again.insuranceImg.startsWith(server.baseUrl() + "upload/"))
    }
}
