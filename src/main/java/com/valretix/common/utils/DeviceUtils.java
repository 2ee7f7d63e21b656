package com.valretix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Device facts sent with config requests and events. Every method accepts a null Context and
 * then answers from the system resources or with an empty value.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    private static Resources resources(Context context) {
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * The WebView user agent, or the JVM's http.agent when none can be had.
     */
    public static String getUserAgent(Context context) {
        if (context != null) {
            try {
                String ua = WebSettings.getDefaultUserAgent(context);
                if (ua != null) {
                    return ua;
                }
            } catch (Throwable e) {
                Logger.debug("ValretixAds_DeviceUtils", "No WebView user agent: " + e);
            }
        }
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    /**
     * {width, height} of the display in pixels; never null.
     */
    public static int[] getResolution(Context context) {
        DisplayMetrics metrics = resources(context).getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * MCC+MNC of the registered network, or "" when unknown.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            String operator = tm.getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getNetworkType(Context context) {
        switch (NetworkUtil.getNetworkType(context)) {
            case NETWORK_WIFI:
                return "wifi";
            case NETWORK_MOBILE:
                return "mobile";
            default:
                return "none";
        }
    }

    /**
     * The phone's device id where the system still hands it out (it needs READ_PHONE_STATE),
     * else "-1".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "-1";
        }
        try {
            String id = tm.getDeviceId();
            return id == null || id.length() == 0 ? "-1" : id;
        } catch (Exception e) {
            return "-1";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 1 portrait, 2 landscape, 0 unknown (the Configuration orientation values).
     */
    public static int getScreenDirection(Context context) {
        int orientation = resources(context).getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return orientation;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * The screen diagonal in inches, one decimal, e.g. "6.1"; "" when the density is unknown.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = resources(context).getDisplayMetrics();
        if (metrics.xdpi <= 0 || metrics.ydpi <= 0) {
            return "";
        }
        double w = metrics.widthPixels / (double) metrics.xdpi;
        double h = metrics.heightPixels / (double) metrics.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
    }

    static TelephonyManager telephony(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }
}
