package com.valretix;

/**
 * Older video listener that is also told when the video starts playing.
 */
public interface LegacyAdsListener extends AdsListener {

    void onVideoStart(String blockId);
}
