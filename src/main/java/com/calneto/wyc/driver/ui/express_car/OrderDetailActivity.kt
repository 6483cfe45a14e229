/*
 * Runs one express trip for the driver. getData loads the TripOrder for the order passed in; the
 * first answer creates TripFragment and later answers are handed to it. The activity keeps current
 * on one passenger whose state is below 8, and call, chat and cancel act on that passenger, doing
 * nothing while it is null. Taps, deliveries, batch arrivals, joins and cancellations each move
 * current to an unfinished passenger and refresh the fragment. When no unfinished passenger
 * remains, the activity sets RESULT_OK and finishes.
 */
package com.calneto.wyc.driver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.WindowManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.map.amaplib.util.TTSController
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.Passenger
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.express_car.adapters.OrderPassengerAdapter
import com.calneto.wyc.driver.ui.express_car.fragments.TripFragment
import com.calneto.wyc.driver.utils.ToastUtils
import com.calneto.wyc.driver.utils.toRequestBody
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 快车订单详情：行程地图（TripFragment）、乘客栏、电话、聊天、取消、查看乘客、申请空补。
 * "data" 为进入时的订单（Order），行程（TripOrder）由 ec/driver/getOrderInfo 取得。
 */
class OrderDetailActivity : TitleActivity() {

    /**
     * The cast throws if "data" is missing or is not an Order.
     */
    private val order: Order by lazy { intent.getSerializableExtra("data") as Order }

    /** The trip given to TripFragment; later loads change its list in place (onParentOrderChanged). */
    private var tripOrder: TripOrder? = null

    /** The passenger TripFragment is working on. */
    private var current: Order? = null

    private val mPassengers = arrayListOf<Passenger>()
    private val passengerAdapter by lazy { OrderPassengerAdapter(mPassengers) }

    private val ttsController by lazy { TTSController.getInstance(this) }

    /**
     * Looked up by tag on every read, so it is null until the replace transaction has actually
     * run.
     */
    private val tripFragment: TripFragment?
        get() = supportFragmentManager.findFragmentByTag("trip") as? TripFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        setTitle("订单详情")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ttsController.init()

        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.adapter = passengerAdapter
        passengerAdapter.setOnItemClickListener { _, position ->
            val id = mPassengers.getOrNull(position)?.id
            // Only a passenger whose order is still below state 8 can become current. A tap on a
            // finished or unknown entry changes nothing.
            tripOrder?.orderList?.firstOrNull { it.orderId == id && (it.state ?: 0) < 8 }?.let {
                current = it
                tripFragment?.refresh(it)
            }
        }

        tv_call.setOnClickListener {
            val o = current ?: return@setOnClickListener
            // Uses the secret phone first, then linkphone, then phone. When all three are empty, a
            // toast is shown instead of dialling.
            val phone = if (!o.secretPhone.isNullOrEmpty()) {
                o.secretPhone.orEmpty()
            } else if (!o.linkphone.isNullOrEmpty()) {
                o.linkphone.orEmpty()
            } else {
                o.phone.orEmpty()
            }
            if (phone.isEmpty()) {
                ToastUtils.longShow("乘客未设置电话")
            } else {
                callPhone(phone)
            }
        }
        tv_chat.setOnClickListener {
            val o = current ?: return@setOnClickListener
            startActivity<ChatActivity>("id" to o.easemobId.orEmpty(), "type" to 0)
        }
        tv_cancel.setOnClickListener {
            val o = current ?: return@setOnClickListener
            // Request 2; a RESULT_OK return reloads the trip in onActivityResult.
            startActivityForResult<CancelOrderActivity>(2, "id" to o.orderId.orEmpty())
        }
        tv_passengers.setOnClickListener {
            tripOrder?.let { startActivity<PassengersActivity>("data" to it) }
        }
        tv_subsidy.setOnClickListener {
            tripOrder?.let { startActivity<ApplySubsidyActivity>("data" to it) }
        }

        showDialog(canCancel = false)
        getData()
    }

    /** Reads the trip of the order; the first answer creates TripFragment, later ones update it. */
    private fun getData() {
        Api.get().post("ec/driver/getOrderInfo", mapOf("orderId" to (order.id ?: "")).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<TripOrder>(this) {
                override fun onSuccess(resp: TripOrder?, msg: String?) {
                    // A null response leaves the screen as it was.
                    resp ?: return
                    val trip = tripOrder
                    val fragment = tripFragment
                    // Checking both fields means an answer that arrives while the fragment is
                    // missing also rebuilds the fragment from this response.
                    if (trip == null || fragment == null) {
                        tripOrder = resp
                        current = resp.orderList?.firstOrNull { (it.state ?: 0) < 8 }
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.fl_container, TripFragment.instance(resp), "trip")
                            .commitAllowingStateLoss()
                        refreshUI(false)
                    } else {
                        fragment.onParentOrderChanged(resp)
                        // list comes from the earlier tripOrder, not from resp, so the choice
                        // below relies on onParentOrderChanged having updated it.
                        val list = trip.orderList ?: arrayListOf()
                        // Keeps the same passenger if it is still unfinished, otherwise takes the
                        // first unfinished one. For example, with states [8, 3, 6] and current on
                        // the first, the second becomes current. If no passenger is left, the
                        // screen ends with RESULT_OK.
                        val next = list.firstOrNull { it.orderId == current?.orderId && (it.state ?: 0) < 8 }
                            ?: list.firstOrNull { (it.state ?: 0) < 8 }
                        if (next == null) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            current = next
                            fragment.refresh(next)
                        }
                    }
                }
            })
    }

    /**
     * Shows the passenger strip and the current passenger. With true the fragment is refreshed
     * too; TripFragment itself calls it with false at the end of its own refresh.
     */
    fun refreshUI(refreshFragment: Boolean) {
        // A null state counts as 0, so that passenger is treated as unfinished and shown.
        val list = tripOrder?.orderList?.filter { (it.state ?: 0) < 8 } ?: listOf()
        mPassengers.clear()
        list.forEach {
            mPassengers.add(Passenger(it.orderId).apply {
                avatar = it.avatar
                nickName = it.nickName
                ridingTime = it.ridingTime
                ridingNum = it.ridingNum
                depAddress = it.depAddress
                destAddress = it.destAddress
                isSelected = it.orderId == current?.orderId
            })
        }
        passengerAdapter.notifyDataSetChanged()
        current?.let {
            tv_state.text = it.stateStr()
            tv_name.text = "${it.nickName.orEmpty()} ${it.ridingNum.orEmpty()}人乘车"
            tv_address.text = "${it.depAddress.orEmpty()} → ${it.destAddress.orEmpty()}"
            if (refreshFragment) tripFragment?.refresh(it)
        }
    }

    /** Result of BatchArrivedActivity: type 1 means every listed passenger was delivered. */
    fun batchArrived(order: TripOrder, type: Int) {
        if (type == 1) {
            // Marks every unfinished passenger as state 8 first, so onFinishTrip finds no next
            // passenger and ends the trip.
            tripOrder?.orderList?.forEach { if ((it.state ?: 0) < 8) it.state = 8 }
            onFinishTrip()
            return
        }
        // For any other type, the new trip goes to the fragment and the first unfinished passenger
        // becomes current. If none is left, current keeps its old value.
        tripFragment?.onParentOrderChanged(order)
        tripOrder?.orderList?.firstOrNull { (it.state ?: 0) < 8 }?.let {
            current = it
            tripFragment?.refresh(it)
        }
    }

    /** beganToTravel covers the whole trip: every passenger on board is now travelling. */
    fun onStartTrip() {
        // Changes states in the shared list in place and refreshes nothing.
        tripOrder?.orderList?.forEach { if (it.state == 6) it.state = 7 }
    }

    /** The current passenger was delivered: the next one, or the trip's end. */
    fun onFinishTrip() {
        val next = tripOrder?.orderList?.firstOrNull { (it.state ?: 0) < 8 }
        if (next != null) {
            current = next
            tripFragment?.refresh(next)
            return
        }
        // With no unfinished passenger left, opens the subsidy screen and the finished-order
        // detail for current, or for the entry order when current is null. It then finishes with
        // RESULT_OK.
        tripOrder?.let { startActivity<ApplySubsidyActivity>("data" to it) }
        startActivity<OrderFinishedDetailActivity>("id" to (current?.orderId ?: order.id.orEmpty()), "type" to 1)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** A passenger joined this trip (push 21, or an order taken from NewOrderDialog). */
    fun onNewOrderComing(pushOrder: PushOrder) {
        // Ignores a passenger already in the trip or a different parent order. While tripOrder is
        // null, only a push whose parentOrderId is null passes.
        if (tripOrder?.orderList?.any { it.orderId == pushOrder.orderId } == true) return
        if (pushOrder.parentOrderId != tripOrder?.id) return
        ttsController.playText("有新的乘客加入本次行程，请在约定时间内接送乘客。")
        getData()
    }

    /** A passenger cancelled (push 29). */
    fun onOrderCanceled(orderId: String) {
        // Reloads only when the cancelled order belongs to this trip; an unknown id, or no trip
        // yet, is ignored.
        if (tripOrder?.orderList?.any { it.orderId == orderId } != true) return
        ToastUtils.longShow("有用户取消订单！正在重新加载")
        ttsController.playText("有用户取消订单！正在重新加载")
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super hands request 0 (BatchArrivedActivity) on to TripFragment.
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the cancel screen (request 2) reloads, showing the dialog
        // again as onCreate does before the first load.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            showDialog(canCancel = false)
            getData()
        }
    }
}
