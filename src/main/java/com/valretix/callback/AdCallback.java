package com.valretix.callback;

import com.valretix.ValretixAdsError;

/**
 * Callback of a rewarded video platform to the video strategy.
 */
public interface AdCallback {

    void onAdLoaded(String callbackId);

    void onAdLoadFailed(String callbackId, ValretixAdsError error, String errorMessage);

    void onVideoStarted(String callbackId, String tpName);

    void onVideoStart(String callbackId);

    void onVideoClicked(String callbackId);

    void onVideoFinished(String callbackId, boolean isReward);

    void onPlayFailed(String callbackId);

    /**
     * The platform is free again (its ad has been played), so a new preload may start.
     */
    void onUnlockPlatform(int loadId);
}
