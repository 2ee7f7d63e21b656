package com.valretix.listener;

/**
 * Listener of the rewarded video ads: load result, then display, click and dismissal (with
 * whether the reward is earned).
 */
public interface VideoAdListener {

    void onAdLoaded();

    void onAdLoadFailed(int errorCode, String errorMsg);

    void onAdDisplayed(String blockId);

    void onAdClicked(String blockId);

    void onAdDismissed(String blockId, boolean rewarded);

    void onAdError(String blockId, int errorCode, String errorMsg);
}
