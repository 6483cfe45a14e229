/*
 * Parses each text message from the Netty client as JSON and dispatches on its integer "code"
 * field. A heartbeat request is answered through the same NettyClient with the stored user id and
 * current coordinates, and a logout code stops the connection, clears login data and ends the chat
 * session. Order codes read the "data" field, either as an order parsed by Gson or as a bare order
 * id, and pass it to the application's tracked activities, chosen by their type. UI work is
 * wrapped in action objects and posted with runOnUiThread, and when the app is in the background a
 * notification action is posted as well or instead. Any exception is printed and the message is
 * dropped.
 */
package com.calneto.wyc.driver.application.assist

import cn.kt.baselib.utils.log
import cn.velviren.netty.NettyClient
import cn.velviren.netty.OnMessageListener
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.models.TheCityOrderPayBean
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
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Uses the application's activities list and foreground check to decide which screen receives each
 * message.
 */
class NettyMessageListener(private val application: MApplication) : OnMessageListener {
    /**
     * The anonymous subclass keeps the generic argument TheCityOrderPayBean so that its type can
     * be handed to Gson; codes 125 and 126 both use it.
     */
    private class TheCityOrderPayTypeToken : TypeToken<TheCityOrderPayBean>()
    /**
     * Runs on the thread that calls the listener, so every branch that touches an activity's UI
     * goes through runOnUiThread, except the direct getServiceOrders call in code 123.
     */
    override fun onMessageListener(message: String?) {
        application.log("-------onMessage----->   $message")
        try {
            // A malformed message makes JSONObject throw, and the catch at the end drops it.
            val json = JSONObject(message)
            // A missing or non-integer code gives -1, which matches no branch, so the message is
            // ignored.
            val code = json.optInt("code", -1)
            when (code) {
            //发送心跳
                0 -> {
                    val map = HashMap<String, String>()
                    map["code"] = "20"
                    // With no stored userId the heartbeat is not answered at all.
                    val userId = MMKV.defaultMMKV().decodeString("userId")
                    if (!userId.isNullOrEmpty()) {
                        val dataMap = mapOf(
                                "lat" to MApplication.lat,
                                "lon" to MApplication.lng,
                                "id" to userId
                        )
                        // The coordinates are nested as a JSON string rather than an object, so
                        // the frame looks like
                        // {"code":"20","data":"{\"lat\":…,\"lon\":…,\"id\":…}"}, and code is sent
                        // as the string "20".
                        val data = JSONObject(dataMap)
                        map["data"] = data.toString()
                        val obj = JSONObject(map)
                        application.log(obj.toString())
                        NettyClient.getInstance().sendMessage(obj.toString())
                    }
                }

            //退出登录
                -2 -> {
                    application.apply {
                        // The connection is stopped before login data is cleared, so no further
                        // messages arrive while the session is torn down.
                        NettyClient.getInstance().stopService()
                        clearLoginInfo()
                        try{
                            // A failing chat logout is only printed, so the UI action below still
                            // runs.
                            if (EMClient.getInstance().isConnected)
                                EMClient.getInstance().logout(true)
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        runOnUiThread(AccountUiAction(application))
                    }
                }
            //收到快车订单
                122 -> {
                    application.apply {
                        val data = json.optString("data")
                        val pushOrder = Gson().fromJson<PushOrder>(
                                data,
                                PushOrderTypeToken().type)
                        // The top activity is read before the foreground check, so the background
                        // branch also uses it.
                        val act = activities.lastOrNull()
                        if (isApplicationInForeground()) {
                            if (activities.isNotEmpty())
                                // A detail screen on top gets the dialog with type 1, any other
                                // top activity gets it without a type, and an empty list shows
                                // nothing.
                                when {
                                //当前页面为快车订单详情,则通知抢单弹框在订单详情页面
                                    act is OrderDetailActivity -> {
                                        act.startActivity<NewOrderDialog>("type" to 1, "data" to pushOrder)
                                    }
                                //通知抢单
                                    act != null -> act.startActivity<NewOrderDialog>("data" to pushOrder)
                                }

                        } else {
                            // In the background the dialog is still started when any activity is
                            // tracked, and a notification is also posted.
                            act?.startActivity<NewOrderDialog>("data" to pushOrder)
                            runOnUiThread(PushOrderNotificationAction(this, pushOrder))
                        }
                    }
                }
            //快车被抢单
                21 -> {
                    application.apply {
                        val data = json.optString("data")
                        val pushOrder = Gson().fromJson<PushOrder>(
                                data,
                                PushOrderTypeToken().type)
                        if (activities.isNotEmpty()) {
                            // Looping over a copy means that activities finishing while the posted
                            // actions run cannot disturb this loop; each open OrderDetailActivity
                            // gets its own action.
                            for (act in ArrayList(activities)) {
                                //通知销毁抢单信息
                                if (act is OrderDetailActivity) {
                                    runOnUiThread(SendOrderAction(act = act,application =  this,pushOrder =  pushOrder))
                                }
                            }
                        }
                    }
                }
            //快车被取消
                29 -> {
                    application.apply {
                        // Here "data" is the order id as a plain string, not JSON.
                        val orderId = json.optString("data")
                        if (activities.isNotEmpty()) {
                            for (act in ArrayList(activities)) {
                                if (act is OrderDetailActivity) {
                                    runOnUiThread(CancelOrderAction(act = act,application =  this,orderId =  orderId))
                                }
                            }
                        }
                    }
                }
            //城际订单被取消
                30 -> {
                    application.apply {
                        val orderId = json.optString("data")
                        if (activities.isNotEmpty()) {
                            for (act in ArrayList(activities)) {
                                if (act is TheCityOrderDetailActivity) {
                                    // Intercity detail screens get the order id, while
                                    // MainActivity gets an action that takes none.
                                    runOnUiThread(CancelThecityOrderAction(act = act,application =  this,orderId =  orderId))
                                } else if (act is MainActivity) {
                                    runOnUiThread(CancelThecityOrderMainAction(act = act))
                                }
                            }
                        }
                    }
                }
            //收到后台服务人员推送的城际订单
                123 -> {
                    application.apply {
                        val data = json.optString("data")
                        // TheCityOrderTypeToken parses into the same PushOrder model as the
                        // express-car codes.
                        val pushOrder = Gson().fromJson<PushOrder>(
                                data,
                                TheCityOrderTypeToken().type)
                        if (isApplicationInForeground()) {
                            if (activities.isNotEmpty()) {
                                val temp = ArrayList(activities)
                                for (itAct in temp) {
                                    //刷新首页的服务中订单
                                    if (itAct is MainActivity) {
                                        // This refreshes the main screen directly on the
                                        // listener's thread, not through runOnUiThread.
                                        itAct.getServiceOrders()
                                    }
                                }
                                //前台则查看之前是否打开过城际订单详情
                                val index = temp.indexOfFirst {
                                    it is TheCityOrderDetailActivity
                                }
                                if (index != -1) {
                                    val ac = temp[index]
                                    ac?.let {
                                        if (ac is TheCityOrderDetailActivity) {
                                            runOnUiThread {
                                                ac.onNewOrderComing(pushOrder)
                                            }
                                        }
                                    }
                                    // Returning leaves the whole listener, so the new-order dialog
                                    // below is skipped when a detail screen took the order.
                                    return
                                }
                                // This reads the live list, not the snapshot; it is only reached
                                // when no intercity detail screen is open.
                                activities[activities.size - 1].apply {
                                    //没打开城际订单详情,则展示接单信息的Dialog
                                    startActivity<TheCityNewOrderDialog>("type" to 1, "data" to pushOrder)
                                }
                            }
                        } else {
                            // In the background only the notification is posted, and no dialog is
                            // started.
                            runOnUiThread(TheCityOrderNotificationAction(this, pushOrder))

                        }
                    }
                }
            //通知司机去支付
                125 -> {
                    application.apply {
                        val data = json.optString("data")
                        val pushOrder = Gson().fromJson<TheCityOrderPayBean>(
                                data,
                                TheCityOrderPayTypeToken().type)
                        if (activities.isNotEmpty()) {
                            val temp = ArrayList(activities)
                            //查看之前是否打开过城际订单详情
                            val index = temp.indexOfFirst {
                                it is TheCityOrderDetailActivity
                            }
                            // Only the first intercity detail screen gets the payment request;
                            // with none open the message is dropped.
                            if (index != -1) {
                                val ac = temp[index]
                                ac?.let {
                                    if (ac is TheCityOrderDetailActivity) {
                                        runOnUiThread(TheCityOrderPayAction(application = this,ac = ac,pushOrder = pushOrder))
                                    }
                                }
                            }
                        }
                    }
                }
            //城际订单取消
                126 -> {
                    application.apply {
                        val data = json.optString("data")
                        // The cancel payload is parsed into the same payment bean that code 125
                        // uses.
                        val pushOrder = Gson().fromJson<TheCityOrderPayBean>(
                                data,
                                TheCityOrderPayTypeToken().type)
                        if (activities.isNotEmpty()) {
                            val temp = ArrayList(activities)
                            //查看之前是否打开过城际订单详情
                            val index = temp.indexOfFirst {
                                it is TheCityOrderDetailActivity
                            }
                            if (index != -1) {
                                val ac = temp[index]
                                ac?.let {
                                    if (ac is TheCityOrderDetailActivity) {
                                        runOnUiThread(TheCityCancelAction(this, ac, pushOrder))
                                    }
                                }
                            }
                        }
                    }
                }
            //城际被取消
                127 -> {
                    application.apply {
                        val orderId = json.optString("data")
                        if (activities.isNotEmpty()) {
                            for (act in ArrayList(activities)) {
                                if (act is TheCityOrderDetailActivity) {
                                    // Works like code 30.
                                    runOnUiThread(CancelThecityOrderAction(act = act, application = this, orderId = orderId))
                                } else if (act is MainActivity) {
                                    runOnUiThread(CancelThecityOrderMainAction(act = act))
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from parsing or dispatch go no further than this print.
            e.printStackTrace()
        }
    }
}
