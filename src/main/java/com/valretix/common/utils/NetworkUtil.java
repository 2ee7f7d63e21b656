/*
 * Reads the active network from ConnectivityManager and reduces it to a yes/no availability answer
 * or to one of three kinds. Both public methods share the same lookup, so a null context or a
 * failed lookup makes them answer false and NETWORK_NONE.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks over ConnectivityManager. A null Context or a missing
 * ACCESS_NETWORK_STATE permission reads as no network.
 */
public class NetworkUtil {

    private static final String TAG = "ValretixAds_NetworkUtil";

    /**
     * The kind of the active network.
     */
    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_NONE
    }

    private NetworkUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not yet connected counts as none.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        int type = info.getType();
        // Ethernet is reported as wifi, and any other connected type counts as mobile.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.NETWORK_WIFI;
        }
        return NetworkType.NETWORK_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to read the network state: " + e);
            return null;
        }
    }
}
