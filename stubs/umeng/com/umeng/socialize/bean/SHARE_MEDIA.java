// Stand-in for the Umeng share service (com.umeng.socialize.bean.SHARE_MEDIA): the platforms a share can go to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"),
    WEIXIN_CIRCLE("微信"),
    QQ("QQ"),
    QZONE("QQ"),
    SINA("新浪微博");

    private final String clientName;

    SHARE_MEDIA(String clientName) {
        this.clientName = clientName;
    }

    /** The name of the client app this platform shares through, e.g. 微信 for WEIXIN and WEIXIN_CIRCLE. */
    public String getClientName() {
        return clientName;
    }
}
