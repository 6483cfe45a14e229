// Stand-in for AMap's PoiSearch: there is no place database, so it searches the places registered with addPlace (by keyword, within the bound, nearest first).
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PoiSearch {
    private static final List<PoiItem> places = new CopyOnWriteArrayList<>();

    public static class Query {
        private final String keyword;

        /** keyword: a title must contain it (empty for any); category is not kept by the stand-in. */
        public Query(String keyword, String category) {
            this.keyword = keyword == null ? "" : keyword;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }
    }

    private final Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    /** Registers a place that later searches can find (used by the start, runs and tests). */
    public static void addPlace(PoiItem place) {
        places.add(place);
    }

    /** Forgets every registered place. */
    public static void clearPlaces() {
        places.clear();
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Blocking search; with no bound, every matching place in registration order. */
    public PoiResult searchPOI() throws AMapException {
        if (query == null) {
            throw new AMapException(1, "no query");
        }
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem place : places) {
            if (place.getTitle() != null && place.getTitle().contains(query.keyword)
                    && (bound == null || distanceFromCentre(place) <= bound.radiusInMeters)) {
                found.add(place);
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Float.compare(distanceFromCentre(a), distanceFromCentre(b));
                }
            });
        }
        return new PoiResult(found);
    }

    private float distanceFromCentre(PoiItem place) {
        LatLonPoint a = bound.center;
        LatLonPoint b = place.getLatLonPoint();
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }
}
