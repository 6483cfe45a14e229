/*
 * Builds the driver's profile screen: order count, refusal rate, name, car, operator, the review
 * state of their registration, and links to wallet, ratings, safety, feedback, sharing and logout.
 * onCreate wires the click handlers, then requests the app settings (only when the application has
 * none cached), the driver overview and the info state. Each response fills views or fields.
 * infoState, kept from the last info-state response, decides which registration step the info row
 * opens. FaceServer is initialised in onCreate and released in onDestroy.
 */
package com.calneto.wyc.driver.ui.user

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.models.AppSetting
import com.calneto.wyc.driver.models.DriverInfoStateBean
import com.calneto.wyc.driver.models.User
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.dialogs.ShareDialog
import com.calneto.wyc.driver.ui.user.register.InfoDriverActivity
import com.calneto.wyc.driver.ui.user.register.InfoInsuranceActivity
import com.calneto.wyc.driver.ui.user.register.InfoVehicleActivity
import com.calneto.wyc.driver.utils.ToastUtils
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.calneto.wyc.driver.utils.toRequestBody

import cn.velviren.netty.NettyClient

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_user_info.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

import java.util.ArrayList

class UserInfoActivity:TitleActivity(){
    /**
     * Time of the previous header tap and the length of the current fast-tap run, used only by the
     * header click listener.
     */
    private var lastTime:Long = 0
    private var count:Int = 0
    /**
     * Read from MMKV once, on first use, and then reused as the id for every request and
     * registration screen here.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val userType by lazy {
        MMKV.defaultMMKV().decodeString("userType")
    }

    /**
     * Stays null until getDriverInfoState succeeds, and a null response leaves the previous value
     * in place.
     */
    var infoState:DriverInfoStateBean?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        FaceServer.getInstance().init(this)
        // Shows zero placeholders until getData returns real counts.
        setUIInfo("0",0.0,0.0)
        mSwipeRefreshLayout.setOnRefreshListener {
            getDriverInfoState()
            getData()
        }
        titleLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.color_2a3))
        tv_title.setTextColor(Color.WHITE)
        tv_left.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back_white,0,0,0)
        tv_left.setTextColor(Color.WHITE)
        immersionBar?.statusBarColor(R.color.color_2a3)?.init()

        // 15 quick taps on the header open the debug settings
        rl.setOnClickListener {
            val t = System.currentTimeMillis()
            // Only the very first tap finds lastTime at 0, so its gap is 0 and it counts as 1. A
            // tap after a gap of 200 ms or more resets count to 0, not 1, so a run started after a
            // pause needs 16 taps in total.
            if(lastTime == 0L){
                lastTime = t
            }
            if(t - lastTime < 200)
                count++
            else
                count = 0
            lastTime = t

            // Resetting count means reaching 15 again requires a whole new run.
            if(count >= 15){
                count = 0
                startActivity<DebugSettingActivity>()
            }
        }
        tv_my_wallet.setOnClickListener{
            startActivity<MyWithdrawWalletActivity>()
        }
        tv_my_evaluate.setOnClickListener {
            startActivity<MyEvaluateActivity>()
        }
        tv_account_safe.setOnClickListener {
            startActivity<AccountSafeActivity>()
        }
        tv_feed_back.setOnClickListener {
            startActivity<FeedBackActivity>()
        }
        tv_more.setOnClickListener {
            startActivity<UserMoreActivity>()
        }
        tv_share.setOnClickListener {
            ShareDialog().show(supportFragmentManager,"sd")
        }
        tv_my_info.setOnClickListener {
            // Status 2 means approved, so nothing is opened. Otherwise the first entry of index
            // picks the step: 1 driver, 2 vehicle, 3 insurance, 4 face registration with request
            // code 0. An empty list or any other value does nothing.
            if(infoState != null){
                if(infoState!!.status == 2){
                    ToastUtils.longShow("已通过认证审核")
                    return@setOnClickListener
                }
                infoState!!.index?.let {
                    if(it.isNotEmpty()){
                        when(it[0]){
                            1-> startActivity<InfoDriverActivity>("data" to userId,"isRight" to 0)
                            2-> startActivity<InfoVehicleActivity>("data" to userId,"isRight" to 0)
                            3-> startActivity<InfoInsuranceActivity>("data" to userId,"isRight" to 0)
                            4-> startActivityForResult<FaceRegisterActivity>(0, "data2" to userId, "code" to 1,"isRight" to 0)
                        }
                    }
                }
            }else{
                // With no state loaded, the tap only refetches it, and the user must tap again
                // once it arrives.
                getDriverInfoState()
            }
        }
        tv_logout.setOnClickListener {
            ConfirmDialog().apply {
                withArguments("msg" to "确定要退出当前登录账户么？","right" to "确定","left" to "取消")
                setDialogListener { which, _ ->
                    if (which == 1) {
                        // Stored login data is cleared before the try block, so it happens even if
                        // a later step fails. An exception in stopService skips the chat logout
                        // and face clearing, but the screens are still closed and login opened.
                        clearLoginInfo(this@UserInfoActivity)
                        try {
                            NettyClient.getInstance().stopService()
                            EMClient.getInstance().logout(true, object : EMCallBack {
                                override fun onSuccess() {

                                }

                                override fun onProgress(progress: Int, status: String?) {

                                }

                                override fun onError(code: Int, error: String?) {

                                }

                            })
                            FaceServer.getInstance().clearAllFaces(this@UserInfoActivity)
                        }catch (e:Exception){
                        }
                        // Every open activity is closed first, and then only the login screen is
                        // started.
                        this@UserInfoActivity.closeAll()
                        this@UserInfoActivity.startActivity<LoginActivity>()
                    }
                }
            }.show(supportFragmentManager,"cd")
        }


        // The company row is hidden here, and getData never shows it again, even when it sets its
        // text.
        tv_company.gone()
        val app = application
        // Uses the settings cached on the application when it has any. Otherwise they are fetched,
        // with the loading dialog shown.
        if (app is MApplication) {
            if (app.appSetting.isNotEmpty())
                refreshData(app.appSetting)
            else {
                showDialog()
                getAppSetting()
            }
        }else{
            showDialog()
            getAppSetting()
        }

        showDialog()
        getData()

        getDriverInfoState()
    }

    /**
     * Each value is drawn in the style given to the part before the label, and the label is sized
     * 12. For example, count "12" gives "12\n接单数" (length 6): size covers 3..6 and style covers
     * 0..3. rate 0.129 becomes 12 because toInt truncates.
     */
    internal fun setUIInfo(count:String,rate:Double,balance:Double){
        var hint = "$count\n接单数"
        tv_info1.text = SpanBuilder(hint).size(hint.length-3,hint.length,12).style(0,hint.length-3).build()

        hint = String.format("%d\n拒单率",(rate * 100).toInt())
        tv_info2.text = SpanBuilder(hint).size(hint.length-4,hint.length,12).style(0,hint.length-4).build()

        hint = "结算中...\n服务分"
        // The service score is a fixed text sized 16, and balance is not shown in this method.
        tv_info3.text = SpanBuilder(hint).size(hint.length-3,hint.length,12).size(0,hint.length-3,16).style(0,hint.length-3).build()
    }



    private fun getDriverInfoState(){
        showDialog()
        // Sends the id as a plain map, while getData converts its map with toRequestBody.
        Api.get().post("driver/getDriverInfoState", mapOf("id" to userId))
                .defaultScheduler()
                .subscribe(object :RespSubscriber<DriverInfoStateBean>(this){
                    override fun onSuccess(resp: DriverInfoStateBean?, msg: String?) {
                        resp?.let {
                            infoState = resp
                            // Status codes 0 to 3 map to not submitted, submitted, approved and
                            // rejected. Any other code blanks the label.
                            when (it.status) {
                                0 -> tv_my_info_type.text = "未提交"
                                1 -> tv_my_info_type.text = "已提交"
                                2 -> tv_my_info_type.text = "审核已通过"
                                3 -> tv_my_info_type.text = "审核未通过"
                                else -> tv_my_info_type.text = ""
                            }
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    private fun getData(){
        showDialog()
        Api.get().post("ec/driver/overview", mapOf("id" to userId).toRequestBody())
            .defaultScheduler().subscribe(object :RespSubscriber<User>(this){

                override fun onSuccess(resp: User?, msg: String?) {
                    if(resp != null){
                        headView.setImageURI(resp.avatar)
                        tv_name.text = resp.driverName
                        // isSelected is true only for that exact gender string, so the name view's
                        // selected state follows it.
                        tv_name.isSelected = resp.gender == "女"
                        // Kotlin string templates and concatenation turn a null vehicleNo, brand
                        // or model into the text "null".
                        tv_car_info.text = resp.vehicleNo +" "+ resp.brand + resp.model

                        // The operator name is skipped when userType is "2".
                        if(userType != "2")
                            tv_company.text = resp.operatorName
                        // A null orderCount becomes "", giving "\n接单数". The label offsets still
                        // hold because they count from the end.
                        setUIInfo(resp.orderCount ?: "",resp.cancelRate ?: 0.0,resp.balance ?: 0.0)
                    }
                }

                override fun showToast(): Boolean =true
            })
    }
    /**
     * Filled from the settings list by refreshData. In this class only protocol is read back, for
     * the agreement jump.
     */
    private var aboutUs = ""
    private var platform_phone = ""
    private var protocol = ""
    private var policy = ""
    private fun getAppSetting(needJump:Boolean = false){
        Api.get().get("more/queryAppSet")
                .defaultScheduler()
                .subscribe(object :RespSubscriber<ArrayList<AppSetting>>(this){
                    override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
                        val app = application
                        if (app is MApplication) {
                            // An empty or null response stores an empty list, so the next onCreate
                            // sees no settings and fetches again.
                            app.appSetting = resp ?: ArrayList()
                        }
                        refreshData(resp,needJump)
                    }

                    override fun showToast(): Boolean =true
                })
    }

    /**
     * Only four keys are read. A later entry with the same key overwrites an earlier one, and a
     * null valueStr becomes "". A null list changes nothing, but needJump still opens the page.
     */
    internal fun refreshData(data:ArrayList<AppSetting>?,needJump:Boolean = false){
        data?.let {
            it.forEach {setting->
                if (setting.keyStr == "aboutUsDriverH5") {
                    aboutUs = setting.valueStr ?: ""

                } else if (setting.keyStr == "contactNumber") {
                    platform_phone = setting.valueStr ?: ""
                }else if (setting.keyStr == "driverAgreement") {
                    protocol = setting.valueStr ?: ""

                }else if (setting.keyStr == "driverPrivacyAgreement") {
                    policy = setting.valueStr ?: ""
                }
            }
        }
        if(needJump){
            // The page address is BASE_URL followed by protocol, so an unset protocol yields
            // BASE_URL alone.
            startActivity<WebViewActivity>("url" to "${Api.BASE_URL}$protocol","title" to "用户协议")
        }
    }

    override fun onDestroy() {
        // Releases what FaceServer.init in onCreate set up, before the base class tears down.
        FaceServer.getInstance().unInit()
        super.onDestroy()
    }
    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the pull-to-refresh spinner, which the swipe listener starts, once a request ends.
        mSwipeRefreshLayout.isRefreshing = false
    }
}
