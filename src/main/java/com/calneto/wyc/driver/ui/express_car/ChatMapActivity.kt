/*
 * Lets the user pick a point on a map and return it to the calling screen as latitude, longitude
 * and an address. On start it asks the application for a location fix, then centers the map on it
 * and shows its address. From then on the map center is the chosen point. While the camera moves,
 * the pin follows the center. When movement stops, a nearby POI search around the center sets the
 * address and the stored position. The send button returns these as the activity result, and the
 * activity's lifecycle calls are passed on to the MapView.
 */
package com.calneto.wyc.driver.ui.express_car

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_chat_map.*

class ChatMapActivity : TitleActivity(), AMapLocationListener {

    // Receives the fix started either in onCreate or by the relocate button, and handles it as a
    // one-shot request. The listener is removed before the error check, so a failed fix also ends
    // the request and keeps the earlier position and address.
    override fun onLocationChanged(location: AMapLocation?) {
        // Clearing the flag here lets the relocate button start a new request, whether this fix
        // succeeded or failed.
        isLocating = false
        dismissDialog()

        val app = application as MApplication
        app.removeLocationListener(this)

        if (location == null || location.errorCode != 0) {
            return
        }

        val lastLatlng = LatLng(location.latitude, location.longitude)
        address = location.address
        // Recording the fix here is what allows sending before any camera-driven POI search has
        // finished.
        this.lastLatLng = lastLatlng
        tv_address.text = location.address
        drawPin(lastLatlng)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatlng, 15f))
    }

    // Set before each location request and cleared only when a fix arrives. This stops repeated
    // taps from adding the listener more than once.
    private var isLocating: Boolean = false

    // Lazy because mMapView only exists after setContentView in onCreate.
    private val aMap: AMap by lazy { mMapView.map }
    // Stays null until a fix or a POI search succeeds. While it is null, the send button refuses
    // to finish.
    private var lastLatLng: LatLng? = null
    private var pinMarker: Marker? = null
    private var searchDis: Disposable? = null
    // Holds the text returned with the result. It is replaced by the fix's address or by the
    // POI-derived text.
    private var address: String = "定位中..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)

        setTitle("发送位置")
        tv_right.setText("发送")
        tv_right.setOnClickListener {
            if (lastLatLng == null) {
                Toast.makeText(this@ChatMapActivity, "未获取到有效位置信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Puts the extras on the intent that launched this activity and hands that same intent
            // back as the result.
            val intent = this@ChatMapActivity.intent
            intent.putExtra("latitude", lastLatLng?.latitude)
            intent.putExtra("longitude", lastLatLng?.longitude)
            intent.putExtra("address", address)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        mMapView.onCreate(savedInstanceState)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isZoomInByScreenCenter = true
        aMap.uiSettings.isGestureScaleByMapCenter = true

        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(p0: CameraPosition?) {
                // Moves the pin on every camera step so it stays at the screen center during a
                // drag.
                p0?.target?.let { drawPin(it) }}
            override fun onCameraChangeFinish(p0: CameraPosition?) {
                p0?.target?.let { getPoi(it) } //根据中心点获取周边poi
            }
        })

        //手动触发重新定位
        tv_location.setOnClickListener {
            // Skips the tap while a request is pending, so the listener is not added twice.
            if (isLocating) {
                return@setOnClickListener
            }
            isLocating = true
            val app = application
            if (app is MApplication) {
                app.startLocation()
                app.addLocationListener(this@ChatMapActivity)
            }
        }

        showDialog("定位中")
        isLocating = true
        val app = application
        if (app is MApplication) {
            app.startLocation()
            app.addLocationListener(this)
        }
    }

    // Creates the marker on the first call and only moves it afterwards, so the map never holds
    // more than one pin from this method.
    private fun drawPin(latLng: LatLng) {
        if (pinMarker == null) {
            val markerOptions = MarkerOptions()
            val bd = BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin)
            markerOptions.icon(bd)
            markerOptions.position(latLng)
            pinMarker = aMap.addMarker(markerOptions)
        } else {
            pinMarker!!.setPosition(latLng)
        }
        pinMarker?.isClickable = false
    }

    private fun getPoi(latLng: LatLng) {
        // Cancels any search still running, so an older result cannot overwrite the address for
        // the newer center.
        searchDis?.run {
            if (!isDisposed) {
                dispose()
            }
        }
        // Empty keyword and empty type, so the search is limited only by the bound set below.
        val query = PoiSearch.Query("", "")
        val poiSearch = PoiSearch(this, query)
        val searchBound = PoiSearch.SearchBound(
                LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        poiSearch.bound = searchBound
        val rx: Flowable<PoiSearch.Query> = Flowable.just(query)
        //rx请求
        rx.ioScheduler()
                //rx请求的变换
                .flatMap<PoiResult> {
                    try {
                        // searchPOI blocks until the search returns, so it runs inside flatMap
                        // rather than on the caller. A null result becomes an error.
                        val result: PoiResult? = poiSearch.searchPOI()
                        result?.apply { return@flatMap Flowable.just(this) }
                        return@flatMap Flowable.error<PoiResult>(Throwable("未知位置"))
                    } catch (misc: Exception) {
                        return@flatMap Flowable.error<PoiResult>(misc)
                    }
                }
                .defaultScheduler()
                .subscribe({ t ->
                    val pois = t.pois
                    if (pois.isNullOrEmpty()) {
                        address = "未知位置"
                    } else {
                        // Uses only the first POI. For example, a first title "Station" gives
                        // "Station" followed by the suffix.
                        address = pois[0].title + "附近"
                    }
                    // The position is updated only on success, so the stored coordinates match the
                    // address that was found.
                    lastLatLng = latLng
                    tv_address.text = address
                }, {
                    // A failed search, like a failed fix, leaves the previous position and address.
                })?.let {
                    this.searchDis = it
                    it.bind(this)
                }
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
        val app = application
        if (app is MApplication) {
            // Removes the listener in case a fix was still pending, because onLocationChanged is
            // the only other place that removes it.
            app.removeLocationListener(this)
        }
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }
}
