package com.valretix;

/**
 * Splash listener that also receives the countdown ticks of the splash ad.
 */
public interface SplashAdsListener extends AdsListener {

    /**
     * @param ms milliseconds left before the splash ad ends
     */
    void onTick(long ms);
}
