package com.valretix.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The host app's distribution channel, and file names taken from URLs.
 */
public class ChannelUtils {

    /**
     * Application meta-data entry in the host's manifest that names its channel.
     */
    private static final String CHANNEL_META_KEY = "VALRETIX_ADS_CHANNEL";

    private ChannelUtils() {
    }

    /**
     * The channel the host app declares in its manifest meta-data, or "" when it declares none.
     */
    public static String getChannelId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(CHANNEL_META_KEY) != null) {
                return String.valueOf(meta.get(CHANNEL_META_KEY));
            }
        } catch (Exception e) {
            Logger.debug("ValretixAds_ChannelUtils", "No channel: " + e);
        }
        return "";
    }

    /**
     * The text after the last "/" of url; "" for null.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
