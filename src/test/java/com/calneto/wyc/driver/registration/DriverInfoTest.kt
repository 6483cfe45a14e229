/*
 * Tests the driver form InfoDriverActivity and the DriverInfoBean.isData check. The first test
 * fills every row, picker and photo, makes the first upload chain fail by deleting the certificate
 * photo, then picks it again, resubmits and checks the next screen's intent and the fields the
 * stub server stored on the account. The second test fills every String field of a bean by
 * reflection and clears chosen ones to show which message isData gives first.
 */
package com.calneto.wyc.driver.registration

import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.DriverInfoBean
import com.calneto.wyc.driver.registration.RegistrationTestSupport.idle
import com.calneto.wyc.driver.registration.RegistrationTestSupport.photoFor
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pickFromServer
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pick
import com.calneto.wyc.driver.registration.RegistrationTestSupport.type
import com.calneto.wyc.driver.ui.user.register.InfoDriverActivity
import com.calneto.wyc.driver.ui.user.register.InfoVehicleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

class DriverInfoTest : AppTest() {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun driverFormIsUploadedAndLeadsToVehicle() {
        // The account is made first so its id can be passed as data; the phone is 136 followed by
        // up to eight digits of nanoTime.
        val account = server.store().register("136" + System.nanoTime() % 100000000, md5("abc123"))
        val id = account.id.toString()
        val activity = Robolectric.buildActivity(InfoDriverActivity::class.java,
                Intent().putExtra("data", id).putExtra("isRight", 0)).setup().get()

        activity.type(R.id.dvinfo_name, "李四")
        activity.type(R.id.dvinfo_idcard, "130203199001011234")
        activity.type(R.id.dvinfo_address, "唐山市路北区建设路1号")
        activity.type(R.id.dvinfo_licenseId, "130203199001011234")
        activity.type(R.id.dvinfo_networkCarIssueOrganization, "唐山市交通运输局")
        activity.type(R.id.dvinfo_certificateNo, "WY1302001")

        // Gender is chosen in the dialog tagged ssd; picking female shows 女 on the row, is stored
        // as gender 1 and is passed on as sex 1.
        activity.findViewById<View>(R.id.dvinfo_gender).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("ssd") as DialogFragment).view!!
                .findViewById<View>(R.id.tv_female).performClick()
        idle()
        assertEquals("女", activity.findViewById<TextView>(R.id.dvinfo_gender).text.toString())

        // These pickers open only after their lists arrive from the server; confirming the first
        // entry gives 北京市, and below companyId 100, contractCompany 平台直营 and cityId 110100.
        pickFromServer(activity, R.id.dvinfo_companyId, "operatorsID")
        pickFromServer(activity, R.id.dvinfo_cityId, "scd")
        assertEquals("北京市", activity.findViewById<TextView>(R.id.dvinfo_cityId).text.toString())
        // Each date picker is confirmed on the date it shows, so registerDate is checked below
        // only for its eight-digit form.
        for (date in listOf(R.id.dvinfo_contractOn, R.id.dvinfo_contractOff, R.id.dvinfo_getNetworkCarProofDate,
                R.id.dvinfo_networkCarIssueDate, R.id.dvinfo_networkCarProofOn, R.id.dvinfo_networkCarProofOff,
                R.id.dvinfo_getDriverLincenseDate, R.id.dvinfo_driverLicenseOn, R.id.dvinfo_driverLicenseOff,
                R.id.dvinfo_registerDate)) {
            activity.pick(date, "std")
        }
        activity.pick(R.id.dvinfo_driverType, "TYPE")
        activity.pick(R.id.dvinfo_serviceModuleIds, "TYPE")
        // The request numbers only give distinct photo file names: driver0, driver1 and driver2.
        for ((view, request) in listOf(R.id.dvinfo_avatar_img to 0, R.id.dvinfo_certificateImg to 1,
                R.id.dvinfo_photoId_img to 2)) {
            activity.photoFor(view, "driver$request")
        }
        // The certificate photo is gone by the upload: the chain stops after the avatar's.
        File(activity.bean.certificateImg).delete()
        activity.findViewById<View>(R.id.tv_next).performClick()
        // Uploads go to the stub server over HTTP, hence the 15-second wait.
        waitFor(15000) { ShadowToast.getTextOfLatestToast() == "文件上传失败" }
        // The avatar now holds the URL from the first, successful upload; the assertion below
        // proves the retry sends it unchanged.
        val avatar = activity.bean.avatar
        // Picked again: the avatar goes on as its URL, the other two are uploaded.
        activity.photoFor(R.id.dvinfo_certificateImg, "driver1")

        activity.findViewById<View>(R.id.tv_next).performClick()
        waitFor(15000) { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(InfoVehicleActivity::class.java.name, next.component!!.className)
        // The account id travels on to the vehicle step as data.
        assertEquals(id, next.getStringExtra("data"))
        assertEquals(1, next.getIntExtra("sex", -1))

        assertEquals("李四", account.getString("driverName"))
        assertEquals("1", account.getString("gender"))
        assertEquals("100", account.getString("companyId"))
        assertEquals("平台直营", account.getString("contractCompany"))
        assertEquals("110100", account.getString("cityId"))
        assertEquals("1", account.getString("driverType"))
        assertEquals("2", account.getString("serviceModuleIds"))
        assertTrue(account.getString("registerDate").matches(Regex("\\d{8}")))
        assertEquals(avatar, account.getString("avatar"))
        // Every photo field ends as a URL under the stub server's upload/ path, and fetching it
        // gives a nonempty body.
        for (key in listOf("avatar", "certificateImg", "photoId")) {
            val url = account.getString(key)
            assertTrue(url, url.startsWith(server.baseUrl() + "upload/"))
            assertTrue(URL(url).readBytes().isNotEmpty())
        }
    }

    @Test
    fun isDataNamesTheFirstEmptyField() {
        // Only String fields are set to x, so full() passes every check once driverId is set to 7.
        val fields = DriverInfoBean::class.java.declaredFields.filter { it.type == String::class.java }
        fun full() = DriverInfoBean().also { b ->
            fields.forEach { it.isAccessible = true; it.set(b, "x") }
            b.driverId = "7"
        }
        // The empty string means no field is missing.
        assertEquals("", full().isData())
        // No driver id, or the "-1" a screen falls back to, comes first.
        assertEquals("未注册司机账号", DriverInfoBean().isData())
        assertEquals("未注册司机账号", full().apply { driverId = "-1" }.isData())
        // Only the first empty field is named, in the form's order.
        assertEquals("请输入司机姓名", full().apply { driverName = ""; cityId = "" }.isData())
        // Clearing avatar and photoId together names the avatar, so the avatar is checked before
        // photoId, as driverName is before cityId.
        assertEquals("请上传头像", full().apply { avatar = ""; photoId = "" }.isData())
        assertEquals("请选择公司", full().apply { companyId = "" }.isData())
        assertEquals("请上传驾驶员照片", full().apply { photoId = "" }.isData())
        assertEquals("请选择城市", full().apply { cityId = "" }.isData())
        // Only emptiness counts: the contract company (filled by the operator pick) is not checked.
        assertEquals("", full().apply { contractCompany = "" }.isData())
    }
}
