package com.share.utils

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/**
 * Shares a web link through Umeng to one platform; the listener hears how it went.
 */
object ShareUtils {

    @JvmStatic
    fun share(activity: Activity?, platform: SHARE_MEDIA, content: String, title: String, url: String, listener: UMShareListener) {
        val web = UMWeb(url)
        web.title = title
        web.description = content
        ShareAction(activity)
                .setPlatform(platform)
                .withText(content)
                .withMedia(web)
                .setCallback(listener)
                .share()
    }
}
