package com.valretix.ads.feed;

/**
 * Show and click of a bound feed ad.
 */
public interface InteractionCallback {
    void onAdShow(FeedAd ad);

    void onAdClick(FeedAd ad);
}
