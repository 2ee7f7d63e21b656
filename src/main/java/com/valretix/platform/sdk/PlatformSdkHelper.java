package com.valretix.platform.sdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.valretix.common.utils.Logger;
import com.valretix.core.timer.ClassChecker;

/**
 * Checks for and initialises the feed-ad SDK (platform "toutiao").
 */
public class PlatformSdkHelper {
    private static final String TAG = "ValretixAds_PlatformSdkHelper";

    private static final String SDK_CLASS = "com.bytedance.sdk.openadsdk.TTAdSdk";

    private static final String NATIVE_CLASS = "com.bytedance.sdk.openadsdk.TTAdNative";

    private static final String FEED_AD_CLASS = "com.bytedance.sdk.openadsdk.TTFeedAd";

    /** Only a true result is cached. */
    private static volatile boolean classesAvailable;

    private PlatformSdkHelper() {
    }

    /**
     * @return whether the SDK's classes are on the classpath
     */
    public static boolean areClassesAvailable() {
        if (!classesAvailable) {
            synchronized (PlatformSdkHelper.class) {
                if (!classesAvailable) {
                    classesAvailable = ClassChecker.isClassAvailable(SDK_CLASS)
                            && ClassChecker.isClassAvailable(NATIVE_CLASS)
                            && ClassChecker.isClassAvailable(FEED_AD_CLASS);
                }
            }
        }
        return classesAvailable;
    }

    /**
     * Initialises the SDK for the app id.
     *
     * @return its manager, or null when it cannot be initialised
     */
    public static TTAdManager getAdManager(String appId, String appName, Context context) {
        try {
            TTAdManager manager = TTAdSdk.init(context, appId, appName);
            if (manager == null) {
                Logger.error(TAG, "The ad SDK could not be initialised, appId=" + appId);
            }
            return manager;
        } catch (Throwable e) {
            Logger.error(TAG, "The ad SDK failed to initialise: " + e);
            return null;
        }
    }

    /**
     * Checks that the app may use the network the SDK loads through, and logs the SDK in use.
     */
    public static void prepareAdManager(Context context, TTAdManager manager) {
        if (context == null || manager == null) {
            return;
        }
        if (!manager.hasNetworkPermission(context)) {
            Logger.warn(TAG, "The app lacks the INTERNET permission: ads cannot load.");
        }
        Logger.debug(TAG, "Ad SDK " + manager.getSDKVersion() + " ready for " + manager.getAppName());
    }
}
