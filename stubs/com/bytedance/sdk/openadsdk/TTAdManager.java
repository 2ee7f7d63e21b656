/*
 * Stand-in for the third-party ad SDK's TTAdManager: the initialised SDK of one app, which makes
 * the TTAdNative loaders.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class TTAdManager {
    private static final String SDK_VERSION = "2.2.0.1";
    private Context appContext;
    private String appId;
    private String appName;

    TTAdManager(Context appContext, String appId, String appName) {
        this.appContext = appContext;
        this.appId = appId;
        this.appName = appName;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context == null ? appContext : context.getApplicationContext(), appId);
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * @return whether the app may use the network (the loads need it)
     */
    public boolean hasNetworkPermission(Context context) {
        return context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }
}
