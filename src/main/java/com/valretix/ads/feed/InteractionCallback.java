package com.valretix.ads.feed;

/**
 * Show and click of a bound feed ad.
 */
public interface InteractionCallback {
    void onAdShow(AdData2 ad);

    void onAdClick(AdData2 ad);
}
