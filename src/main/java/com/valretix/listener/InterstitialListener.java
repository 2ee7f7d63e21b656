package com.valretix.listener;

/**
 * Listener of one interstitial show.
 */
public interface InterstitialListener {

    void onAdDisplayed();

    void onAdClicked();

    void onAdDismissed();

    void onAdError(int errorCode, String errorMsg);
}
