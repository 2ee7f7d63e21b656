package com.valretix.adutil.parser;

/**
 * One native 1.0 ad handed to the app: the block it was loaded for and the platform's ad id, which
 * the app passes back to showAd, clickAd and closeAd.
 */
public class NativeAdBean {

    public String blockId;

    public String adId;

    @Override
    public String toString() {
        return "NativeAdBean{blockId=" + blockId + ", adId=" + adId + "}";
    }
}
