/*
 * Shows a tabbed message centre whose page count and titles come from a string array: page 0 shows
 * notices and every other page shows a conversation list. The clear button opens a confirmation
 * dialog. Confirming on the notice page posts a clear request for the stored user id and, on
 * success, tells attached notice fragments to clear. On other pages it only tells attached
 * conversation fragments to clear.
 */
package com.calneto.wyc.driver.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog
import com.calneto.wyc.driver.ui.user.fragments.ConversationListFragment
import com.calneto.wyc.driver.ui.user.fragments.NoticeMessageFragment
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_message_center.*

import org.jetbrains.anko.support.v4.withArguments

/**
 * 消息中心
 */
class MessageCenterActivity : BaseActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val titles   by lazy { resources.getStringArray(R.array.msg_type) }
    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Only position 0 maps to notices; any further title also gets a conversation
                // list.
                return if (position == 0) {
                    NoticeMessageFragment()
                } else {
                    ConversationListFragment()
                }
            }

            override fun getCount(): Int {
                // The count follows the array length, so two titles give two pages.
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        // Keeping every page offscreen keeps both fragments attached, so the clear handlers below
        // can find them in the fragment list.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)
        tv_back.setOnClickListener { onBackPressed() }
        tv_clear.setOnClickListener {
            // The page is captured on tap, so the dialog acts on that page even if the user swipes
            // before confirming.
            val pos = mViewPager.currentItem
            ConfirmDialog().withArguments(
                "msg" to if (pos == 0) "您确定要清空所有公告消息吗？" else "您确定要清空所有聊天消息吗？",
                "left" to "点错，不删除"
            ).apply {
                setDialogListener { which, value ->
                    if (which == 1) {
                        if (pos == 0) {
                            clearMessages()
                        } else {
                            // Chat clearing makes no server request here; each conversation
                            // fragment handles its own clear.
                            supportFragmentManager.fragments?.forEach {
                                if (it is ConversationListFragment) it.onClear()
                            }
                        }
                    }
                }
            }.show(supportFragmentManager, "clear")

        }
    }

    private fun clearMessages() {
        showDialog()
        Api.get().post("driver/message/clear", mapOf("driverId" to userId).toRequestBody())
            .defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {

                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@MessageCenterActivity, "清除成功", Toast.LENGTH_SHORT).show()
                    // Fragments not attached at this moment are not cleared.
                    supportFragmentManager.fragments?.forEach {
                        if (it is NoticeMessageFragment) {
                            it.onClear()
                        }
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }
}
