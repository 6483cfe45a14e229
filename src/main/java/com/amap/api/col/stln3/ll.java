/*
 * Delivers search results to their callbacks on the main thread through one shared Handler bound
 * to the main looper. handleMessage picks the case by msg.arg1 and then by msg.what, takes the
 * payload holder or callback from msg.obj, and reads the result code from the Bundle key
 * "errorCode". Senders must set arg1, what and obj to match one another.
 */
package com.amap.api.col.stln3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.navi.services.search.model.PoiItem;

/**
 * 在主线程分发搜索回调的消息处理类
 */
public final class ll extends Handler {

    private static ll a;

    /**
     * Creates the shared instance once, under the class lock. Off the main thread it passes the
     * main looper explicitly; on the main thread the no-argument constructor takes the current
     * looper, which is the main one.
     */
    public static synchronized ll a() {
        if (a == null) {
            if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                a = new ll(Looper.getMainLooper());
            } else {
                a = new ll();
            }
        }
        return a;
    }

    ll() {
    }

    private ll(Looper mainLooper) {
        super(mainLooper);
    }

    public static final class b {
        public lp.a b;
        public lo a;
    }

    public static final class a {
        public PoiItem a;
        public lp.a b;
    }


    @Override
    public final void handleMessage(Message msg) {
        // Any Throwable is caught and dropped here, including a ClassCastException from an obj of
        // the wrong type.
        try {
            switch (msg.arg1) {
                case 6:
                    if (msg.what == 600) {
                        b queryRequest = (b) msg.obj;
                        if (queryRequest == null) {
                            return;
                        }

                        if (queryRequest.b != null) {
                            Bundle bData = msg.getData();
                            if (bData == null) {
                                return;
                            }
                            bData.getInt("errorCode");
                            lo query = queryRequest.a;
                        }
                    } else if (msg.what == 602) {
                        a poiRequest = (a) msg.obj;
                        if (poiRequest != null) {
                            lp.a callback = poiRequest.b;
                            Bundle data = msg.getData();
                            if (data != null) {
                                int rCode = data.getInt("errorCode");
                                callback.a(poiRequest.a, rCode);
                            }
                        }
                    }
                    break;
                case 5:
                    lg.a resultCallback = (lg.a) msg.obj;
                    if (resultCallback != null) {
                        // Only what == 1000 passes the "result" list; any other value of what
                        // passes null, with what itself given as the code.
                        resultCallback.a(msg.what == 1000 ? msg.getData().getParcelableArrayList("result") : null, msg.what);
                    }
                    break;
            }
        } catch (Throwable t) {
        }
    }
}
