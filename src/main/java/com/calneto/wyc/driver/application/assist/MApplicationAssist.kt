/*
 * Extension functions on MApplication that start the Netty socket client, send heartbeats, log the
 * driver out, and route incoming order messages to open screens. Each order handler reads the
 * message's "data" field, parses it with Gson where needed, and searches the application's
 * activities list for screens of a given type, calling them through runOnUiThread. Where a handler
 * checks isApplicationInForeground, it either acts on the open screens or runs an action object on
 * the UI thread. getNotification builds a notification on a channel it creates itself on API 26
 * and above.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import cn.kt.baselib.utils.log
import cn.velviren.netty.NettyClient
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.models.TheCityOrderPayBean
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.express_car.OrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.TheCityOrderDetailActivity
import com.calneto.wyc.driver.ui.thecity_car.dialog.TheCityNewOrderDialog
import com.calneto.wyc.driver.ui.user.dialogs.NewOrderDialog
import com.calneto.wyc.driver.utils.clearLoginInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hyphenate.chat.EMClient
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.json.JSONObject

fun MApplication.setNetty() {
    NettyClient.getInstance().apply {
        init(this@setNetty, Api.SOCKET_SERVER, Api.SOCKET_PORT, true, 1)
        setOnConnectListener(NettyConnectListener(this@setNetty))
        // Any earlier NettyMessageListener is removed before the new one is added, so calling
        // setNetty again leaves exactly one such listener and messages are not handled twice.
        messageListeners.removeAll { it is NettyMessageListener }
        addOnMessageListener(NettyMessageListener(this@setNetty))
    }

}


/**
 * The heartbeat is a JSON object whose "data" value is itself a JSON string, for example
 * {"code":"20","data":"{\"lat\":...,\"lon\":...,\"id\":\"42\"}"}.
 */
fun MApplication.sendHeart() {
    val map = hashMapOf<String, String>("code" to "20")
    val id = MMKV.defaultMMKV().decodeString("userId")
    // With no stored userId, nothing is sent.
    if (id.isNullOrEmpty()) {
        return
    }
    val dataMap = mapOf(
        "lat" to MApplication.lat,
        "lon" to MApplication.lng,
        "id" to id
    )
    map["data"] = JSONObject(dataMap).toString()
    val obj = JSONObject(map)
    log(obj.toString())
    NettyClient.getInstance().sendMessage(obj.toString())
}

fun MApplication.account() {
    // The socket service is stopped before login info is cleared.
    NettyClient.getInstance().stopService()
    clearLoginInfo(this)
    // A logout failure is caught and only printed, so AccountUiAction still runs.
    try {
        if (EMClient.getInstance().isConnected) {
            EMClient.getInstance().logout(true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    runOnUiThread(AccountUiAction(this))
}

fun MApplication.pushOrder(json: JSONObject) {
    val data = json.optString("data")
    val pushOrder: PushOrder = Gson().fromJson(data, object : TypeToken<PushOrder>() {}.type)
    // The last entry of activities is used as the screen that launches the dialog.
    val act = activities.lastOrNull()
    if (isApplicationInForeground()) {
        if (!activities.isEmpty()) {

            if (act != null) {
                // Over an open OrderDetailActivity the dialog also gets "type" 1; from any other
                // screen it gets only the order.
                if (act is OrderDetailActivity) {
                    act.startActivity<NewOrderDialog>("type" to 1, "data" to pushOrder)
                } else {
                    act.startActivity<NewOrderDialog>("data" to pushOrder)
                }
            }
        }
    } else {
        // In the background the dialog is still started from the last activity, if there is one,
        // and the notification action runs as well.
        if (act != null) {
            act.startActivity<NewOrderDialog>("data" to pushOrder)
        }
        runOnUiThread(PushOrderNotificationAction(this, pushOrder))
    }
}

fun MApplication.sendOrder(json: JSONObject) {
    val data = json.optString("data")
    val pushOrder: PushOrder = Gson().fromJson(data, object : TypeToken<PushOrder>() {}.type)
    if (!activities.isEmpty()) {
        // The loop runs over a copy, so changes to activities while callbacks run do not affect
        // it.
        val temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
            addAll(activities)
        }
        // Every OrderDetailActivity in the list gets the order, not only the top one.
        temp.forEach { act ->
            if (act != null) {
                if (act is OrderDetailActivity) {
                    runOnUiThread {
                        act.onNewOrderComing(pushOrder)
                    }
                }
            }
        }
    }
}

fun MApplication.cancelOrder(json: JSONObject) {
    // Here "data" is taken as the order id string itself, with no Gson parsing.
    val orderId = json.optString("data")
    if (!activities.isEmpty()) {
        val temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
            addAll(activities)
        }
        temp.forEach { act ->
            if (act != null) {
                if (act is OrderDetailActivity) {
                    runOnUiThread {
                        act.onOrderCanceled(orderId)
                    }
                }
            }
        }
    }
}

fun MApplication.cancelThecityOrder(json: JSONObject) {
    var orderId = json.optString("data")
    if (!activities.isEmpty()) {
        var temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
            addAll(activities)
        }
        // Both kinds of screen are notified in one pass: intercity detail screens get the id, and
        // MainActivity gets a call with no arguments.
        temp.forEach { act ->
            if (act != null) {
                if (act is TheCityOrderDetailActivity) {
                    runOnUiThread {
                        act.onOrderCanceled(orderId)
                    }
                } else if (act is MainActivity) {
                    runOnUiThread {
                        act.cancelThecityMainAction()
                    }
                }
            }
        }
    }
}

fun MApplication.theCityOrderCancel(json: JSONObject) {
    val data = json.optString("data")
    val pushOrder: TheCityOrderPayBean =
        Gson().fromJson(data, object : TypeToken<TheCityOrderPayBean>() {}.type)
    if (!activities.isEmpty()) {
        val temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
            addAll(activities)
        }
        val idx =
            temp.indexOfFirst { it is TheCityOrderDetailActivity }
        if (idx != -1) {
            val ac = temp[idx]
            ac?.run {
                if (this is TheCityOrderDetailActivity) {
                    this@theCityOrderCancel.runOnUiThread {
                        (ac as TheCityOrderDetailActivity).theCityOrderCancel(pushOrder)
                    }
                }
            }
        }
    }
}

fun MApplication.theCityOrderPay(json: JSONObject) {
    val data = json.optString("data")
    val pushOrder: TheCityOrderPayBean =
        Gson().fromJson(data, object : TypeToken<TheCityOrderPayBean>() {}.type)
    if (!activities.isEmpty()) {
        val temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
            addAll(activities)
        }
        val idx =
            temp.indexOfFirst { it is TheCityOrderDetailActivity }
        if (idx != -1) {
            val ac = temp[idx]
            ac?.run {
                if (this is TheCityOrderDetailActivity) {
                    this@theCityOrderPay.runOnUiThread {
                        (ac as TheCityOrderDetailActivity).theCityOrderPay(pushOrder)
                    }
                }
            }
        }
    }
}

fun MApplication.theCityOrder(json: JSONObject) {
    val data = json.optString("data")
    val pushOrder: PushOrder = Gson().fromJson(data, object : TypeToken<PushOrder>() {}.type)
    if (isApplicationInForeground()) {
        if (!activities.isEmpty()) {
            val temp: ArrayList<Activity> = arrayListOf<Activity>().apply {
                addAll(activities)
            }
            // getServiceOrders is called directly on the current thread, not through runOnUiThread
            // like the detail-screen call below.
            temp.forEach {
                if (it is MainActivity) {
                    it.getServiceOrders()
                }
            }
            val idx =
                temp.indexOfFirst { it is TheCityOrderDetailActivity }
            // An open intercity detail screen takes the new order itself; only when none is open
            // is TheCityNewOrderDialog launched from the last activity.
            if (idx != -1) {
                val ac = temp[idx]
                ac?.run {
                    if (this is TheCityOrderDetailActivity) {
                        this@theCityOrder.runOnUiThread {
                            (ac as TheCityOrderDetailActivity).onNewOrderComing(pushOrder)
                        }
                    }
                }
            } else {
                val act = activities.lastOrNull()
                if (act != null) {
                    act.startActivity<TheCityNewOrderDialog>("type" to 1, "data" to pushOrder)
                }
            }
        }
    } else {
        runOnUiThread(TheCityOrderNotificationAction(this, pushOrder))
    }
}

/**
 * 获取通知栏
 */
fun MApplication.getNotification(
    content: String,
    isLights: Boolean = false,
    id: String = "",
    pushOrder: PushOrder? = null
): Notification {
    // The channel id is the package name's hash as a string, so it stays the same on every call.
    val channelId = packageName.hashCode().toString()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //新建Channel
        val mChannel = NotificationChannel(
            channelId,
            getString(R.string.app_name),
            IMPORTANCE_HIGH
        )
        // The second id is built by string concatenation, not addition. For a hash of -123 the two
        // channels are "-123" and "-1231".
        val mChannel2 = NotificationChannel(channelId + 1, "订单通知", IMPORTANCE_HIGH)
        notificationManager.createNotificationChannels(listOf(mChannel, mChannel2))
    }
    // With the default empty id the builder uses the first channel; with id "1" it uses the
    // second.
    val builder = NotificationCompat.Builder(this, channelId+id)
    builder.setSmallIcon(R.mipmap.ic_launcher)
    builder.setAutoCancel(true)
    // With only-alert-once set, updating a notification that is already shown does not sound or
    // vibrate again.
    builder.setOnlyAlertOnce(true)
    builder.setContentText(content)
    builder.setTicker(content)
    builder.setPriority(NotificationCompat.PRIORITY_MAX)
    builder.setContentTitle(getString(R.string.app_name))
    if (isLights) {
        // The pattern is: wait 0 ms, vibrate 1000 ms, pause 1000 ms, vibrate 1000 ms. The light is
        // green, 1000 ms on and 1000 ms off.
        builder.setVibrate(longArrayOf(0, 1000, 1000, 1000))
        builder.setOnlyAlertOnce(true)
        builder.setLights(Color.GREEN, 1000, 1000)
        // Only the sound is default, so the pattern and light above stay in force below API 26.
        builder.setDefaults(Notification.DEFAULT_SOUND)
        //通知栏点击事件
        var intent: Intent
        // Content mentioning intercity travel opens MainActivity; any other content opens
        // NewOrderDialog with the order as its "data" extra.
        if (content.contains("城际", false)) {
            // Takes the top entry of activities, or the application when none is open.
            intent = Intent(activities.lastOrNull() ?: this, MainActivity::class.java)
        } else {
            intent = Intent(activities.lastOrNull() ?: this, NewOrderDialog::class.java)
                .putExtra("data", pushOrder)
        }

        // The request code comes from the order id, so each order's notification keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT only refreshes the same order's extras.
        val contentIntent = PendingIntent.getActivity(
            (activities.lastOrNull() ?: this), pushOrder?.orderId.hashCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Only a notification built with isLights gets a tap action; otherwise tapping just
        // dismisses it because auto-cancel is on.
        builder.setContentIntent(contentIntent)
    }
    return builder.build()
}
