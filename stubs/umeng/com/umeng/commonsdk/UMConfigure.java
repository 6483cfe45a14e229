// Stand-in for the Umeng service's start-up (com.umeng.commonsdk.UMConfigure): there is no Umeng service here to set up.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    /** Accepts the app key and channel; nothing is registered or sent anywhere. */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }
}
