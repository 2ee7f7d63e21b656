package com.valretix.core.factory;

import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.interstitial.BaseInsertPlatform;
import com.valretix.platform.interstitial.OnewayInterstitialPlatform;
import com.valretix.platform.sdk.OnewaySdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the interstitial platforms: gives the platform of a unit by the platform name of the
 * server config, if its SDK is on the class path. One platform is kept per platform name and unit,
 * so its load state lasts between preloads.
 */
public final class InterstitialCacheKey {

    private final Map<String, BaseInsertPlatform> platforms = new HashMap<>();

    private InterstitialCacheKey() {
    }

    private static final class Holder {
        private static final InterstitialCacheKey INSTANCE = new InterstitialCacheKey();
    }

    public static InterstitialCacheKey getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the interstitial platforms that can be created
     */
    public String getPlatformNames() {
        return OnewaySdkManager.areClassesAvailable() ? OnewayInterstitialPlatform.NAME : "";
    }

    /**
     * @return the platform of the unit, created on first use; null for an unknown platform name
     */
    public synchronized BaseInsertPlatform createPlatform(String name, String appId, String appSecret,
                                                         String unitId, int displayInterval) {
        if (!OnewayInterstitialPlatform.NAME.equals(name) || !OnewaySdkManager.areClassesAvailable()) {
            return null;
        }
        String key = PlatformKeys.buildKey(name, appId, unitId);
        BaseInsertPlatform platform = platforms.get(key);
        if (platform == null) {
            platform = new OnewayInterstitialPlatform(displayInterval);
            platforms.put(key, platform);
        }
        return platform;
    }
}
