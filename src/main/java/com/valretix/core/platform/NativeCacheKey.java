package com.valretix.core.platform;

import android.text.TextUtils;

import com.valretix.common.utils.Logger;
import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.nativead.BaseNativePlatform;
import com.valretix.platform.nativead.TTNativePlatform;
import com.valretix.platform.sdk.PlatformSdkHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the native 1.0 platforms: the names it can create (sent as the config request's
 * ad list) and one platform instance per platform name and slot id, created on first use.
 */
public final class NativeCacheKey {

    private static final String TAG = "ValretixAds_NativeCacheKey";

    private static final String TOUTIAO = "toutiao";

    private final Map<String, BaseNativePlatform> platforms = new HashMap<>();

    private static class SingletonHolder {
        static final NativeCacheKey INSTANCE = new NativeCacheKey();
    }

    private NativeCacheKey() {
    }

    public static NativeCacheKey getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the platforms whose SDK is included
     */
    public String getPlatformNames() {
        StringBuilder names = new StringBuilder();
        if (PlatformSdkHelper.areClassesAvailable()) {
            names.append(TOUTIAO);
        }
        return names.toString();
    }

    /**
     * @return the platform for the name and slot, or null for a name this registry does not know
     */
    public synchronized BaseNativePlatform getPlatform(String platformName, String appId,
                                                       String placement, String slotId, int rank) {
        if (TextUtils.isEmpty(platformName)) {
            return null;
        }
        String key = PlatformKeys.buildKey(platformName, slotId);
        BaseNativePlatform platform = platforms.get(key);
        if (platform == null) {
            if (TOUTIAO.equals(platformName)) {
                platform = new TTNativePlatform(platformName);
            } else {
                Logger.warn(TAG, "Unknown native platform " + platformName + ".");
                return null;
            }
            Logger.debug(TAG, "New native platform " + key + ", app " + appId + ", rank " + rank);
            platforms.put(key, platform);
        }
        return platform;
    }
}
