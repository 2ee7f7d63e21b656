package com.valretix.adutil;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.platform.events.PlatformKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the native 1.0 ad each platform has cached, keyed by ad block and platform name. A
 * platform puts its bean in when its load succeeds; the strategy reads it when it binds an ad.
 */
public final class NativeAdDataManager {

    private final Map<String, NativeAdBean> beans = new HashMap<>();

    private static class SingletonHolder {
        static final NativeAdDataManager INSTANCE = new NativeAdDataManager();
    }

    private NativeAdDataManager() {
    }

    public static NativeAdDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stores the bean, replacing the one cached before for the same block and platform.
     */
    public synchronized void putNativeAdBean(String blockId, String platformName, NativeAdBean bean) {
        beans.put(PlatformKeys.buildKey(blockId, platformName), bean);
    }

    /**
     * @return the bean cached for the block and platform, or null when there is none
     */
    public synchronized NativeAdBean getNativeAdBean(String blockId, String platformName) {
        return beans.get(PlatformKeys.buildKey(blockId, platformName));
    }

    /**
     * Drops the bean for the block and platform if it is still the one cached there.
     *
     * @return true when the bean was the cached one and has been dropped
     */
    public synchronized boolean removeNativeAdBean(String blockId, String platformName, NativeAdBean bean) {
        String key = PlatformKeys.buildKey(blockId, platformName);
        if (bean != null && beans.get(key) == bean) {
            beans.remove(key);
            return true;
        }
        return false;
    }
}
