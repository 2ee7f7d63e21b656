package com.valretix;

/**
 * Listener of a splash or video ad block, implemented by the app.
 */
public interface AdsListener {

    void onAdsReady(String blockId);

    void onAdsPresent(String blockId);

    void onAdsClick(String blockId);

    void onAdsDismissed(String blockId, ValretixAds.FinishState finishState);

    void onAdsFailure(String blockId, ValretixAdsError error, String msg);
}
