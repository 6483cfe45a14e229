/*
 * Builds the driver settings screen. onCreate wires each row to a web page, a phone call,
 * LogoutActivity or sign-out, then asks the server for app settings. The reply is stored on the
 * application object and passed to refreshData, which fills the link paths and phone number that
 * the click handlers read when tapped. Until that reply arrives those fields stay empty, so a tap
 * opens Api.BASE_URL alone and the call button dials an empty number.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.getVersionName
import cn.velviren.netty.NettyClient

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.models.AppSetting
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class UserMoreActivity : TitleActivity() {
    private var lastTime: Long = 0
    private var aboutUs = ""
    /**
     * These four strings start empty and change only in refreshData, so each click handler uses
     * whatever value the latest settings reply gave.
     */
    private var platform_phone = ""
    private var protocol = ""
    private var policy = ""
    private var count = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usermore)
        findViewById<TextView>(R.id.tv_agreement_us).setOnClickListener {
            // The page address is plain concatenation: with protocol "agreement.html" the URL is
            // BASE_URL followed directly by "agreement.html", with no separator added here.
            startActivity<WebViewActivity>("url" to Api.BASE_URL + protocol, "title" to "用户协议")
        }//隐私政策
        findViewById<TextView>(R.id.tv_privacy_us).setOnClickListener {
            startActivity<WebViewActivity>("url" to Api.BASE_URL + policy, "title" to "隐私政策")
        }//关于我们
        findViewById<TextView>(R.id.tv_about_us).setOnClickListener {
            startActivity<WebViewActivity>("url" to Api.BASE_URL + aboutUs, "title" to "关于我们")
        }//平台电话
        findViewById<TextView>(R.id.tv_platform_phone).setOnClickListener {
            callPhone(this, platform_phone)
        }
        findViewById<TextView>(R.id.logout).setOnClickListener {
            logout()
        }
        findViewById<TextView>(R.id.tv_logout).setOnClickListener {
            tuichu()
        }
        tv_title.text = "设  置"
        // The label joins the text form of Api.isServer() directly to the version name, with
        // nothing between them.
        findViewById<TextView>(R.id.tv_version1).text = Api.isServer().toString() + getVersionName(this)
        getAppSetting()
    }

    fun tuichu() {
        ConfirmDialog().apply {
            // The dialog reads its message and button captions from these arguments.
            withArguments("msg" to "确定要退出当前登录账户么？", "right" to "确定", "left" to "取消")
            // Only a result of 1 signs out; any other result leaves the account and screens as
            // they are.
            setDialogListener { result, _ ->
                if (result == 1) {
                    //退出账号
                    clearLoginInfo(this@UserMoreActivity)
                    // A throw inside this block is printed and the code below still closes every
                    // screen and opens login, but any shutdown call after the one that threw is
                    // skipped.
                    try {
                        //退出Netty
                        NettyClient.getInstance().stopService()
                        //退出环信账户
                        EMClient.getInstance().logout(true, object : EMCallBack {
                            // The callbacks are empty, so the result of the chat logout is never
                            // checked and the steps below do not wait for it.
                            override fun onSuccess() {
                            }

                            override fun onProgress(progress: Int, status: String?) {
                            }

                            override fun onError(code: Int, error: String?) {
                            }
                        })
                        FaceServer.getInstance().clearAllFaces(this@UserMoreActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    //退出所有activity界面
                    closeAll()
                    //回到登录界面
                    startActivity<LoginActivity>()
                }
            }
        }.show(supportFragmentManager, "cd")
    }

    private fun logout() {
        startActivity<LogoutActivity>()
    }


    private fun getAppSetting() {
        // Fetches the settings list, runs it through defaultScheduler, and handles the reply in
        // the subscriber below.
        Api.get()
                .get("more/queryAppSet")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                    // A null list is stored globally as an empty list, while refreshData gets the
                    // raw value and handles null itself.
                    override fun onSuccess(data: ArrayList<AppSetting>?, message: String?) {
                        //获得设置项，存入全局
                        if (application is MApplication) (application as MApplication).setAppSetting(data
                                ?: ArrayList())

                        //刷新页面数据
                        refreshData(data)
                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }

    fun refreshData(data: ArrayList<AppSetting>?) {
        data?.forEach {
            // Keys not listed here are ignored, a later duplicate key overwrites an earlier one,
            // and a null valueStr becomes an empty string.
            when (it.keyStr) {
                "aboutUsDriverH5" -> aboutUs = it.valueStr ?: ""
                "contactNumber" -> platform_phone = it.valueStr ?: ""
                "driverAgreement" -> protocol = it.valueStr ?: ""
                "driverPrivacyAgreement" -> policy = it.valueStr ?: ""
            }
        }
        // This runs even when data is null, so the label then keeps showing the previous phone
        // value.
        val tv_platform_phone = findViewById<TextView>(R.id.tv_platform_phone)
        tv_platform_phone.text = platform_phone
    }
}
