package com.calneto.wyc.driver.wallet

import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.robolectric.shadows.ShadowToast
import stubserver.Account
import stubserver.WalletApi

/** Shared steps of the wallet tests: a signed-in driver, a bound card, income put in by the control side. */
abstract class WalletTestBase : AppTest() {

    lateinit var driver: Account
    val driverId: String get() = driver.id.toString()
    val wallets: WalletApi.Wallets get() = WalletApi.of(server)

    /** A fresh driver, signed in as LoginActivity leaves it (token, id, phone). */
    fun signIn() {
        val phone = "137" + (10000000 + (Math.random() * 89999999).toInt())
        driver = server.store().login(server.store().register(phone, "123456".md5()))
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("user_token", driver.token())
        mmkv.encode("random_key", driver.randomKey())
        mmkv.encode("userId", driverId)
        mmkv.encode("userPhone", phone)
        mmkv.encode("userPhoneCode", "86")
    }

    fun b64(s: String): String = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    /** Binds a card with a trade password through the app's client, and caches it as the wallet page does. */
    fun bindCard(card: String = "6222020200112233", payPwd: String = "123456") {
        val r = call("driver/wallet/bindBank", "driverId" to driverId, "bankName" to "中国工商银行",
                "cardNo" to b64(card), "idCard" to b64("330102199001011234"), "ownerName" to b64("张三"),
                "payPwd" to payPwd.md5())
        check(r.get("code").asInt == 0) { r.toString() }
        MMKV.defaultMMKV().encode("bankCard", b64(card))
        MMKV.defaultMMKV().encode("bankName", "中国工商银行")
        MMKV.defaultMMKV().encode("bankCardUserName", b64("张三"))
    }

    /** Income from before this week (so it may be withdrawn), put in by the control side. */
    fun oldIncome(money: Double, createTime: String = "2024-03-01 10:00:00") {
        wallets.income(driverId, money, "快车订单", createTime, null)
    }

    /** A request through the app's own client, as the signed-in driver; answers {code,msg,data}. */
    fun call(path: String, vararg params: Pair<String, String>): JsonObject =
        JsonParser.parseString(Api.get().post(path, mapOf(*params).toRequestBody()).blockingFirst().string()).asJsonObject

    fun AppCompatActivity.dialog(tag: String): DialogFragment? =
        supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    /** Waits for the next toast and answers its text. */
    fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }
}
