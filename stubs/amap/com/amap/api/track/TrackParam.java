// Stand-in for AMap's TrackParam: the service, terminal and track ids a track is reported under.
package com.amap.api.track;

public class TrackParam {
    private final long sid;
    private final long tid;
    private long trackId;

    public TrackParam(long sid, long tid) {
        this.sid = sid;
        this.tid = tid;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }
}
