// Stand-in for AMap's AMapLocationListener: receives the fixes a started AMapLocationClient delivers.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
