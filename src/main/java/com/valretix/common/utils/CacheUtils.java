package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valretix.core.AdType;

/**
 * A small key to text store kept in the app's SharedPreferences (through AdType.context). Before
 * a context is set, writes are dropped and reads give null.
 */
public class CacheUtils {

    private static final String PREFS_NAME = "valretix_ads_cache";

    private CacheUtils() {
    }

    private static SharedPreferences prefs() {
        Context context = AdType.context;
        if (context == null) {
            Logger.warn("ValretixAds_CacheUtils", "No context yet, the cache is unavailable.");
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static String read(String key) {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void remove(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
