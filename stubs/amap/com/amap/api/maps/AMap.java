// Stand-in for AMap's map controller: keeps the markers (in drawing order) and the camera position, and reports camera moves.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMap {
    /** Zoom of a new map, before any camera update. */
    static final float DEFAULT_ZOOM = 10f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(null, DEFAULT_ZOOM);
    private OnCameraChangeListener cameraListener;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in drawing order (the last is on top). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera, view.getWidth(), view.getHeight());
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
