/*
 * Shows a bottom-sheet dialog with five social share targets, using the Umeng share API. Each tile
 * wired in onViewCreated calls share with its platform. share builds a link from Api.SHARE_URL and
 * the userId stored in the default MMKV instance, then passes fixed text and title to
 * ShareUtils.share together with a listener. The dialog closes when the cancel button is tapped,
 * or when the share finishes, fails or is cancelled.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.net.Api
import com.share.utils.ShareUtils
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareDialog : BaseDialogFragment<String>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width, wrapped height and bottom gravity anchor the dialog to the bottom edge, and
        // a tap outside dismisses it.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tile maps to one SHARE_MEDIA constant, and all five go through the same share call.
        view.findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener { share(SHARE_MEDIA.WEIXIN) }
        view.findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener { share(SHARE_MEDIA.QQ) }
        view.findViewById<FrameLayout>(R.id.fl_sina).setOnClickListener { share(SHARE_MEDIA.SINA) }
        view.findViewById<FrameLayout>(R.id.fl_wx_circle).setOnClickListener { share(SHARE_MEDIA.WEIXIN_CIRCLE) }
        view.findViewById<FrameLayout>(R.id.fl_zone).setOnClickListener { share(SHARE_MEDIA.QZONE) }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
    }

    private fun share(platform: SHARE_MEDIA) {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The link is the base share URL with the stored userId appended, so each user shares a
        // link carrying their own id.
        val shareUrl = Api.SHARE_URL + userId
        // The result, error and cancel callbacks all dismiss the dialog, so it stays open only
        // while a share is in progress. onStart does nothing.
        ShareUtils.share(activity, platform, "我们用最快的方式与你相遇，才不负你的每一段旅程!", "快行专车车主", shareUrl, object : UMShareListener {
            override fun onStart(media: SHARE_MEDIA?) {
            }

            override fun onResult(media: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }

            override fun onError(media: SHARE_MEDIA?, error: Throwable?) {
                dismissAllowingStateLoss()
            }

            override fun onCancel(media: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }
        })
    }
}
