/*
 * Shows one fixed location on an AMap map, with its address, read from the launching intent's
 * "latLng" and "address" extras. onCreate wires up the MapView, turns off the zoom buttons,
 * rotation and tilt, centres the camera on the point and drops a single pin there. Every lifecycle
 * callback after onCreate is forwarded to mMapView, which the map SDK needs to keep rendering and
 * to release resources. mMapView.onCreate must run before aMap is first read.
 */
package com.calneto.wyc.driver.ui

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.gone
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.calneto.wyc.driver.R
import kotlinx.android.synthetic.main.activity_chat_map.*

class ViewChatMapActivity : TitleActivity() {

    // Lazy, so the map is first fetched inside onCreate, after the layout is set and
    // mMapView.onCreate has run.
    private val aMap by lazy {
        mMapView.map
    }

    private val latLng by lazy {
        intent.getParcelableExtra<LatLng>("latLng")
    }

    private val address: String by lazy {
        intent.getStringExtra("address")
    }

    //记录目前默认图的位置的
    private var pinMarker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        setTitle("查看位置")
        // The saved state is handed to the MapView before any aMap access on the following lines.
        mMapView.onCreate(savedInstanceState)
        tv_location.gone()
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // Together with the next line, pinch and double-tap zoom scale around the centre, so the
        // pin placed at the camera target stays centred.
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true

        // Zoom level 15 is fixed; the camera jumps without animation.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        tv_address.text = address
        drawPin(latLng)

    }

    private fun drawPin(latLng: LatLng) {
        // Only the first call creates a marker; later calls move the existing one, so the map
        // never holds more than one pin.
        if (pinMarker == null) {
            val markerOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
            markerOptions.position(latLng)
            pinMarker = aMap.addMarker(markerOptions)
        } else {
            pinMarker?.position = latLng
        }
        // Taps on the pin are ignored.
        pinMarker?.isClickable = false
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

}
