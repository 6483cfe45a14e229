/*
 * Checks the order in which VehicleInfoBean.isData and InfoInsuranceBean.isData name the first
 * missing field, and the skip button on the vehicle and insurance screens. Each bean starts empty
 * and is filled step by step so each assertion meets the next message, the empty string meaning
 * complete. The skip test opens each screen twice, once without isRight and once with isRight 0.
 */
package com.calneto.wyc.driver.registration

import android.content.Intent
import android.widget.TextView
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.models.InfoInsuranceBean
import com.calneto.wyc.driver.models.VehicleInfoBean
import com.calneto.wyc.driver.ui.user.register.InfoInsuranceActivity
import com.calneto.wyc.driver.ui.user.register.InfoVehicleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class RegistrationRulesTest : AppTest() {

    @Test
    fun isDataReportsTheFirstMissingField() {
        val vehicle = VehicleInfoBean()
        assertEquals("司机ID为空", vehicle.isData())
        vehicle.driverId = "-1" // only emptiness is checked; the server refuses "-1"
        assertEquals("请选择汽车品牌", vehicle.isData())
        // A brand alone is not enough: the brand message stays until modelId is set too.
        vehicle.brand = "奥迪 A4L"
        assertEquals("请选择汽车品牌", vehicle.isData()) // modelId still missing
        vehicle.modelId = "1-1"
        assertEquals("请输入车辆类型", vehicle.isData())
        // Every field but carImg and registerDate is filled here, showing those two are checked
        // last, carImg first.
        vehicle.apply {
            vehicleType = "小型轿车"; vehicleNo = "京A12345"; certifyDateA = "20200101"; certifyDateB = "20200101"
            checkDate = "20240101"; checkState = "1"; fixState = "1"; engineId = "EA888"; engineDisplace = "1984"
            fuelType = "1"; vin = "LFV3A23C0K3000001"; ownerName = "张三"; plateColor = "1"; seats = "5"
            transAgency = "北京市交通委"; transArea = "北京"; transDateStart = "20240101"; transDateStop = "20300101"
            commercialType = "1"; photoId = "/tmp/a.jpg"
        }
        assertEquals("请上传人车合影照片", vehicle.isData())
        vehicle.carImg = "/tmp/b.jpg"
        assertEquals("请选择报备日期", vehicle.isData())
        vehicle.registerDate = "20240101"
        assertEquals("", vehicle.isData())

        val insurance = InfoInsuranceBean()
        assertEquals("司机ID为空", insurance.isData())
        // The count and both dates are filled first, so the messages left are the company, the
        // type and the photo, in that order.
        insurance.apply { driverId = "1"; insurCount = "500000"; insurExp = "20250101"; insurFff = "20240101" }
        assertEquals("请输入保险公司", insurance.isData())
        insurance.apply { insurName = "中国人保"; insurNum = "P1" }
        assertEquals("请输入保险类型", insurance.isData())
        insurance.insurType = "交强险"
        assertEquals("请上传保险图片", insurance.isData())
        insurance.insuranceImg = "/tmp/c.jpg"
        assertEquals("", insurance.isData())
    }

    @Test
    fun skipShowsByDefaultAndHidesWithIsRightZero() {
        for (cls in listOf(InfoVehicleActivity::class.java, InfoInsuranceActivity::class.java)) {
            // Without isRight, tv_right reads 跳过 and tapping it finishes the screen.
            val chained = Robolectric.buildActivity(cls, Intent().putExtra("data", "1")).setup().get()
            val skip = chained.findViewById<TextView>(cn.kt.baselib.R.id.tv_right)
            assertEquals(cls.simpleName, "跳过", skip.text.toString())
            skip.performClick()
            assertTrue(cls.simpleName, chained.isFinishing)

            // With isRight 0 the right title text is empty and tapping it leaves the screen open.
            val fromProfile = Robolectric.buildActivity(cls,
                    Intent().putExtra("data", "1").putExtra("isRight", 0)).setup().get()
            val none = fromProfile.findViewById<TextView>(cn.kt.baselib.R.id.tv_right)
            assertEquals(cls.simpleName, "", none.text.toString())
            none.performClick()
            assertFalse(cls.simpleName, fromProfile.isFinishing)
        }
    }
}
