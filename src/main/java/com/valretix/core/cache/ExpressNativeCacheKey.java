package com.valretix.core.cache;

import com.valretix.common.utils.Logger;
import com.valretix.core.config.PlatformConfig;
import com.valretix.platform.nativead.AbstractExpressNativePlatform;
import com.valretix.platform.nativead.GdtExpressNativePlatform;

/**
 * Registry of the express (template) native platforms: creates a platform by the platform name of
 * the server config.
 */
public final class ExpressNativeCacheKey {

    private static final String TAG = "ValretixAds_ExpressNativeCacheKey";

    private ExpressNativeCacheKey() {
    }

    private static final class Holder {
        private static final ExpressNativeCacheKey INSTANCE = new ExpressNativeCacheKey();
    }

    public static ExpressNativeCacheKey getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the express platforms that can be created
     */
    public String getPlatformNames() {
        return GdtExpressNativePlatform.NAME;
    }

    /**
     * @return a new platform for the unit, or null for an unknown platform name
     */
    public AbstractExpressNativePlatform getPlatform(PlatformConfig config) {
        if (config == null) {
            return null;
        }
        if (GdtExpressNativePlatform.NAME.equals(config.getPlatformName())) {
            return new GdtExpressNativePlatform(config);
        }
        Logger.warn(TAG, "Unknown express platform: " + config.getPlatformName());
        return null;
    }
}
