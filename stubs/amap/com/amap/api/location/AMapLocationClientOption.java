// Stand-in for AMap's AMapLocationClientOption: the client settings; only onceLocation changes what the stand-in does.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** When set, a client stops after delivering one fix. */
    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
