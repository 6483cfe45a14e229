// Stand-in for AMap's CameraUpdate: a new target, zoom or bounds to fit, applied to the camera position an AMap keeps.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    /** Width of the whole world in pixels at zoom 0 (Web Mercator tiles). */
    private static final double WORLD_PX = 256;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = zoom != null ? zoom : current.zoom;
        if (bounds != null) {
            double west = Math.toRadians(bounds.southwest.longitude);
            double east = Math.toRadians(bounds.northeast.longitude);
            double south = mercatorY(bounds.southwest.latitude);
            double north = mercatorY(bounds.northeast.latitude);
            double midY = (south + north) / 2;
            newTarget = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(midY)) - Math.PI / 2),
                    Math.toDegrees((west + east) / 2));
            // Zoom at which the bounds span the free pixels: the world is 256 * 2^zoom px over 2*PI.
            double freeW = widthPx - 2.0 * padding;
            double freeH = heightPx - 2.0 * padding;
            double fit = Math.min(zoomFor(freeW, east - west), zoomFor(freeH, north - south));
            if (freeW > 0 && freeH > 0 && !Double.isInfinite(fit)) {
                newZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
            }
        }
        return new CameraPosition(newTarget, newZoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double zoomFor(double pixels, double span) {
        if (span <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(pixels * 2 * Math.PI / (WORLD_PX * span)) / Math.log(2);
    }
}
