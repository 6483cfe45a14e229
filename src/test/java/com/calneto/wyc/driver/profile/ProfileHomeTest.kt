/*
 * Covers the profile home screen: the name, car and order figures it loads, pull-to-refresh, its
 * links, a hidden fifteen-tap entry to the server setting, logout, the share dialog, and where "my
 * info" leads in each review state. Data is set on the stub server through driver fields, HTTP
 * calls and the ExpressApi and ProfileApi helpers. The screen is then opened or refreshed, and its
 * texts and started intents are read. pullToRefresh reaches the refresh listener by reflection, so
 * a refresh runs without a touch gesture.
 */
package com.calneto.wyc.driver.profile

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.FrameLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.AccountSafeActivity
import com.calneto.wyc.driver.ui.user.DebugSettingActivity
import com.calneto.wyc.driver.ui.user.FaceRegisterActivity
import com.calneto.wyc.driver.ui.user.FeedBackActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.calneto.wyc.driver.ui.user.MyEvaluateActivity
import com.calneto.wyc.driver.ui.user.MyWithdrawWalletActivity
import com.calneto.wyc.driver.ui.user.UserInfoActivity
import com.calneto.wyc.driver.ui.user.UserMoreActivity
import com.calneto.wyc.driver.ui.user.register.InfoDriverActivity
import com.calneto.wyc.driver.ui.user.register.InfoInsuranceActivity
import com.calneto.wyc.driver.ui.user.register.InfoVehicleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.ExpressApi
import stubserver.ProfileApi

/** Job 1 (the profile page), job 7 (share) and the info-state routing. */
class ProfileHomeTest : ProfileTestBase() {

    /**
     * This reads SwipeRefreshLayout's private mListener field and calls onRefresh on it, so it
     * depends on that field name in the support library.
     */
    private fun UserInfoActivity.pullToRefresh() {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        f.isAccessible = true
        (f.get(findViewById(R.id.mSwipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun profilePageShowsTheOverviewAndLinksToEachPart() {
        signIn()
        driver.putAll(mapOf("driverName" to "张师傅", "gender" to "1"))
        // The stub maps model "2-1" to the car name shown after the plate below.
        assertEquals(0, call("driver/driverCarInfoUpdate", "driverId" to driver.id.toString(), "modelId" to "2-1",
                "vehicleNo" to "浙A12345").get("code").asInt)
        // Four orders taken, one of them cancelled by the driver.
        val orders = ExpressApi.of(server)
        // Four orders are created and each is taken by the driver.
        val ids = (1..4).map { orders.create(driver.id.toString(), mapOf()).get("orderId") as String }
        ids.forEach { orders.take(driver, it) }
        assertEquals(0, call("ec/userOrder/cancelOrder", "orderId" to ids[0], "reason" to "乘客未到",
                "isCancelDriver" to "1").get("code").asInt)

        val home = open(UserInfoActivity::class.java)
        waitFor { home.text(R.id.tv_name) == "张师傅" && home.text(R.id.tv_my_info_type).isNotEmpty() }
        assertTrue(home.findViewById<android.widget.TextView>(R.id.tv_name).isSelected)
        assertEquals("浙A12345 宝马3系", home.text(R.id.tv_car_info))
        assertEquals("4\n接单数", home.text(R.id.tv_info1))
        // One driver cancellation out of four taken orders gives 25, the refusal rate in percent.
        assertEquals("25\n拒单率", home.text(R.id.tv_info2))
        assertEquals("未提交", home.text(R.id.tv_my_info_type))

        // Pull to refresh reads the numbers again.
        orders.take(driver, orders.create(driver.id.toString(), mapOf()).get("orderId") as String)
        home.pullToRefresh()
        waitFor { home.text(R.id.tv_info1) == "5\n接单数" }
        // With a fifth order taken, the single cancellation gives 1/5 = 20.
        assertEquals("20\n拒单率", home.text(R.id.tv_info2))

        val links = mapOf(R.id.tv_my_wallet to MyWithdrawWalletActivity::class.java, R.id.tv_my_evaluate to MyEvaluateActivity::class.java,
                R.id.tv_account_safe to AccountSafeActivity::class.java, R.id.tv_feed_back to FeedBackActivity::class.java,
                R.id.tv_more to UserMoreActivity::class.java)
        // Each link's started activity is read by started() before the next tap.
        for ((id, cls) in links) {
            home.click(id)
            assertEquals(cls.name, home.started())
        }

        // Fourteen quick taps on the header do nothing, the fifteenth opens the server setting.
        repeat(14) { home.click(R.id.rl) }
        assertNull(home.started())
        home.click(R.id.rl)
        assertEquals(DebugSettingActivity::class.java.name, home.started())
        // Taps 200 ms or more apart (the clock the screen reads is the wall clock) start the count again.
        repeat(14) { home.click(R.id.rl) }
        Thread.sleep(250)
        home.click(R.id.rl)
        assertNull(home.started())

        // Log out: asked first, then the session is gone and login opens.
        home.click(R.id.tv_logout)
        // The "cd" dialog's right button confirms the logout.
        home.waitDialog("cd").view!!.findViewById<android.view.View>(R.id.tv_right).performClick()
        assertEquals(LoginActivity::class.java.name, home.started())
        assertNull(mmkv.decodeString("userId"))
        assertNull(mmkv.decodeString("user_token"))
    }

    @Test
    fun backIsWhiteOnTheDarkTitleBar() {
        signIn()
        val home = open(UserInfoActivity::class.java)
        assertEquals(android.graphics.Color.WHITE, home.findViewById<android.widget.TextView>(R.id.tv_left).currentTextColor)
    }

    @Test
    fun shareToEachPlatformClosesTheDialogOnTheAnswer() {
        signIn()
        val home = open(UserInfoActivity::class.java)
        // Each of the five platform buttons gets a fresh dialog, because each answer closes it.
        for (button in listOf(R.id.fl_wechat, R.id.fl_qq, R.id.fl_sina, R.id.fl_wx_circle, R.id.fl_zone)) {
            home.click(R.id.tv_share)
            val share = home.waitDialog("sd")
            share.view!!.findViewById<FrameLayout>(button).performClick()
            // No social app is installed here: the share reports an error, which closes the dialog.
            waitFor { home.dialog("sd") == null }
        }
        home.click(R.id.tv_share)
        home.waitDialog("sd").view!!.findViewById<android.view.View>(R.id.tv_cancel).performClick()
        waitFor { home.dialog("sd") == null }
    }

    @Test
    fun myInfoOpensTheFirstUnfinishedStepOrSaysTheReviewPassed() {
        signIn()
        val id = driver.id.toString()
        val home = open(UserInfoActivity::class.java)
        // The state loaded at start first, so that each refresh below has one answer in flight.
        waitFor { home.text(R.id.tv_my_info_type).isNotEmpty() }

        fun stateAfterRefresh(): String {
            // The text is cleared first, so the wait ends on the new answer and not on the old
            // one.
            home.findViewById<android.widget.TextView>(R.id.tv_my_info_type).text = ""
            home.pullToRefresh()
            waitFor { home.text(R.id.tv_my_info_type).isNotEmpty() }
            return home.text(R.id.tv_my_info_type)
        }

        // Taps "my info"; answers the start it made (all earlier starts are dropped first).
        fun tapMyInfo(): android.content.Intent? {
            val sh = shadowOf(home)
            // Both queues are drained, because a start for a result is also recorded as a plain
            // start.
            while (sh.nextStartedActivity != null) Unit
            while (sh.nextStartedActivityForResult != null) Unit
            home.click(R.id.tv_my_info)
            // The start is peeked, not popped, so its for-result entry can still be read below.
            return sh.peekNextStartedActivity()
        }

        assertEquals("未提交", stateAfterRefresh())
        var next = tapMyInfo()!!
        assertEquals(InfoDriverActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getStringExtra("data"))
        // isRight is 0 on this path.
        assertEquals(0, next.getIntExtra("isRight", -1))

        // Step 1 done (driver/driverInfoUpdate stores these fields): the vehicle is next.
        driver.putAll(mapOf("driverName" to "李师傅", "idCard" to "330102199001011234"))
        assertEquals("未提交", stateAfterRefresh())
        next = tapMyInfo()!!
        assertEquals(InfoVehicleActivity::class.java.name, next.component!!.className)

        call("driver/driverCarInfoUpdate", "driverId" to id, "modelId" to "1-1", "vehicleNo" to "浙A00001")
        assertEquals("未提交", stateAfterRefresh())
        next = tapMyInfo()!!
        assertEquals(InfoInsuranceActivity::class.java.name, next.component!!.className)

        call("driver/driverInsuranceInfoUpdate", "driverId" to id, "insuranceImg" to "http://x/ins.jpg")
        assertEquals("未提交", stateAfterRefresh())
        val face = tapMyInfo()!!
        assertEquals(FaceRegisterActivity::class.java.name, face.component!!.className)
        // The face step is started for a result with request code 0.
        assertEquals(0, shadowOf(home).peekNextStartedActivityForResult().requestCode)
        assertEquals(id, face.getStringExtra("data2"))
        assertEquals(1, face.getIntExtra("code", -1))

        call("driver/driverFaceInfoUpdate", "driverId" to id, "faceRecognitionUrl" to "http://x/face.jpg")
        assertEquals("已提交", stateAfterRefresh())
        // Once every step is submitted, the tap starts nothing.
        assertNull(tapMyInfo())

        // The platform refuses the vehicle: it is the step to redo, until its fields change.
        ProfileApi.of(server).audit(driver, false, "2", "车辆照片不清晰")
        assertEquals("审核未通过", stateAfterRefresh())
        next = tapMyInfo()!!
        assertEquals(InfoVehicleActivity::class.java.name, next.component!!.className)
        call("driver/driverCarInfoUpdate", "driverId" to id, "modelId" to "1-1", "vehicleNo" to "浙A00002")
        assertEquals("已提交", stateAfterRefresh())

        ProfileApi.of(server).audit(driver, true, "", "")
        assertEquals("审核已通过", stateAfterRefresh())
        ShadowToast.reset()
        // After approval the tap starts nothing, shows a toast and leaves the screen open.
        assertNull(tapMyInfo())
        assertEquals("已通过认证审核", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
    }
}
