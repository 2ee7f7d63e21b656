/*
 * Stand-in for the third-party ad SDK's TTAdSdk: initialises the SDK for an app id and hands out
 * its TTAdManager (one per app id).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class TTAdSdk {
    private static final Map<String, TTAdManager> MANAGERS = new HashMap<String, TTAdManager>();

    private TTAdSdk() {
    }

    /**
     * @return the manager of the app id, or null when the app id or the context is missing
     */
    public static synchronized TTAdManager init(Context context, String appId, String appName) {
        if (context == null || TextUtils.isEmpty(appId)) {
            return null;
        }
        TTAdManager manager = MANAGERS.get(appId);
        if (manager == null) {
            manager = new TTAdManager(context.getApplicationContext(), appId, appName);
            MANAGERS.put(appId, manager);
        }
        return manager;
    }
}
