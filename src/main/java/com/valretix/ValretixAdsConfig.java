package com.valretix;

import android.content.Context;

import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;

import java.io.File;

/**
 * Process-wide SDK settings: the server base URL, the creative cache folders (under the app's own
 * cache storage), the dev-mode switch and the log level.
 */
public class ValretixAdsConfig {

    /**
     * Base URL of the SDK's server, ending in "/". It has no built-in address: the host sets it
     * before the SDK makes any request.
     */
    public static String BASE_URL;

    /**
     * Creative cache folders, each an absolute path ending in "/". They are set from the app's
     * context by initCachePaths and stay null until a context is known.
     */
    public static String VIDEO_CACHE_PATH;
    public static String HTML_CACHE_PATH;
    public static String INTERSTITIAL_IMAGE_PATH;
    public static String NATIVE_IMAGE_PATH;

    /**
     * Switched on by the server (devMode "YES" in a config reply).
     */
    public static boolean devMode;

    /**
     * Set when an interstitial ad view has been closed.
     */
    public static boolean adviewClosed;

    static {
        initCachePaths(AdType.context);
    }

    private ValretixAdsConfig() {
    }

    /**
     * Points the creative cache folders into the app's cache directory. A null context leaves
     * them as they are.
     */
    public static synchronized void initCachePaths(Context context) {
        if (context == null) {
            return;
        }
        String root = new File(context.getCacheDir(), "valretix_ads").getAbsolutePath() + File.separator;
        VIDEO_CACHE_PATH = root + "video" + File.separator;
        HTML_CACHE_PATH = root + "html" + File.separator;
        INTERSTITIAL_IMAGE_PATH = root + "interstitial" + File.separator;
        NATIVE_IMAGE_PATH = root + "native" + File.separator;
    }

    /**
     * 0 logs everything; 1 debug and up, 2 info and up, 3 warnings and errors, 4 errors only.
     */
    public static void setLogLevel(short level) {
        Logger.setLevel(level);
    }
}
