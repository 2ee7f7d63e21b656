package com.meizu.ads.api;

/**
 * Listener of a banner or splash ad: loaded, shown, clicked, closed, or failed with a code and a
 * message.
 */
public interface AdListener {

    void onAdLoaded();

    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onAdFailed(int errorCode, String errorMsg);
}
