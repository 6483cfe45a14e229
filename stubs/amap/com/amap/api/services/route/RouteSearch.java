// Stand-in for AMap's RouteSearch: with no road network, a drive route is the straight segment between the points, timed at a fixed speed.
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RouteSearch {
    public static final int DRIVING_SINGLE_DEFAULT = 0;
    /** The fixed driving speed the durations assume: 40 km/h, in metres per second. */
    public static final double SPEED_METRES_PER_SECOND = 40_000.0 / 3600;

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    /** Mode, waypoints, avoided areas and avoided road are kept by callers' habit and not used. */
    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public RouteSearch(Context context) {
    }

    /** Blocking: one path, the straight segment from start to end. */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) throws AMapException {
        if (query == null || query.fromAndTo == null
                || query.fromAndTo.from == null || query.fromAndTo.to == null) {
            throw new AMapException(1, "route needs a start and an end");
        }
        LatLonPoint from = query.fromAndTo.from;
        LatLonPoint to = query.fromAndTo.to;
        float metres = AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()));
        long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
        return new DriveRouteResult(new DrivePath(from, to, metres, seconds));
    }
}
