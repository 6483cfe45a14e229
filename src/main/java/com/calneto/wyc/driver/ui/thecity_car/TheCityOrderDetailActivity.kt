/*
 * Shows an intercity trip screen for a driver with several passenger orders at once: a horizontal
 * list picks the current order, a collapsible top sheet shows its time, route, remark and fare,
 * and a fragment tagged "trip" below it shows the trip view for that order. intentData fills
 * mOrderList and mOrder before any view setup reads them. List taps, endUpdate and server reloads
 * from getOrderDetail all go through adapterUpdate, which picks mOrder by the adapter's click
 * position, redraws the header and then updates or swaps the fragment. Push handlers and chat
 * callbacks update shared order state, and some of them announce events through text-to-speech.
 */
package com.calneto.wyc.driver.ui.thecity_car

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible
import cn.map.amaplib.util.TTSController

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.behavior.SheetBehavior
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.models.TheCityOrderPayBean
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.thecity_car.adapter.OrderDetailAdapter
import com.calneto.wyc.driver.ui.thecity_car.fragment.TheCityTripFragment
import com.calneto.wyc.driver.ui.thecity_car.fragment.TheCityTripOKFragment
import com.calneto.wyc.driver.utils.TimeUtil
import com.calneto.wyc.driver.utils.ToastUtils
import com.calneto.wyc.driver.utils.toRequestBody
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage

import kotlinx.android.synthetic.main.activity_thecityorder_detail.*

import org.jetbrains.anko.startActivity

class TheCityOrderDetailActivity : TitleActivity(), EMMessageListener {


    /**
     * Lazy, so fl_top exists only after setContentView; the first access is in initSheetView.
     */
    private val sheetBehavior by lazy { SheetBehavior.from(fl_top) }
    /**
     * Created on first use in initChatView, which also calls init() before any playText.
     */
    private val ttsController by lazy {
        log("0000000")
        TTSController.getInstance(this) }

    /**
     * The selected order; it stays null when the intent list is empty, and then the header and
     * fragment are skipped.
     */
    var mOrder: Order? = null
    /**
     * Passed to the adapter as its data; getOrderDetail clears and refills this same list in
     * place.
     */
    val mOrderList = ArrayList<Order>()
    var adapter: OrderDetailAdapter? = null



    /**
     * The init calls run in this order because intentData must set mOrder before initViewShow and
     * initFragment read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thecityorder_detail)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        intentData()
        initViewShow()
        initSheetView()
        initChatView()
        initRecyclerView()
        initFragment()
    }

    /**
     * State 9, which endUpdate sets, gets the OK fragment and every other state gets the trip
     * fragment; both use the "trip" tag that setFragmentData and theCityOrderPay look up.
     */
    private fun initFragment(){
        mOrder?.let {
            if (it.state == 9) {
                supportFragmentManager.beginTransaction().replace(R.id.fl_container,
                        TheCityTripOKFragment.instance(it), "trip").commitAllowingStateLoss()
            } else {
                supportFragmentManager.beginTransaction().replace(R.id.fl_container,
                        TheCityTripFragment.instance(it), "trip").commitAllowingStateLoss()
            }
        }

    }

    private fun initViewShow() {
        mOrder?.let {
            // Parses ridingTime and formats it again for display.
            tv_time.text = TimeUtil.dateToStr(TimeUtil.StringToDate(mOrder?.ridingTime))
            tv_start_address.text = mOrder?.depAddress + " -> " + mOrder?.destAddress
            val text = mOrder?.mark ?: "暂无"
            // A null mark shows "暂无"; only an empty mark hides the line.
            if (text.isNotEmpty()){
                tv_end_address.text = text
                tv_end_address.visibility = View.VISIBLE
            }else{
                tv_end_address.visibility = View.GONE
            }
            // For example, ridingNum 2 and payMoney 60 give "2位乘客-共计60元".
            tv_remark.text = "${mOrder?.ridingNum}位乘客-共计${mOrder?.payMoney}元"
        }

        // The title is set even when no order is present.
        tv_title.text = "城际"
    }


    private fun initRecyclerView() {
        val m = LinearLayoutManager(this)
        m.orientation = LinearLayoutManager.HORIZONTAL
        mRecyclerView.layoutManager = m
        adapter = OrderDetailAdapter(mOrderList)
        // The click index is not read here; adapterUpdate reads the adapter's itemClickPosition to
        // pick mOrder.
        adapter?.setOnItemClickListener { view, position ->
            adapterUpdate()
        }
        mRecyclerView.adapter = adapter
    }

    /**
     * An empty list closes the screen, because there is no order left to show.
     */
    fun adapterUpdate() {
        if (mOrderList.size == 0) {
            ToastUtils.longShow("暂无订单")
            finish()
            return
        }
        // A reload with fewer orders moves a selection past the end back to the first order.
        adapter?.apply { if (itemClickPosition !in mOrderList.indices) itemClickPosition = 0 }
        adapter?.mData = mOrderList
        adapter?.notifyDataSetChanged()
        // The clamp above keeps this index valid, so with 2 orders and position 2 it reads order
        // 0.
        mOrder = mOrderList[adapter?.itemClickPosition ?: 0]
        initViewShow()
        setFragmentData()
    }


    /**
     * With state 9, only a trip fragment is replaced by the OK fragment; an existing OK fragment
     * or no fragment is left alone. With other states, an existing trip fragment gets the new
     * order in place, and anything else is replaced by a new trip fragment. mOrder is non-null
     * here because adapterUpdate sets it from a non-empty list.
     */
    fun setFragmentData() {
        val fa = supportFragmentManager.findFragmentByTag("trip")
        if (mOrder?.state == 9) {
            if (fa is TheCityTripFragment) {
                supportFragmentManager.beginTransaction().replace(R.id.fl_container,
                        TheCityTripOKFragment.instance(mOrder!!), "trip").commitAllowingStateLoss()
            }
        } else {
            if (fa is TheCityTripFragment) {
                mOrder?.apply {
                    fa.onParentOrderChanged(this)
                    return
                }
            }
                supportFragmentManager.beginTransaction().replace(R.id.fl_container,
                        TheCityTripFragment.instance(mOrder!!), "trip").commitAllowingStateLoss()
        }
    }


    private fun intentData() {
        // An empty list leaves mOrderList empty and mOrder null.
        val list = intent.getSerializableExtra("data") as ArrayList<Order>
        if (list.isNotEmpty()) {
            mOrderList.clear()
            mOrderList.addAll(list)
            mOrder = mOrderList[0]
        }
    }


    private fun initChatView() {
        ttsController.init()
        EMClient.getInstance().chatManager().addMessageListener(this)
        tv_chat.setOnClickListener {
            // A null easemobId opens the chat with an empty id.
            startActivity<ChatActivity>("id" to  mOrder?.easemobId.orEmpty())
        }
        tv_call_phone.setOnClickListener {
            // Picks the first non-empty number in this order: secretPhone, then linkphone, then
            // phone.
            val phone = if (!mOrder?.secretPhone.isNullOrEmpty()) {
                mOrder?.secretPhone.orEmpty()
            } else if (!mOrder?.linkphone.isNullOrEmpty()) {
                mOrder?.linkphone.orEmpty()
            } else {
                mOrder?.phone.orEmpty()
            }
            if (phone == "") {
                ToastUtils.longShow("乘客未设置电话")
            } else {
                callPhone(phone)
            }
        }
    }

    private fun initSheetView() {
        // This one-shot listener expands the sheet after the first layout, when its size is known,
        // and then removes itself so later layouts don't expand it again.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Intermediate states keep the current arrow.
                if (newState == SheetBehavior.STATE_EXPANDED) {
                    tv_panel.setImageResource(R.mipmap.arrow_up_black)
                } else if (newState == SheetBehavior.STATE_COLLAPSED) {
                    tv_panel.setImageResource(R.mipmap.arrow_down_black)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The trip fragment's chips sit below the part of the sheet that shows.
                fl_container.setPadding(0, (bottomSheet.bottom + bottomSheet.translationY).toInt(), 0, 0)
            }
        })
        sheetBehavior.isHideable = true
        // The empty listener makes the sheet clickable, so taps on it are consumed and don't reach
        // views underneath.
        fl_top.setOnClickListener { }
        tv_panel.setOnClickListener {
            // Any other state ignores the tap.
            if (sheetBehavior.state == SheetBehavior.STATE_EXPANDED) {
                sheetBehavior.collapsed()
            } else if (sheetBehavior.state == SheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.expand()
            }
        }
    }

    /**
     * 修改位置为myOrder 行程状态
     */
    fun updateState(state: Int) {
        // State 7 is written to every order and leaves the selection alone; any other state goes
        // only to the selected order.
        if (state == 7) {//多人触发 需要修改所有状态
            mOrderList.forEach { it.state = 7 }
            return
        }
        // Writes by the adapter's position rather than through mOrder, and does nothing while no
        // adapter exists.
        val posi = adapter?.itemClickPosition ?: return
        mOrderList[posi].state = state
    }

    /**
     * 修改支付状态
     */
    fun updateIsPay(isPay: Int) {
        val posi = adapter?.itemClickPosition ?: return
        mOrderList[posi].payState = isPay
    }

    /**
     * 结束订单之后，更新列表数据
     */
    fun endUpdate(id: String?) {
        // Marking the selected order 9 and redrawing makes setFragmentData switch a trip fragment
        // to the OK fragment.
        updateState(9)
        adapterUpdate()
    }


    fun onNewOrderComing(pushOrder: PushOrder?) {
        val voiceText = "有新的乘客加入本次行程，请在约定时间内接送乘客。"
        // The announcement plays for every push, even when the push doesn't match the current
        // order.
        ttsController.playText(voiceText)
        // Reloads only when the push matches the fid and thisLineId that getOrderDetail stamped on
        // the orders.
        if (pushOrder?.orderId.equals(mOrder?.fid)
                && pushOrder?.serviceLineId.equals(mOrder?.thisLineId)) {
            getOrderDetail(pushOrder?.orderId.orEmpty(), pushOrder?.serviceLineId.orEmpty())
        }
    }
    fun theCityOrderPay(payBean: TheCityOrderPayBean?) {
        // Every order with a matching orderId is marked payState 2 and announced; the fragment is
        // told only when that order is the selected one.
        mOrderList.forEach { order->

            if (order.orderId==payBean?.orderId){
                ToastUtils.longShow("${order.nickName}已支付！请注意查收")
                val voiceText = "${order.nickName}已支付！请注意查收"
                ttsController.playText(voiceText)
                order.payState=2
                if (mOrder?.orderId==payBean?.orderId){
                    val f=  supportFragmentManager.findFragmentByTag("trip")
                    if (f is TheCityTripFragment){
                        f.ueserOrderPay()
                    }
                }
            }
        }
    }

    fun theCityOrderCancel(payBean: TheCityOrderPayBean?) {
        // Compares against fid, the id the list was loaded with, not the order's own orderId.
        if (mOrder?.fid == payBean?.orderId) {
            ToastUtils.longShow("已取消订单！行程已结束")
            val voiceText = "已取消订单！行程已结束"
            ttsController.playText(voiceText)
            finish()
        }
    }



    fun onOrderCanceled(orderId: String?) {
        ToastUtils.longShow("有用户取消订单！正在重新加载")
        val voiceText = "有用户取消订单！正在重新加载"
        ttsController.playText(voiceText)
        // Reloads the whole list with the selected order's fid and serviceLineId.
        getOrderDetail(mOrder?.fid.orEmpty(), mOrder?.serviceLineId.orEmpty())
    }

    fun getOrderDetail(id: String, serviceLineId: String) {
        // The dialog can't be cancelled, so the driver can't act on stale data during the reload.
        showDialog(canCancel = false)
        Api.get().post("ec/driver/getOrderInfo", mapOf(
                "orderId" to id,
                "serviceLineId" to serviceLineId
        ).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                    // A null response leaves the current list untouched, while an empty one makes
                    // adapterUpdate close the screen. Each order is stamped with the request ids
                    // so that later pushes and reloads can match against them.
                    override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                        if (resp != null) {
                            resp.forEach {
                                it.fid = id
                                it.thisLineId = serviceLineId
                            }
                            mOrderList.clear()
                            mOrderList.addAll(resp)
                            adapterUpdate()
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }








    private fun refreshChatCount() {
        //环信刷数目
        mOrder?.easemobId?.let {
            val c = EMClient.getInstance().chatManager().getConversation(it, EMConversation.EMConversationType.Chat)
            // A missing conversation or zero unread messages hides the badge, and a null easemobId
            // leaves it unchanged.
            if (c != null && c.unreadMsgCount > 0) {
                tv_count.visible()
                var co = (c.unreadMsgCount)
                // The count is capped for display, so 130 unread messages show "99".
                if (co > 99) co = 99
                tv_count.text = co.toString()
            } else {
                tv_count.invisible()
            }
        }
    }

    override fun onCmdMessageReceived(p0: MutableList<EMMessage>?) {

    }

    override fun onMessageChanged(p0: EMMessage?, p1: Any?) {

    }

    override fun onMessageReceived(p0: MutableList<EMMessage>?) {
        // refreshChatCount touches views, so it is posted to the UI thread.
        runOnUiThread {
            refreshChatCount()
        }
    }

    override fun onMessageRecalled(p0: MutableList<EMMessage>?) {

    }

    override fun onMessageRead(p0: MutableList<EMMessage>?) {

    }

    override fun onMessageDelivered(p0: MutableList<EMMessage>?) {

    }

    override fun onResume() {
        super.onResume()
        // Recomputes the badge every time the screen resumes.
        refreshChatCount()
    }

    override fun onDestroy() {
        // Removes the listener that initChatView registered, so the chat manager stops calling
        // this activity.
        EMClient.getInstance().chatManager().removeMessageListener(this)
        super.onDestroy()
    }


}
