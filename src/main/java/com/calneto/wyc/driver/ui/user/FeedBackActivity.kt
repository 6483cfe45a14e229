/*
 * Collects written feedback, shows a live length count as the user types, and posts the trimmed
 * text to more/feedback with userType "2". The counter subscription is tied to the activity
 * through bind. A successful submit shows a toast and closes the screen.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.LengthEditText
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.textChanges
import com.tencent.mmkv.MMKV

class FeedBackActivity : TitleActivity() {

    /**
     * Read lazily from the default MMKV store and sent as the userId value without a check.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        setTitle(getString(R.string.str_feed_back))
        tv_right.text = getString(R.string.str_submit)
        tv_right.setOnClickListener {
            feedback()
        }
        // skipInitialValue stops the counter from updating for the field's starting text when the
        // subscription begins.
        findViewById<LengthEditText>(R.id.et_content).textChanges()
            .skipInitialValue()
            .subscribe {
                val s = it ?: ""
                // ASCII characters count as half a character
                var count = 0.0
                // For example, "ab中" counts 0.5 + 0.5 + 1 = 2.0. "abc" counts 1.5, which toInt
                // truncates to 1.
                for (char in s) {
                    if (char < '\u0080') {
                        count += 0.5
                    } else {
                        count += 1
                    }
                }
                findViewById<TextView>(R.id.tv_count).text = getString(R.string.str_feed_back_count, count.toInt())
            }
            .bind(this)
    }

    private fun feedback() {
        val et = findViewById<LengthEditText>(R.id.et_content)
        // Trimming makes whitespace-only input count as empty, so it never reaches the request.
        val content = et.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "我们的进步离不开您的每一个建议，期待你的心声！", Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        Api.get().post("more/feedback", mapOf("userId" to userId,
                "content" to content, "userType" to "2").toRequestBody())
                .defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {

                        Toast.makeText(this@FeedBackActivity,"反馈成功", Toast.LENGTH_SHORT).show()
                        // The screen closes only on success. On error it stays open and the typed
                        // text is kept.
                        finish()
                    }

                    override fun showToast(): Boolean = true
                })
    }
}
