// Stand-in for AMap's obfuscated type lg: only the nested callback lg.a that ll.java calls.
package com.amap.api.col.stln3;

import android.os.Parcelable;

import java.util.ArrayList;

public class lg {
    public interface a {
        void a(ArrayList<? extends Parcelable> result, int code);
    }
}
