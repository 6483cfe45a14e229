/*
 * Binds notices and messages into list rows, each with a red unread dot, a type label, title, time
 * and an optional cover image. isMessage equal to 1 marks a system message, which shows no image.
 * Any other value, null included, is treated as a platform notice and shows its cover image.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.view.View

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.showTime
import cn.kt.baselib.utils.visible

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.NoticeMsg
import com.calneto.wyc.driver.net.Api
import com.facebook.drawee.view.SimpleDraweeView

class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>) :
	HFRecyclerAdapter<NoticeMsg>(mData, R.layout.item_list_notice_msg) {

	override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {
		val redDotView = holder.bind<View>(R.id.tv_msg_state)
		val messageIsRead = data.messageIsRead
		val message = data.isMessage
		// The dot is hidden only when messageIsRead and isMessage are both 1, or when noticeIsRead
		// is 1 and isMessage is not 1; e.g. isMessage 1, messageIsRead 0 and noticeIsRead 1 still
		// show the dot.
		if (messageIsRead != null && messageIsRead == 1
			&& message != null && message == 1
		) {
			gone(redDotView)
		} else {
			val noticeIsRead = data.noticeIsRead
			if (noticeIsRead != null && noticeIsRead == 1) {
				if (message != null && message == 1) {
					visible(redDotView)
				} else {
					gone(redDotView)
				}
			} else {
				visible(redDotView)
			}
		}
		holder.setText(R.id.tv_msg_type, if (message != null && message == 1) "系统消息" else "平台公告")
		holder.setText(R.id.tv_content, data.title)
		holder.setText(R.id.tv_time, data.createTime.showTime())
		val imageView = holder.bind<SimpleDraweeView>(R.id.imageView)
		if (message == null || message != 1) {
			visible(imageView)
			// A coverPlan that starts with http is used as it is; otherwise it is appended to
			// Api.BASE_URL as a path.
			val url =
				if (data.coverPlan != null && data.coverPlan!!.startsWith("http")) data.coverPlan else Api.BASE_URL + data.coverPlan
			imageView.setImageURI(url)
		} else {
			gone(imageView)
		}

	}
}
