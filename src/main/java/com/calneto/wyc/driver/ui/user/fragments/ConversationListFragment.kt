/*
 * Lists the chat conversations stored by the Hyphenate client, with the most recent last message
 * at the top and pull-down refresh. getData reloads the list on first display, on resume, when the
 * fragment is shown again and on pull-down. Tapping a row asks the server for an order count
 * before opening ChatActivity. The isConflict flag is set by the connection listener on certain
 * disconnect codes and is carried through saved state, so a recreated fragment skips its base
 * setup.
 */
package com.calneto.wyc.driver.ui.user.fragments

import android.os.Bundle
import android.util.Pair
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.ChatActivity
import com.calneto.wyc.driver.ui.user.adapter.ConversationAdapter
import com.hyphenate.EMConnectionListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 * 聊天记录
 */
class ConversationListFragment : RecyclerFragment() {

    // 数据
    private val mConversations = ArrayList<EMConversation>()
    // 数据适配器
    private val conversationAdapter by lazy { ConversationAdapter(mConversations) }
    // fragment是否隐藏
    private var hidden = false

    override fun setAdapter(): ConversationAdapter = conversationAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // When the saved state records a conflict, super.onActivityCreated is skipped, so the base
        // class setup does not run for that recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            return
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onFirstVisibleToUser() {
        addEmptyView("您当前没有进行中的行程", img = R.mipmap.empty_conversation)
        // Adds 8dp of top padding, converted to pixels for the current screen density.
        mSwipeRefreshLayout.setPadding(0, requireActivity().dip(8), 0, 0)
        // The position indexes mConversations directly, so the list must stay in the order the
        // adapter shows.
        conversationAdapter.setOnItemClickListener { _, position ->
            checkOrderState(mConversations[position])
        }
        getData()
    }

    override fun getMode() = SwipeRefreshRecyclerLayout.Mode.Top

    /**
     * 数据获取
     */
    private fun getData() {
        val conversationList = loadConversationList()
        // The list is cleared and refilled in place because the adapter holds this same ArrayList
        // instance; assigning a new list would leave the adapter showing stale data.
        mConversations.clear()
        mConversations += conversationList
        conversationAdapter.notifyDataSetChanged()
        mSwipeRefreshLayout.isRefreshing = false
    }

    private fun checkOrderState(conversation: EMConversation) {
        val uid = conversation.conversationId()
        val id = MMKV.defaultMMKV().decodeString("userId")
        // The dialog cannot be cancelled, so the user waits for the request to finish.
        showDialog(canCancel = false)
        Api.get().get("easemob/userDriverOrderCount", mapOf("driverId" to id, "easemobId" to uid, "moduleId" to "2")).defaultScheduler()
            .subscribe(object : RespSubscriber<Int>(this) {
                override fun onSuccess(resp: Int?, msg: String?) {
                    // The type comes from the returned count: 3 gives type 0, while 0 or a null
                    // response gives type 1.
                    requireActivity().startActivity<ChatActivity>("id" to uid,
                        "type" to if ((resp ?: 0) > 0) 0 else 1)
                }

                override fun showToast() = true
            })
    }

    fun onClear() {
        showDialog()
        synchronized(mConversations) {
            for (conversation in mConversations) {
                // Passing true also deletes the conversation's stored messages, not just its entry
                // in the list.
                EMClient.getInstance().chatManager()
                    .deleteConversation(conversation.conversationId(), true)
            }
            mConversations.clear()
            conversationAdapter.notifyDataSetChanged()
        }
        dismissDialog()
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        // The list is reloaded only when the fragment becomes visible and no conflict has been
        // flagged; onResume checks only visibility.
        if (!hidden && !isConflict) {
            getData()
        }
    }

    // 在 onResume() 中刷新会话列表
    override fun onResume() {
        super.onResume()
        if (!hidden) {
            getData()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only when it is true, and onActivityCreated reads it back with false
        // as the default.
        if (isConflict) {
            outState.putBoolean("isConflict", true)
        }
    }

    /**
     * Written by connectionListener and read by onHiddenChanged and onSaveInstanceState.
     */
    private var isConflict = false

    /**
     * 连接监听listener
     */
    private val connectionListener = object : EMConnectionListener {
        override fun onConnected() {
            requireActivity().runOnUiThread {}
        }

        override fun onDisconnected(error: Int) {
            // 账号被移除、其他设备登录、服务受限、修改密码或被其他设备踢下线时标记冲突
            if (error == 207 || error == 206 ||
                error == 305 || error == 216 ||
                error == 217
            ) {
                isConflict = true
            } else {
                requireActivity().runOnUiThread {}
            }
        }
    }

    /**
     * 获取所有会话
     */
    private fun loadConversationList(): List<EMConversation> {
        // 获取所有会话，包括陌生人
        val manager = EMClient.getInstance().chatManager()
        val conversations = manager.allConversations
        // 过滤掉messages size为0的conversation
        /**
         * 记录每个会话最后一条消息的时间
         * 保证Conversation在Sort过程中最后一条消息的时间不变
         */
        val sortList = ArrayList<Pair<Long, EMConversation>>()
        // The shared conversation map is locked while it is being iterated. Conversations with no
        // messages are dropped, so lastMessage is only read where messages exist.
        synchronized(conversations) {
            for (conversation in conversations.values) {
                if (conversation.allMessages.size != 0) {
                    sortList.add(Pair(
                        conversation.lastMessage.msgTime,
                        conversation
                    ))
                }
            }
        }
        // If sorting throws, the error is logged and the list keeps the map's iteration order.
        try {
            sortConversationByLastChatTime(sortList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val list = ArrayList<EMConversation>()
        for (sortItem in sortList) {
            list.add(sortItem.second)
        }
        return list
    }

    /**
     * 根据最后一条消息的时间排序
     */
    private fun sortConversationByLastChatTime(conversationList: ArrayList<Pair<Long, EMConversation>>) {
        // Sorts by time in descending order. For times 100 and 200, con2 is larger, so the
        // comparator returns 1 and the conversation at 200 comes first.
        conversationList.sortWith(Comparator { con1, con2 ->
            when {
                con1.first == con2.first -> 0
                con2.first > con1.first -> 1
                else -> -1
            }
        })
    }

    /**
     * 下拉刷新
     */
    override fun pullDownRefresh() {
        // Lets the base class run its refresh handling first, then reloads from local storage,
        // which ends the refresh spinner.
        super.pullDownRefresh()
        getData()
    }
}
