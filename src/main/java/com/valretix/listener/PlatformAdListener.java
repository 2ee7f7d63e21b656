package com.valretix.listener;

import com.valretix.ValretixAdsError;

/**
 * Callback of an interstitial or native platform to its strategy.
 */
public interface PlatformAdListener {

    void onCacheReady(String blockId);

    void onAdShow(String blockId, String info);

    void onAdClick(String blockId);

    void onAdClose(String blockId);

    /**
     * @param err {@link ValretixAdsError#SHOW_ERROR} when a show failed, any other value when a
     *            load failed
     */
    void onAdFailed(String blockId, ValretixAdsError err, String msg);
}
