// Replacement of MMKV's key-value store (its AAR holds Android-only native code): the called
// encode/decode/remove members over one SharedPreferences file.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps values in the SharedPreferences file "mmkv.default" of the context passed to initialize,
 * not in MMKV's memory-mapped native files. Each encode or remove commits synchronously. A value
 * stored under another type reads back as the default.
 */
public class MMKV {
    private static Context appContext;
    private static MMKV defaultInstance;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        defaultInstance = null;
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static synchronized MMKV defaultMMKV() {
        if (defaultInstance == null) {
            if (appContext == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            defaultInstance = new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
        }
        return defaultInstance;
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public int decodeInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key) {
        try {
            return prefs.getLong(key, 0L);
        } catch (ClassCastException e) {
            return 0L;
        }
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).commit();
    }
}
