// Stand-in for the Umeng share service (com.umeng.socialize.ShareAction): hands a share to a social client app, none of which is installed here.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * share() tells the callback onStart(platform), then, on the main thread, onError(platform, ...)
 * saying the platform's client is not installed: a share goes through the platform's own app
 * (WeChat, QQ, Weibo), and there is none on this host.
 */
public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMWeb media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final SHARE_MEDIA target = platform;
        final UMShareListener listener = callback;
        if (listener == null) {
            return;
        }
        final Throwable error;
        if (activity == null) {
            error = new IllegalStateException("分享失败：Activity为空");
        } else if (target == null) {
            error = new IllegalArgumentException("分享失败：未设置分享平台");
        } else if (text == null && media == null) {
            error = new IllegalArgumentException("分享失败：没有分享内容");
        } else {
            error = new IllegalStateException("没有安装" + target.getClientName() + "客户端");
        }
        listener.onStart(target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(target, error);
            }
        });
    }
}
