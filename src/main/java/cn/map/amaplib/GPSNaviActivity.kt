/*
 * Draws the driving route between the "start" and "end" extras on a map and shows its length and
 * time. onCreate runs the route search, adds the route overlay and fits the camera to both points;
 * the other lifecycle methods pass their events to the map view.
 */
package cn.map.amaplib

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format
import cn.map.amaplib.overlay.DrivingRouteOverlay
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RouteSearch
import com.calneto.wyc.driver.R
import kotlinx.android.synthetic.main.activity_gps_navi.*

/**
 * Navigation from "start" to "end": the driving route on the map with its distance and time.
 */
class GPSNaviActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps_navi)
        title = "导航"
        // The map view needs onCreate with the saved state before its map is used.
        naviMapView.onCreate(savedInstanceState)
        // Without both points the screen keeps an empty map.
        val start = intent.getParcelableExtra<LatLng>("start") ?: return
        val end = intent.getParcelableExtra<LatLng>("end") ?: return
        val from = LatLonPoint(start.latitude, start.longitude)
        val to = LatLonPoint(end.latitude, end.longitude)
        // The search runs here and returns before the next line; its first path is drawn.
        val path = RouteSearch(this).calculateDriveRoute(
            RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(from, to), RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, "")
        ).paths[0]
        DrivingRouteOverlay(this, naviMapView.map, path, from, to).addToMap()
        // The bounds hold both points with 100 px of padding around them.
        naviMapView.map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().include(start).include(end).build(), 100))
        // Distance in metres becomes kilometres with two decimals, 12340 giving "12.34"; duration
        // in seconds is divided down to whole minutes, 1750 giving 29.
        tv_navi_info.text = "全程${(path.distance / 1000.0).format()}公里，约${path.duration / 60}分钟"
    }

    override fun onResume() {
        super.onResume()
        naviMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        naviMapView.onPause()
    }

    override fun onDestroy() {
        // The map is released before the activity's own teardown.
        naviMapView.onDestroy()
        super.onDestroy()
    }
}
