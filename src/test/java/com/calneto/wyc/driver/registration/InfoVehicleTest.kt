/*
 * Tests the vehicle step: the brand and model chooser VehicleTypeActivity, the InfoVehicleActivity
 * form with its upload retry, and CarBrand sorting. chooseCarModel drives the chooser on its own
 * and returns its result intent, which the form test hands to the form as the chooser's answer.
 * The form is then filled, the car photo deleted so the first upload chain fails, the photo picked
 * again and the form resubmitted. The fields stored on the account and the start of
 * InfoInsuranceActivity are checked last.
 */
package com.calneto.wyc.driver.registration

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CarBrand
import com.calneto.wyc.driver.registration.RegistrationTestSupport.idle
import com.calneto.wyc.driver.registration.RegistrationTestSupport.photoFor
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pick
import com.calneto.wyc.driver.registration.RegistrationTestSupport.type
import com.calneto.wyc.driver.ui.user.VehicleTypeActivity
import com.calneto.wyc.driver.ui.user.adapter.CarBrandAdapter
import com.calneto.wyc.driver.ui.user.register.InfoInsuranceActivity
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

class InfoVehicleTest : AppTest() {

    /** Picks the first brand and its first model on VehicleTypeActivity; returns its result. */
    private fun chooseCarModel(): Intent {
        val types = Robolectric.buildActivity(VehicleTypeActivity::class.java).setup().get()
        val brands = types.findViewById<RecyclerView>(R.id.rv_brand)
        // Brands load asynchronously; the wait needs both a nonempty adapter and a laid-out first
        // row.
        waitFor { (brands.adapter?.itemCount ?: 0) > 0 && brands.findViewHolderForAdapterPosition(0) != null }
        // Sorted by pinyin initial: 奥迪 (A) comes first.
        val first = brands.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("奥迪", first.findViewById<TextView>(R.id.tv_name).text.toString())
        // The name colour follows the picked brand, also when a row is bound in full again (as on recycling).
        val holders = (0..1).map { brands.findViewHolderForAdapterPosition(it) as ViewHolder }
        fun colours() = holders.map { it.itemView.findViewById<TextView>(R.id.tv_name).currentTextColor }
        val (plain, accent) = listOf(R.color.color_33, R.color.colorAccent).map { ContextCompat.getColor(types, it) }
        // Clicking the second brand gives it colorAccent and the first color_33; clicking the
        // first swaps them back.
        holders[1].itemView.performClick()
        waitFor { colours() == listOf(plain, accent) }
        first.performClick()
        waitFor { colours() == listOf(accent, plain) }
        // Each holder is bound in full to the other's position: holder 0 now shows position 1
        // (plain) and holder 1 shows position 0 (accent), so colours follow the picked brand, not
        // the holder.
        holders.forEachIndexed { i, h -> (brands.adapter as CarBrandAdapter).bindViewHolder(h, 1 - i) }
        assertEquals(listOf(plain, accent), colours())
        // The models of the picked brand fill the second list; tapping the first finishes the
        // chooser with its result.
        val models = types.findViewById<RecyclerView>(R.id.rv_type)
        waitFor { models.findViewHolderForAdapterPosition(0) != null }
        models.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(types.isFinishing)
        return shadowOf(types).resultIntent
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun vehicleFormIsUploadedAndLeadsToInsurance() {
        val account = server.store().register("137" + System.nanoTime() % 100000000, md5("abc123"))
        val id = account.id.toString()
        val activity = Robolectric.buildActivity(InfoVehicleActivity::class.java,
                Intent().putExtra("data", id)).setup().get()

        activity.findViewById<TextView>(R.id.brand).performClick()
        val toTypes = shadowOf(activity).nextStartedActivity
        assertEquals(VehicleTypeActivity::class.java.name, toTypes.component!!.className)
        // The chooser's intent answers the form's own start, so the row reads 奥迪 A4L, stored below
        // as brand with modelId 1-1.
        shadowOf(activity).receiveResult(toTypes, Activity.RESULT_OK, chooseCarModel())
        assertEquals("奥迪 A4L", activity.findViewById<TextView>(R.id.brand).text.toString())

        activity.type(R.id.vehicleType, "小型轿车")
        activity.type(R.id.vehicleNo, "京A12345")
        activity.type(R.id.engineId, "EA888")
        activity.type(R.id.engineDisplace, "1984")
        activity.type(R.id.ownerName, "张三")
        activity.type(R.id.transAgency, "北京市交通委")
        activity.type(R.id.transArea, "北京")
        activity.type(R.id.vin, "LFV3A23C0K3000001")
        for (date in listOf(R.id.certifyDateA, R.id.certifyDateB, R.id.registerDate, R.id.checkDate,
                R.id.transDateStart, R.id.transDateStop)) {
            activity.pick(date, "std")
        }
        // Each choice picker is confirmed on its first entry; below, checkState stores 0 while
        // fuelType and seats store 1.
        for (choice in listOf(R.id.checkState, R.id.fixState, R.id.fuelType, R.id.plateColor, R.id.seats,
                R.id.commercialType)) {
            activity.pick(choice, "TYPE")
        }
        for ((view, request) in listOf(R.id.photoId to 0, R.id.carImg to 1)) {
            activity.photoFor(view, "car$request")
        }
        // The car photo is gone by the upload: the chain stops after the driver photo's.
        File(activity.bean.carImg).delete()
        activity.findViewById<TextView>(R.id.vehicle_next).performClick()
        waitFor(15000) { ShadowToast.getTextOfLatestToast() == "文件上传失败" }
        // photoId holds the URL from the first upload; the assertion below proves the retry keeps
        // it.
        val photo = activity.bean.photoId
        // Picked again: the driver photo goes on as its URL, the car photo is uploaded.
        activity.photoFor(R.id.carImg, "car1")

        activity.findViewById<TextView>(R.id.vehicle_next).performClick()
        waitFor(15000) { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(InfoInsuranceActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getStringExtra("data"))

        assertEquals("京A12345", account.getString("vehicleNo"))
        assertEquals("1-1", account.getString("modelId"))
        assertEquals("奥迪 A4L", account.getString("brand"))
        assertEquals("0", account.getString("checkState"))
        assertEquals("1", account.getString("fuelType"))
        assertEquals("1", account.getString("seats"))
        assertTrue(account.getString("certifyDateA").matches(Regex("\\d{8}")))
        assertEquals(photo, account.getString("photoId"))
        for (key in listOf("photoId", "carImg")) {
            val url = account.getString(key)
            assertTrue(url, url.startsWith(server.baseUrl() + "upload/"))
            assertTrue(URL(url).readBytes().isNotEmpty())
        }
    }

    @Test
    fun aBrandWithoutANameSortsLastUnderHash() {
        // A CarBrand with no name sorts after 奥迪 and gets # as its initial.
        val brands = arrayListOf(CarBrand(), CarBrand().apply { name = "奥迪" })
        brands.sort()
        assertEquals("奥迪", brands[0].name)
        assertEquals("#", brands[1].initial)
    }
}
