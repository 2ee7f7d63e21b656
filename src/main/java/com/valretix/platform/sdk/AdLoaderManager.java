package com.valretix.platform.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.timer.ClassChecker;

/**
 * Checks for and initialises the native-ad SDK of platform "mintegral" before its loads.
 */
public class AdLoaderManager {
    private static final String TAG = "ValretixAds_AdLoaderManager";

    private static final String SDK_FACTORY_CLASS = "com.mintegral.msdk.out.MIntegralSDKFactory";

    private static final String NATIVE_HANDLER_CLASS = "com.mintegral.msdk.out.MtgNativeHandler";

    /** Only a true result is cached. */
    private static volatile boolean classesAvailable;

    private static volatile AdLoaderManager instance;

    private AdLoaderManager() {
    }

    public static AdLoaderManager getInstance() {
        if (instance == null) {
            synchronized (AdLoaderManager.class) {
                if (instance == null) {
                    instance = new AdLoaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return whether the SDK's classes are on the classpath
     */
    public static boolean isSDKIncluded() {
        if (!classesAvailable) {
            synchronized (AdLoaderManager.class) {
                if (!classesAvailable) {
                    classesAvailable = ClassChecker.isClassAvailable(SDK_FACTORY_CLASS)
                            && ClassChecker.isClassAvailable(NATIVE_HANDLER_CLASS);
                }
            }
        }
        return classesAvailable;
    }

    /**
     * Initialises the SDK with the platform's app id and key (once), then answers onSuccess, or
     * onFailure when the SDK is missing or cannot be initialised.
     */
    public void load(Context context, String appId, String appKey, ConfigCallback callback) {
        if (!isSDKIncluded()) {
            callback.onFailure(-1, "The ad SDK is not included.");
            return;
        }
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            callback.onFailure(4001, "Invalid app id or app key.");
            return;
        }
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        synchronized (this) {
            if (!sdk.isInitialized() || !appId.equals(sdk.getAppId())) {
                if (!sdk.init(appId, appKey, context)) {
                    Logger.error(TAG, "The ad SDK could not be initialised, appId=" + appId);
                    callback.onFailure(4002, "The ad SDK could not be initialised.");
                    return;
                }
            }
        }
        callback.onSuccess();
    }
}
