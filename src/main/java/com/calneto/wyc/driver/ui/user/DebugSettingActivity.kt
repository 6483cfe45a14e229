/*
 * A debug screen for entering the API address, the socket host and the socket port. A valid save
 * serializes a Config to JSON under the MMKV key "config", and reset removes that key. Both toasts
 * say the change takes effect after a restart, so nothing here changes the connection that is
 * already running.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Config
import com.calneto.wyc.driver.net.Api
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

class DebugSettingActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting_activty)
        setTitle("设置请求地址")
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // All three inputs are trimmed, so input made only of spaces counts as empty.
            val ip = findViewById<EditText>(R.id.et_content).text.toString().trim()
            val socket_ip = findViewById<EditText>(R.id.et_content1).text.toString().trim()
            val socket_port = findViewById<EditText>(R.id.et_content2).text.toString().trim()
            if (ip.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "接口地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (socket_ip.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "socket地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (socket_port.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "socket端口不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The port must be a decimal integer within Int range; anything else is refused.
            val port = socket_port.toIntOrNull()
            if (port == null) {
                Toast.makeText(this@DebugSettingActivity, "socket端口格式错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The socket host goes into the constructor, while the API address and port are set
            // afterwards on the same object.
            val config = Config(socket_ip)
            config.baseUrl = ip
            config.port = port
            val s = Gson().toJson(config)

            // Each save replaces the whole stored string, so the three values are always saved
            // together.
            MMKV.defaultMMKV().encode("config", s)
            Toast.makeText(this@DebugSettingActivity, "保存成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        findViewById<TextView>(R.id.tv_reset_default).setOnClickListener {
            // After removal, the check below finds no config on the next open, and the fields
            // start empty.
            MMKV.defaultMMKV().removeValueForKey("config")
            Toast.makeText(this@DebugSettingActivity, "重置成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        // The fields are filled only when a non-empty config is stored. The values come from
        // Api.BASE_IP, Api.SOCKET_SERVER and Api.SOCKET_PORT, not from parsing the stored JSON.
        val c = MMKV.defaultMMKV().decodeString("config")
        if (!c.isNullOrEmpty()) {
            findViewById<EditText>(R.id.et_content).setText(Api.BASE_IP)
            findViewById<EditText>(R.id.et_content1).setText(Api.SOCKET_SERVER)
            findViewById<EditText>(R.id.et_content2).setText(Api.SOCKET_PORT.toString())
        }
    }
}
