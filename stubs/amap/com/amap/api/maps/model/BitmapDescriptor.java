// Stand-in for AMap's BitmapDescriptor: nothing is rendered, so it only records the resource id or the view it was made from.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptor {
    private final int resourceId;
    private final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    /** The drawable resource id, or 0 for a descriptor made from a view. */
    public int getResourceId() {
        return resourceId;
    }

    /** The view the descriptor was made from, or null. */
    public View getView() {
        return view;
    }
}
