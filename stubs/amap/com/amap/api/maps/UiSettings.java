// Stand-in for AMap's UiSettings: holds the control and gesture switches the screens set; nothing reads them.
package com.amap.api.maps;

/**
 * Stores each control and gesture switch and returns it as set; unlike AMap's UiSettings, setting
 * one changes nothing on the map.
 */
public class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean scaleControlsEnabled;
    private boolean compassEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean gestureScaleByMapCenter;
    private boolean zoomInByScreenCenter;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isScaleControlsEnabled() {
        return scaleControlsEnabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isGestureScaleByMapCenter() {
        return gestureScaleByMapCenter;
    }

    public void setGestureScaleByMapCenter(boolean enabled) {
        gestureScaleByMapCenter = enabled;
    }

    public boolean isZoomInByScreenCenter() {
        return zoomInByScreenCenter;
    }

    public void setZoomInByScreenCenter(boolean enabled) {
        zoomInByScreenCenter = enabled;
    }
}
