/*
 * Shows the driver's notice and system messages in a pull-to-refresh list, and marks a message as
 * read when it is tapped. The list lives in mNoticeMsgs, which the adapter holds by reference, so
 * every change is followed by notifyDataSetChanged. Loading runs once when the fragment first
 * becomes visible, and again on each pull-down. A tap posts a read request; only after it succeeds
 * is the item's read flag set and a web page opened for it.
 */
package com.calneto.wyc.driver.ui.user.fragments

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.NoticeMsg
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.NoticeMsgAdapter
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.JsonObject

import com.tencent.mmkv.MMKV

import org.jetbrains.anko.support.v4.startActivity

class NoticeMessageFragment : RecyclerFragment() {

    /**
     * Read from MMKV on first use and then kept for the fragment's life.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private var page = 1//默认值1
    /**
     * Backing list shared with the adapter. It is changed in place, never reassigned, so the
     * adapter sees each change.
     */
    private val mNoticeMsgs = arrayListOf<NoticeMsg>()
    private val noticeMsgAdapter by lazy { NoticeMsgAdapter(mNoticeMsgs) }

    /**
     * 适配器
     */
    override fun setAdapter(): NoticeMsgAdapter = noticeMsgAdapter

    override fun onFirstVisibleToUser() {
        addEmptyView("您当前没有公告消息", img = R.mipmap.empty_msg)

        noticeMsgAdapter.setOnItemClickListener { _, position ->
            val msg = mNoticeMsgs[position]

            changeMsgState(msg)
        }

        showDialog()
        getData()
    }

    /**
     * 获取公告消息列表
     */
    private fun getData() {
        Api.get().post("driver/message/list", mapOf("driverId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<NoticeMsg>>(this) {
                    override fun onSuccess(resp: ArrayList<NoticeMsg>?, msg: String?) {
                        // Each load replaces the whole list. A null or empty reply leaves it
                        // empty.
                        mNoticeMsgs.clear()
                        if (!resp.isNullOrEmpty()) mNoticeMsgs.addAll(resp)
                        noticeMsgAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean = true
                })
    }


    /**
     * 修改消息为已读
     */
    private fun changeMsgState(msg: NoticeMsg) {
        showDialog()
        // A null id is sent as an empty string, and the page URL is then just the bare prefix.
        val id = msg.id ?: ""
        Api.get().post("driver/message/read", mapOf("id" to id, "driverId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg2: String?) {

                        // An isMessage of 1 sets messageIsRead. Any other value sets noticeIsRead.
                        when (msg.isMessage) {
                            1 -> msg.messageIsRead = 1
                            else -> msg.noticeIsRead = 1
                        }
                        noticeMsgAdapter.notifyDataSetChanged()

                        // Only 0 and 1 open a page, titled for a notice or a system message. Other
                        // values only refresh the row.
                        when (msg.isMessage) {
                            0 -> this@NoticeMessageFragment.startActivity<WebViewActivity>("url" to Api.NOTICE_URL + id, "title" to "公告详情")
                            1 -> this@NoticeMessageFragment.startActivity<WebViewActivity>("url" to Api.NOTICE_URL + id, "title" to "系统消息")
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * Empties only the local list; nothing is sent to the server.
     */
    fun onClear() {
        mNoticeMsgs.clear()
        noticeMsgAdapter.notifyDataSetChanged()
    }

    /**
     * Top mode allows pull-down refresh only, with no load-more at the bottom.
     */
    override fun getMode(): SwipeRefreshRecyclerLayout.Mode = SwipeRefreshRecyclerLayout.Mode.Top

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

}
