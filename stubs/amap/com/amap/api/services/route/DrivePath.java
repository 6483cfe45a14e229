// Stand-in for AMap's DrivePath: one drive route as its start and end points, length in metres and duration in seconds.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class DrivePath {
    private final LatLonPoint startPoint;
    private final LatLonPoint endPoint;
    private final float distance;
    private final long duration;

    DrivePath(LatLonPoint startPoint, LatLonPoint endPoint, float distance, long duration) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.distance = distance;
        this.duration = duration;
    }

    public LatLonPoint getStartPoint() {
        return startPoint;
    }

    public LatLonPoint getEndPoint() {
        return endPoint;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
