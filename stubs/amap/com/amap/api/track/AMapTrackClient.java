// Stand-in for AMap's AMapTrackClient: uploads nothing; keeps whether a track and gathering run and answers on the main thread with the codes the callers expect.
package com.amap.api.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapTrackClient {
    /** Codes the callers compare against: a track started (2005) or already running (2006). */
    static final int TRACK_STARTED = 2005;
    static final int TRACK_ALREADY_STARTED = 2006;
    /** Gathering started (2010) or already running (2009). */
    static final int GATHER_STARTED = 2010;
    static final int GATHER_ALREADY_STARTED = 2009;
    /** The stand-in's own codes; no caller reads them. */
    static final int TRACK_STOPPED = 2014;
    static final int GATHER_STOPPED = 2013;
    static final int ERROR_NO_PARAM = 2001;
    static final int ERROR_NO_TRACK = 2008;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean tracking;
    private boolean gathering;
    private int locationMode;

    /**
     * The context is dropped, while AMap's client needs it to bind its track service, which this
     * stub never binds.
     */
    public AMapTrackClient(Context context) {
    }

    public void setLocationMode(int mode) {
        locationMode = mode;
    }

    /**
     * Only a flag changes, and onBindServiceCallback is never called, while AMap's client reports
     * the binding of its service through that callback.
     */
    public void startTrack(final TrackParam param, final OnTrackLifecycleListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (param == null) {
                    l.onStartTrackCallback(ERROR_NO_PARAM, "no track parameters");
                } else if (tracking) {
                    l.onStartTrackCallback(TRACK_ALREADY_STARTED, "track already started");
                } else {
                    tracking = true;
                    l.onStartTrackCallback(TRACK_STARTED, "track started");
                }
            }
        });
    }

    public void stopTrack(TrackParam param, final OnTrackLifecycleListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                tracking = false;
                gathering = false;
                l.onStopTrackCallback(TRACK_STOPPED, "track stopped");
            }
        });
    }

    public void startGather(final OnTrackLifecycleListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!tracking) {
                    l.onStartGatherCallback(ERROR_NO_TRACK, "no track started");
                } else if (gathering) {
                    l.onStartGatherCallback(GATHER_ALREADY_STARTED, "gathering already started");
                } else {
                    gathering = true;
                    l.onStartGatherCallback(GATHER_STARTED, "gathering started");
                }
            }
        });
    }

    public void stopGather(final OnTrackLifecycleListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                gathering = false;
                l.onStopGatherCallback(GATHER_STOPPED, "gathering stopped");
            }
        });
    }
}
