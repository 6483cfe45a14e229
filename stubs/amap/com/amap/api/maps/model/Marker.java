// Stand-in for AMap's Marker: a point on an AMap's marker list with an icon; remove() takes it off, setToTop() draws it last.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> layer;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean clickable = true;

    /** Made by AMap.addMarker; layer is the map's marker list, in drawing order. */
    public Marker(MarkerOptions options, List<Marker> layer) {
        this.layer = layer;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void remove() {
        layer.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setToTop() {
        if (layer.remove(this)) {
            layer.add(this);
        }
    }
}
