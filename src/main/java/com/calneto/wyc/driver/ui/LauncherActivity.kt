/*
 * Shows a full-screen splash for three seconds, then routes to login, the main screen or face
 * authentication using the user id, login time and face flag saved in MMKV, and finishes itself.
 * The isPause and shouldGoMain flags delay navigation until onResume if the timer fires while the
 * activity is paused. At the same time it fetches app settings and stores authOpen in
 * MApplication.
 */
package com.calneto.wyc.driver.ui

import android.os.Bundle
import android.view.WindowManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.optBoolean
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.HttpSubscriber
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.FaceAuthActivity
import com.calneto.wyc.driver.ui.user.LoginActivity
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class LauncherActivity : BaseActivity() {
    private var isPause = false
    private var shouldGoMain = false
    private var type = 0
    private var url = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Flowable.just("")
            .delay(3000, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe(object : HttpSubscriber<String>(this) {
                override fun onNext(t: String?) {
                    super.onNext(t)
                    // While paused, navigation is deferred: onResume reads shouldGoMain and
                    // navigates then.
                    if (isPause) {
                        shouldGoMain = true
                    } else {
                        goMain()
                    }
                }
            })
        getAppSetting()
    }

    override fun onResume() {
        super.onResume()
        isPause = false
        // Covers the case where the timer fired during a pause, for example when the user leaves
        // at second two and comes back at second five.
        if (shouldGoMain) {
            goMain()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }
    private fun goMain(){
        val userId = MMKV.defaultMMKV().decodeString("userId");
        val date = MMKV.defaultMMKV().decodeLong("login_Date");
        if (userId.isNullOrEmpty()) {
            startActivity<LoginActivity>()
        } else {
            var currentTime = System.currentTimeMillis()
            // A login stays valid for seven days
            if (date.toString().isNotEmpty() && currentTime - date < 1000 * 60 * 60 * 24 * 7) {
                startActivity<MainActivity>()
            } else {
                // An expired login goes to face authentication only when faceisstorage was saved
                // as true; otherwise it goes back to login.
                var faceStatus:Boolean = MMKV.defaultMMKV().decodeBool("faceisstorage",false);
                if (faceStatus){
                    startActivity<FaceAuthActivity>()
                }else{
                    startActivity<LoginActivity>()
                }
            }
        }
        // finish() runs after every branch, so Back from the next screen does not return to the
        // splash.
        finish()
    }
    internal fun getData() {
    }

    private fun getAppSetting() {
        Api.get()
            .get("api/querySet")
            .defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    if (resp != null) {
                        // Only the authOpen field is read, and a null response leaves the stored
                        // flag unchanged.
                        MApplication.setAuthOpen(resp.optBoolean("authOpen"));
                        getData()
                    }
                }
            })
    }
}
