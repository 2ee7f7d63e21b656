package com.valretix.core.cache;

import com.valretix.common.utils.Logger;
import com.valretix.core.config.PlatformConfig;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;
import com.valretix.platform.nativead.GdtFixedNativePlatform;
import com.valretix.platform.nativead.TTFixedNativePlatform;

/**
 * Registry of the self-render native platforms: creates a platform by the platform name of the
 * server config.
 */
public final class FixedNativeCacheKey {

    private static final String TAG = "ValretixAds_FixedNativeCacheKey";

    private FixedNativeCacheKey() {
    }

    private static final class Holder {
        private static final FixedNativeCacheKey INSTANCE = new FixedNativeCacheKey();
    }

    public static FixedNativeCacheKey getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the self-render platforms that can be created
     */
    public String getPlatformNames() {
        return TTFixedNativePlatform.NAME + "," + GdtFixedNativePlatform.NAME;
    }

    /**
     * @return a new platform for the unit, or null for an unknown platform name
     */
    public AbstractFixedNativePlatform createPlatform(PlatformConfig config) {
        if (config == null) {
            return null;
        }
        if (TTFixedNativePlatform.NAME.equals(config.getPlatformName())) {
            return new TTFixedNativePlatform(config);
        }
        if (GdtFixedNativePlatform.NAME.equals(config.getPlatformName())) {
            return new GdtFixedNativePlatform(config);
        }
        Logger.warn(TAG, "Unknown self-render platform: " + config.getPlatformName());
        return null;
    }
}
