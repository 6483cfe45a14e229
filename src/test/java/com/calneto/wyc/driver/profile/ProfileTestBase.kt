package com.calneto.wyc.driver.profile

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Account

/** Shared steps of the profile tests: a signed-in driver, screens, dialogs, toasts. */
abstract class ProfileTestBase : AppTest() {

    lateinit var driver: Account
    val mmkv: MMKV get() = MMKV.defaultMMKV()

    fun newPhone() = "137" + (10000000 + (Math.random() * 89999999).toInt())

    /** A fresh driver, signed in as LoginActivity leaves it. */
    fun signIn(pwd: String = "123456"): Account {
        driver = server.store().login(server.store().register(newPhone(), pwd.md5()))
        mmkv.encode("user_token", driver.token())
        mmkv.encode("random_key", driver.randomKey())
        mmkv.encode("userId", driver.id.toString())
        mmkv.encode("userPhone", driver.phone())
        mmkv.encode("userPhoneCode", driver.areaNo())
        mmkv.encode("privacyPolicies", true)
        return driver
    }

    fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    fun AppCompatActivity.dialog(tag: String): DialogFragment? =
        supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    fun AppCompatActivity.waitDialog(tag: String): DialogFragment {
        waitFor { dialog(tag)?.view != null }
        return dialog(tag)!!
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The class name of the next activity the screen started, or null. */
    fun Activity.started(): String? = shadowOf(this).nextStartedActivity?.component?.className

    /** Runs the action and waits for a toast; answers its text. */
    fun toastOf(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Every text shown under the view. */
    fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** A request through the app's own client, as the signed-in driver; answers {code,msg,data}. */
    fun call(path: String, vararg params: Pair<String, String>): JsonObject =
        JsonParser.parseString(Api.get().post(path, mapOf(*params).toRequestBody()).blockingFirst().string()).asJsonObject
}
