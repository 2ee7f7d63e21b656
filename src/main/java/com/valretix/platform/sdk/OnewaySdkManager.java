package com.valretix.platform.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valretix.core.timer.ClassChecker;
import com.valretix.platform.events.InitCallback;

import mobi.oneway.export.Ad.OnewaySdk;

/**
 * Manager class for Oneway SDK initialization
 * Provides thread-safe lazy initialization pattern
 */
public final class OnewaySdkManager {

    // ==================== Class Names ====================
    private static final String ONEWAY_SDK_CLASS = "mobi.oneway.export.Ad.OnewaySdk";
    private static final String ONEWAY_INTERSTITIAL_CLASS = "mobi.oneway.export.Ad.OWInterstitialAd";
    private static final String ONEWAY_REWARDED_CLASS = "mobi.oneway.export.Ad.OWRewardedAd";

    // ==================== Singleton ====================
    private static volatile OnewaySdkManager instance;
    /**
     * Only a true result is cached. A false result is checked again on every call.
     */
    private static volatile boolean classesAvailable;

    // ==================== State ====================
    private volatile boolean initialized = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnewaySdkManager() {
    }

    /**
     * Get singleton instance (double-checked locking)
     */
    public static OnewaySdkManager getInstance() {
        if (instance == null) {
            synchronized (OnewaySdkManager.class) {
                if (instance == null) {
                    instance = new OnewaySdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Check if Oneway SDK classes are available in classpath
     */
    public static boolean areClassesAvailable() {
        if (!classesAvailable) {
            synchronized (OnewaySdkManager.class) {
                if (!classesAvailable) {
                    // All three classes must be present. Rewarded is checked before interstitial.
                    classesAvailable = ClassChecker.isClassAvailable(ONEWAY_SDK_CLASS)
                            && ClassChecker.isClassAvailable(ONEWAY_REWARDED_CLASS)
                            && ClassChecker.isClassAvailable(ONEWAY_INTERSTITIAL_CLASS);
                }
            }
        }
        return classesAvailable;
    }

    /**
     * Initialize Oneway SDK; the callback is posted to the main thread
     *
     * @param activity Activity context
     * @param appId    Oneway App ID
     * @param callback Initialization result callback
     */
    public synchronized void initialize(Activity activity, String appId, InitCallback callback) {
        // The callback is posted in every case, so callers always receive it asynchronously on the
        // main thread.
        if (initialized) {
            // Already initialized, run callback on main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success();
                    }
                }
            });
            return;
        }

        // Set before configure so that a repeated call returns early. It is reset on failure so a
        // later call can retry.
        initialized = true;

        try {
            // Disable debug mode
            OnewaySdk.setDebugMode(false);

            // Configure SDK
            OnewaySdk.configure(activity, appId);

            // Callback on main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success();
                    }
                }
            });
        } catch (final Throwable e) {
            // Any Throwable from the SDK, including linkage errors, is passed to fail rather than
            // thrown.
            initialized = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.fail(e);
                    }
                }
            });
        }
    }
}
