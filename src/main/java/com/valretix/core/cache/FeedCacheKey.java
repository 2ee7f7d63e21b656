package com.valretix.core.cache;

import com.valretix.common.utils.Logger;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.platform.adapter.AdAdapter;
import com.valretix.platform.adapter.MintegralFeedAdapter;
import com.valretix.platform.adapter.TTFeedAdAdapter;

/**
 * Registry of the feed platforms: creates the adapter of a platform unit by the platform name of
 * the server config.
 */
public final class FeedCacheKey {

    private static final String TAG = "ValretixAds_FeedCacheKey";

    /** Platform name of TTFeedAdAdapter. */
    public static final String TOUTIAO = "toutiao";

    /** Platform name of MintegralFeedAdapter. */
    public static final String MINTEGRAL = "mintegral";

    private FeedCacheKey() {
    }

    private static final class Holder {
        private static final FeedCacheKey INSTANCE = new FeedCacheKey();
    }

    public static FeedCacheKey getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the feed platforms that can be created
     */
    public String getPlatformNames() {
        return TOUTIAO + "," + MINTEGRAL;
    }

    /**
     * @return a new adapter for the platform unit, or null for an unknown platform name
     */
    public AdAdapter createPlatform(AggregationConfigParser.BlockConfig config) {
        if (config == null) {
            return null;
        }
        AdAdapter adapter;
        if (TOUTIAO.equals(config.thirdPartyName)) {
            adapter = new TTFeedAdAdapter();
        } else if (MINTEGRAL.equals(config.thirdPartyName)) {
            adapter = new MintegralFeedAdapter();
        } else {
            Logger.warn(TAG, "Unknown feed platform: " + config.thirdPartyName);
            return null;
        }
        adapter.setConfig(config);
        return adapter;
    }
}
