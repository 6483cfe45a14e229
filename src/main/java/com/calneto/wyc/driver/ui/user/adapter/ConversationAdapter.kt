/*
 * Shows chat conversations, one row each: name and avatar looked up by conversation id, an unread
 * badge, and a summary and time of the last message. The summary is a digest of that message
 * passed through EaseSmileUtils.getSmiledText and set as spannable text so its spans are kept.
 * Every branch writes the badge, content and time views, so a recycled row never shows another
 * conversation's values.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import com.facebook.drawee.view.SimpleDraweeView
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.easeui.utils.EaseUserUtils

class ConversationAdapter(mData: java.util.ArrayList<EMConversation>) :
        HFRecyclerAdapter<EMConversation>(mData, R.layout.item_list_conversation) {

    override fun onBind(holder: ViewHolder, position: Int, data: EMConversation) {
        val avatarSdv = holder.bind(R.id.sdv_icon) as SimpleDraweeView
        val nameTv = holder.bind(R.id.tv_name) as TextView
        // Both views are filled from the user lookup keyed by conversationId.
        EaseUserUtils.setUserInfo(data.conversationId(), nameTv, avatarSdv)
        val unReadTv = holder.bind(R.id.tv_unRead) as TextView
        // For example, 3 unread messages show a badge reading 3; zero hides the badge.
        if (data.unreadMsgCount > 0) {
            unReadTv.text = data.unreadMsgCount.toString()
            unReadTv.visible()
        } else {
            unReadTv.invisible()
        }
        // Content and time summarise the last message; without one they are cleared, so a recycled
        // row keeps nothing of its previous conversation.
        if (data.allMsgCount != 0) {
            val lastMsg = data.lastMessage
            val digest = EaseCommonUtils.getMessageDigest(lastMsg, context)
            holder.setText(R.id.tv_content, EaseSmileUtils.getSmiledText(context, digest), TextView.BufferType.SPANNABLE)
            // Only hours and minutes are shown, for example 09:05, with no date.
            val time = lastMsg.msgTime.toTime("HH:mm")
            holder.setText(R.id.tv_time, time)
        } else {
            holder.setText(R.id.tv_content, "")
            holder.setText(R.id.tv_time, "")
        }
    }

}
