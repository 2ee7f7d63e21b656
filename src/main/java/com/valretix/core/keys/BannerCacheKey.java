package com.valretix.core.keys;

import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.banner.ToutiaoBannerPlatform;
import com.valretix.platform.sdk.PlatformSdkHelper;

/**
 * Registry of the banner platforms: names the ones whose SDK is present and creates them by the
 * platform name the server config gives.
 */
public final class BannerCacheKey {

    private static final BannerCacheKey INSTANCE = new BannerCacheKey();

    private BannerCacheKey() {
    }

    public static BannerCacheKey getInstance() {
        return INSTANCE;
    }

    /**
     * @return the comma-separated names of the banner platforms this registry can create
     */
    public String getPlatformNames() {
        return PlatformSdkHelper.areClassesAvailable() ? ToutiaoBannerPlatform.NAME : "";
    }

    /**
     * @return a new platform for one unit of a block, or null for a platform name it does not
     * know or whose SDK is missing
     */
    public BaseBannerPlatform create(String platformName, String blockId, String appKey, String unitId) {
        if (ToutiaoBannerPlatform.NAME.equals(platformName) && PlatformSdkHelper.areClassesAvailable()) {
            return new ToutiaoBannerPlatform(blockId, appKey, unitId);
        }
        return null;
    }
}
