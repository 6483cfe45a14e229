// Stand-in for AMap navi's search PoiItem: only a type, named by com/amap/api/col/stln3/ll.java.
package com.amap.api.navi.services.search.model;

public class PoiItem {
}
