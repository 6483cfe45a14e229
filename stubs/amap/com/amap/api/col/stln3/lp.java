// Stand-in for AMap's obfuscated type lp: only the nested callback lp.a that ll.java calls.
package com.amap.api.col.stln3;

import com.amap.api.navi.services.search.model.PoiItem;

public class lp {
    public interface a {
        void a(PoiItem item, int errorCode);
    }
}
