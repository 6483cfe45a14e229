// Stand-in for AMap's MovingPointOverlay: only declared as a field type by the trip screens, never built.
package com.amap.api.maps.utils.overlay;

public class MovingPointOverlay {
}
