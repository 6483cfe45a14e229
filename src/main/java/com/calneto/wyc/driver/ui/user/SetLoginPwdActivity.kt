/*
 * Lets a driver set a new login password and then forces a fresh login. submit checks the typed
 * password, then posts the stored user id, the code from the intent and the MD5 of the password to
 * the update endpoint. The response goes to UpdatePwdSubscriber, which calls back into logout on
 * confirmation.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.velviren.netty.NettyClient

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.calneto.wyc.driver.utils.toRequestBody
import com.hyphenate.chat.EMClient
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_set_login_pwd.*

import org.jetbrains.anko.startActivity

class SetLoginPwdActivity : TitleActivity() {

    /**
     * Read from the default MMKV store under "userId" on first use; it is sent as is, even if
     * null.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Taken from the starting intent's "code" extra, and is null if the extra is missing.
     */
    private val code by lazy { intent.getStringExtra("code") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_login_pwd)
        setTitle(getString(R.string.str_set_login_pwd))

        val toggle: TextView = findViewById(R.id.tv_show_hide)

        // Toggles the password between hidden and plain text, keeping the cursor at the end
        toggle.setOnClickListener {
            // The selected flag means the password is currently shown, so a click on a selected
            // toggle hides it again.
            val select = it.isSelected
            if (select) {
                et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // Swapping the transformation method moves the cursor, so it is put back after the
            // last character.
            et_pwd.setSelection(et_pwd.text.length)
            it.isSelected = !select
        }

        tv_submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        // The length check runs on the trimmed text, so "  abc12  " counts as 5 characters and is
        // rejected.
        val pwd = et_pwd.text.toString().trim()
        if (pwd.isEmpty()) {
            val msg = getString(R.string.error_pwd_empty)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd.length < 6) {
            val msg = getString(R.string.error_pwd_format)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        val params = mapOf(
                "driverId" to userId,
                "code" to code,
                "driverPwd" to pwd.md5()
        )
        Api.get().post("driver/safeZone/updatePwd", params.toRequestBody())
                .defaultScheduler()
                .subscribe(UpdatePwdSubscriber(this))
    }

    fun logout() {
        clearLoginInfo()
        // All three shutdowns share one try, so an exception in one skips those after it, while
        // the login info is already cleared.
        try {
            NettyClient.getInstance().stopService()
            EMClient.getInstance().logout(true)
            FaceServer.getInstance().clearAllFaces(this)
        } catch (e: Exception) {
        }
        closeAll()
        startActivity<LoginActivity>()
    }
}
