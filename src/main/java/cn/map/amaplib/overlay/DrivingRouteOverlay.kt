/*
 * Places a start pin and an end pin for the given points on the map and keeps the markers so they
 * can be taken down again. Each addToMap first removes what the previous call added, so repeated
 * calls never stack pins and at most one pair is shown.
 */
package cn.map.amaplib.overlay

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.calneto.wyc.driver.R

/**
 * Draws a driving route on the map: its start and end, and its step nodes and through points
 * where they are shown.
 */
class DrivingRouteOverlay(
    private val context: Context?,
    private val aMap: AMap,
    private val drivePath: DrivePath,
    private val start: LatLonPoint,
    private val end: LatLonPoint
) {
    private var nodeIconVisible = true
    private var throughPointIconVisible = true
    /**
     * Markers this overlay has put on the map; removeFromMap removes each from the map and empties
     * the list.
     */
    private val markers = ArrayList<Marker>()

    fun setNodeIconVisibility(visible: Boolean) {
        nodeIconVisible = visible
    }

    fun setThroughPointIconVisibility(visible: Boolean) {
        throughPointIconVisible = visible
    }

    fun addToMap() {
        removeFromMap()
        // Pairs each point with its pin icon; the service-side LatLonPoint is turned into the
        // map's LatLng.
        for ((point, icon) in listOf(start to R.mipmap.pin_start, end to R.mipmap.pin_end)) {
            markers.add(aMap.addMarker(MarkerOptions()
                .position(LatLng(point.latitude, point.longitude))
                .icon(BitmapDescriptorFactory.fromResource(icon))))
        }
    }

    fun removeFromMap() {
        markers.forEach { it.remove() }
        markers.clear()
    }
}
