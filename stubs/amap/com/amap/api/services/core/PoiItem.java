// Stand-in for AMap's PoiItem: a named place at a point, as registered with PoiSearch.addPlace.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final LatLonPoint latLonPoint;

    public PoiItem(String title, LatLonPoint latLonPoint) {
        this.title = title;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
