/*
 * Checks the screen that stores a server address, socket host and port as a JSON Config under
 * "config" in mmkv, and how Api takes them up. Saving only writes the preference. Api's BASE_URL,
 * SOCKET_SERVER and SOCKET_PORT change only when Api.applyConfig() runs, which the test calls to
 * stand for a restart. Reset removes the key. The last part saves the stub server's address again,
 * so later calls in the same test reach it.
 */
package com.calneto.wyc.driver.profile

import android.widget.EditText
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Config
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.user.DebugSettingActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 6: the server address setting, its checks, and what Api uses after a restart. */
class DebugSettingTest : ProfileTestBase() {

    /**
     * et_content holds the address, et_content1 the socket host and et_content2 the port.
     */
    private fun DebugSettingActivity.fill(url: String, host: String, port: String) {
        findViewById<EditText>(R.id.et_content).setText(url)
        findViewById<EditText>(R.id.et_content1).setText(host)
        findViewById<EditText>(R.id.et_content2).setText(port)
    }

    @Test
    fun theThreeFieldsAreNeeded() {
        // With the key removed, the screen opens with empty fields.
        mmkv.removeValueForKey("config")
        val screen = open(DebugSettingActivity::class.java)
        assertEquals("", screen.text(R.id.et_content))
        screen.fill("", "127.0.0.1", "9000")
        assertEquals("接口地址不能为空", toastOf { screen.click(R.id.tv_save) })
        // A host of a single space is refused just like an empty one.
        screen.fill("http://127.0.0.1:9000/", " ", "9000")
        assertEquals("socket地址不能为空", toastOf { screen.click(R.id.tv_save) })
        screen.fill("http://127.0.0.1:9000/", "127.0.0.1", "")
        assertEquals("socket端口不能为空", toastOf { screen.click(R.id.tv_save) })
        // None of the three refusals wrote a config.
        assertNull(mmkv.decodeString("config"))
    }

    @Test
    fun saveThenRestartPointsApiAndThePushLinkThereResetGoesBack() {
        val screen = open(DebugSettingActivity::class.java)
        // The tests' own setting is there: the fields show what Api uses.
        assertEquals(server.baseUrl(), screen.text(R.id.et_content))
        assertEquals("127.0.0.1", screen.text(R.id.et_content1))
        assertEquals(server.socketPort().toString(), screen.text(R.id.et_content2))

        screen.fill("http://10.0.2.2:8080/", "10.0.2.2", "9001")
        assertEquals("保存成功，重启生效", toastOf { screen.click(R.id.tv_save) })
        // The port is stored as a number, so "9001" comes back as 9001.
        val saved = Gson().fromJson(mmkv.decodeString("config"), Config::class.java)
        assertEquals("http://10.0.2.2:8080/", saved.baseUrl)
        assertEquals("10.0.2.2", saved.socketHost)
        assertEquals(9001, saved.port)
        // Not before a restart; then Api and the push link's host and port are the saved ones.
        assertEquals(server.baseUrl(), Api.BASE_URL)
        Api.applyConfig()
        assertEquals("http://10.0.2.2:8080/", Api.BASE_URL)
        assertEquals("10.0.2.2", Api.SOCKET_SERVER)
        assertEquals(9001, Api.SOCKET_PORT)

        assertEquals("重置成功，重启生效", toastOf { screen.click(R.id.tv_reset_default) })
        assertNull(mmkv.decodeString("config"))
        // After a reset, applyConfig leaves Api.isServer() true, and a reopened screen shows no
        // address.
        Api.applyConfig()
        assertEquals(true, Api.isServer())
        assertEquals("", open(DebugSettingActivity::class.java).text(R.id.et_content))

        // Saving the stub server's address through the screen is how a run reaches it.
        val again = open(DebugSettingActivity::class.java)
        // This restores the stub server's address, host and port.
        again.fill(server.baseUrl(), "127.0.0.1", server.socketPort().toString())
        again.click(R.id.tv_save)
        Api.applyConfig()
        signIn()
        // Code 0 from driver/detail shows the request reached the stub server again.
        assertEquals(0, call("driver/detail", "id" to driver.id.toString()).get("code").asInt)
    }
}
