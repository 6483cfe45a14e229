// Stand-in for AMap's MyLocationStyle: the fluent settings of the own-location dot, kept and not drawn.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** The value InterCityFragemnt passes as a literal where the other screens pass this constant. */
    public static final int LOCATION_TYPE_LOCATION_ROTATE = 4;

    private int strokeColor;
    private int radiusFillColor;
    private BitmapDescriptor myLocationIcon;
    private int myLocationType = LOCATION_TYPE_LOCATION_ROTATE;
    private long interval;

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle interval(long millis) {
        interval = millis;
        return this;
    }
}
