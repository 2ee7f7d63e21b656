package com.valretix.callback;

/**
 * Callback of the native 1.0 strategy to the app, per ad block.
 */
public interface NativeAdCallback {

    void onAdLoaded(String blockId);

    void onAdLoadFailed(String blockId, int errCode, String errMsg);

    void onAdClicked(String blockId);

    void onAdDisplayed(String blockId);
}
