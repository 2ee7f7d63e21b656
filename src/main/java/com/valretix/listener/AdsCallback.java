package com.valretix.listener;

/**
 * Callback of a splash platform to the splash dispatcher and strategy.
 */
public interface AdsCallback {

    void onAdsReady(String blockId);

    void onAdsPresent(String blockId);

    void onAdsClick(String blockId);

    void onAdsFailure(String blockId, int errorCode, String errorMsg);

    /**
     * @param finishState 0 completed, 1 skipped, 2 error
     */
    void onAdsDismissed(String blockId, int finishState);

    void onAdSkip(long ms);

    void onTick(long ms);
}
