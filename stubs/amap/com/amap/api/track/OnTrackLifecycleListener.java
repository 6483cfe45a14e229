// Stand-in for AMap's OnTrackLifecycleListener: the track service's callbacks, each with a status code and message.
package com.amap.api.track;

public interface OnTrackLifecycleListener {
    void onBindServiceCallback(int code, String message);

    void onStartTrackCallback(int code, String message);

    void onStopTrackCallback(int code, String message);

    void onStartGatherCallback(int code, String message);

    void onStopGatherCallback(int code, String message);
}
