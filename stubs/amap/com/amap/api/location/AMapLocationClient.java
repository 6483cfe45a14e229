// Stand-in for AMap's AMapLocationClient: there is no positioning here; started clients get the fixes fed through feed(), on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
    private static final List<AMapLocationClient> started = new CopyOnWriteArrayList<>();
    private static volatile AMapLocation lastFix;

    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile boolean running;

    public AMapLocationClient(Context context) {
    }

    /**
     * Delivers a fix (from the start, a run or a test) to the listeners of every started client,
     * on the main thread, and keeps it for clients started later.
     */
    public static void feed(AMapLocation fix) {
        lastFix = fix;
        for (AMapLocationClient client : started) {
            client.post(fix);
        }
    }

    /** Feeds a good fix (error code 0, no accuracy, no address) at these coordinates in degrees. */
    public static void feed(double latitude, double longitude) {
        AMapLocation fix = new AMapLocation("fed");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        feed(fix);
    }

    /** The last fed fix, or null. */
    public static AMapLocation getLastFix() {
        return lastFix;
    }

    /** Forgets the last fix and every started client (between tests). */
    public static void reset() {
        lastFix = null;
        for (AMapLocationClient client : started) {
            client.stopLocation();
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void startLocation() {
        if (!running) {
            running = true;
            started.add(this);
        }
        AMapLocation fix = lastFix;
        if (fix != null) {
            post(fix);
        }
    }

    public void stopLocation() {
        running = false;
        started.remove(this);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void post(final AMapLocation fix) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                if (option.isOnceLocation()) {
                    stopLocation();
                }
                for (AMapLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onLocationChanged(fix);
                }
            }
        });
    }
}
