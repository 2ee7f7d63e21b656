// Stand-in for the splash ad SDK's splash ad listener: load result or failure, then shown, clicked, closed.
package com.sigmob.windad.Splash;

public interface WindSplashAdListener {

    void onSplashAdLoaded();

    /**
     * The ad could not be loaded or shown.
     */
    void onSplashAdFailed(int errorCode, String errorMessage);

    void onSplashAdShown();

    void onSplashAdClicked();

    /**
     * The user closed the ad with its skip control.
     */
    void onSplashAdClosed();
}
