/*
 * Runs the driver login screen. It checks the phone number, password and agreement checkbox, posts
 * the credentials to driver/phoneAuth, then loads the driver's record and saves the session in the
 * default MMKV store before opening MainActivity. On creation it can skip all of this and go to
 * FaceAuthActivity when a stored userId and face flag exist and the launch type is not 1. The
 * settings request fills protocol and policy, which the agreement links need. A link tapped before
 * they arrive sends the request again. The country picker returns its code through
 * onActivityResult with request code 2, and that code decides which phone rule login applies.
 */
package com.calneto.wyc.driver.ui.user

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optBoolean
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.optString
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.AppSetting
import com.calneto.wyc.driver.models.User
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.register.CreateAccountActivity
import com.calneto.wyc.driver.ui.user.register.InfoVehicleActivity
import com.calneto.wyc.driver.utils.toRequestBody
import com.calneto.wyc.driver.views.LegalProvisionsAndPrivacyPoliciesDialog
import com.google.gson.JsonObject
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class LoginActivity : TitleActivity() {

    /**
     * Read once from the launching intent, defaulting to 0. A value of 1 blocks the face-auth
     * shortcut in onCreate, so the form shows even for a stored user.
     */
    private val type: Int by lazy { intent.getIntExtra("type", 0) }

    /**
     * Dialing prefix sent as areaNo. It starts as the China code string and is replaced by
     * whatever the picker returns. Login applies isValidPhone only while it equals that China
     * code, and otherwise requires at least 8 characters.
     */
    private var prefix = ""
    /**
     * Relative paths of the driver agreement and privacy pages, appended to Api.BASE_URL when
     * opened. Both stay empty until initData succeeds.
     */
    var protocol = ""
    var policy = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(getString(R.string.app_name))
        tv_left.invisible()
        // Set before login can read it, so the China-code comparison holds by default.
        prefix = getString(R.string.str_china_code)

        tv_right.text = "忘记密码"

        click()

        tv_register.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_register.paint.isAntiAlias = true


        // userId is the value getDriverInfo stores, so once a login completes, later launches take
        // the shortcut below whenever the face flag is also true.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val faceIsStorage=MMKV.defaultMMKV().decodeBool("faceisstorage",false)

        // A logged-in user with a stored face goes straight to face authentication
        if (!userId.isNullOrEmpty() && type != 1 && faceIsStorage){
            startActivity<FaceAuthActivity>()
            finish()
            // Returning here skips initData, the legal dialog and the checkbox default for an
            // activity that is already finishing.
            return
        }

        initData()

        showLegal()

        // Pre-checked, so the agreement check in login fails only if the user clears it.
        checkbox.isChecked = true
    }

    /**
     * Fetches the app settings list and hands the whole list to MApplication, or an empty list
     * when it is null. It then picks out the two agreement entries by keyStr. The agreement links
     * call it again while either path is still empty.
     */
    private fun initData() {

        Api.get().get("more/queryAppSet").defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {

                    override fun onSuccess(t: ArrayList<AppSetting>?, msg: String?) {

                        (application as? MApplication)?.setAppSetting(t ?: arrayListOf())

                        // Example: if driverAgreement arrives with a null valueStr, protocol
                        // becomes empty, so tapping its link repeats this request instead of
                        // opening a page.
                        t?.forEach {
                            if(it.keyStr=="driverAgreement"){
                                protocol =it.valueStr ?:""
                            }
                            if(it.keyStr=="driverPrivacyAgreement"){
                                policy =it.valueStr ?:""
                            }
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }
    /**
     * Fetches api/querySet and stores its authOpen flag in MApplication, using false when the
     * field is absent.
     */
    private fun getAppSetting() {
        Api.get().get("api/querySet").defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        t?.apply {
                            MApplication.setAuthOpen(optBoolean("authOpen", false))
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }

    private fun click() {
        tv_prefix.setOnClickListener {
            // Request code 2 is the only code onActivityResult acts on. Codes 0 and 1, used below
            // for password reset and registration, have no result handling here.
            startActivityForResult<SelectCountryCodeActivity>(2)
        }

        tv_forget_pwd.setOnClickListener {
            startActivityForResult<ForgetPwdPhoneActivity>(0, "type" to 0)
        }

        tv_login.setOnClickListener {
            login()
        }

        tv_register.setOnClickListener {
            startActivityForResult<CreateAccountActivity>(1)
        }

        image.setOnClickListener {
            startActivity<InfoVehicleActivity>()
        }

        // Same target as tv_forget_pwd, so the title button and the inline link both open password
        // reset with type 0.
        tv_right.setOnClickListener {
            startActivityForResult<ForgetPwdPhoneActivity>(0, "type" to 0)
        }

        userAgree.setOnClickListener {
            if(protocol.isNotEmpty()){
                startActivity<WebViewActivity>("url" to Api.BASE_URL+protocol,"title" to "《用户协议》" )
            }else{
                initData()
            }
        }
        privacyPolicy.setOnClickListener {
            if(policy.isNotEmpty()){
                startActivity<WebViewActivity>("url" to Api.BASE_URL+policy,"title" to "《隐私政策》" )
            }else{
                initData()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun permission() {
        // Requests the listed runtime permissions in one call. The empty subscriber means no
        // branch here depends on which ones are granted.
        RxPermissions(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.VIBRATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW
        ).subscribe { }.bind(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold. A cancelled picker, or a result from any other screen,
        // leaves prefix and its label unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null) {
            prefix = data.getStringExtra("code")
            tv_prefix.text = getString(R.string.str_country_code, prefix)
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty phone, phone format,
     * empty password, password shorter than 6, then unchecked agreement. Both fields are trimmed
     * first, so a password of six spaces counts as empty. With a non-China prefix, 1234567 fails
     * at 7 characters and 12345678 passes.
     */
    private fun login() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }
        val pwd = et_pwd.text.toString().trim()
        if (pwd.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_pwd_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd.length < 6) {
            Toast.makeText(this, getString(R.string.error_pwd_format), Toast.LENGTH_SHORT).show()
            return
        }

        if(!checkbox.isChecked){
            Toast.makeText(this, "请同意《用户协议》与《隐私政策》", Toast.LENGTH_SHORT).show()
            return
        }
        // Reached only after every check passes, so a rejected form never opens the dialog.
        showDialog()

        // The password goes out as its md5 hash. registerOrLogin is fixed to 2 on this path.
        Api.get().post("driver/phoneAuth", mapOf("areaNo" to prefix, "driverPwd" to pwd.md5(),
                "phone" to phone, "registerOrLogin" to "2"))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, msg: String?) {

                    t?.apply {
                        // The id arrives as an int and is turned into a string for the detail
                        // call. The key, token and face URL are saved before getDriverInfo runs.
                        val userId = optInt("id")
                        val randomKey = optString("randomKey")
                        val faceRecognitionUrl = optString("faceRecognitionUrl")
                        val token=optString("token")
                        MMKV.defaultMMKV().encode("random_key",randomKey)
                        MMKV.defaultMMKV().encode("user_token",token)
                        MMKV.defaultMMKV().encode("userFaceUrl", faceRecognitionUrl)
                        getDriverInfo(userId.toString())

                    }
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }
    /**
     * Second step of login. It loads the driver record by id, copies its fields into MMKV and
     * records the login time in epoch milliseconds. It then opens MainActivity, returns RESULT_OK
     * to the caller and finishes. A null record stores nothing and leaves the user on this screen.
     */
    internal fun getDriverInfo(userId: String) {
        showDialog()
        Log.e("id","userId == $userId")
        Api.get().post("driver/detail", mapOf("id" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<User>(this) {
                    override fun onSuccess(t: User?, msg: String?) {
                        t?.apply {
                            // Stores the id string passed in, not a field read from the returned
                            // record.
                            MMKV.defaultMMKV().encode("userId", userId)
                            MMKV.defaultMMKV().encode("userNick", driverName)
                            MMKV.defaultMMKV().encode("userHead", avatar)
                            MMKV.defaultMMKV().encode("easeMobAccount", easemobId)
                            MMKV.defaultMMKV().encode("easeMobPWD", easemobPwd)
                            MMKV.defaultMMKV().encode("userPhone", phone)
                            MMKV.defaultMMKV().encode("userPhoneCode", areaNo)
                            MMKV.defaultMMKV().encode("userType", driverType)
                            val currentTimeMillis = System.currentTimeMillis()
                            MMKV.defaultMMKV().encode("login_Date", currentTimeMillis)
                            startActivity<MainActivity>()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }
    /**
     * Shows the legal dialog while the privacyPolicies flag reads false. Nothing in this class
     * sets that flag, so the dialog appears on every launch that reaches this point until the flag
     * becomes true.
     */
    private  fun showLegal(){
        val see= MMKV.defaultMMKV().decodeBool("privacyPolicies",false)
        if(!see){
            val legal= LegalProvisionsAndPrivacyPoliciesDialog()
            legal.show(supportFragmentManager,"lpapp")
        }
    }
}
