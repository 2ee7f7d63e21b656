package com.valretix.adutil.parser;

/**
 * One native 1.0 ad handed to the app: the block it was loaded for, the platform's ad id, and the
 * texts and creative URLs the app renders into the view it passes to showAd.
 */
public class NativeAdBean {

    public String blockId;

    public String adId;

    public String title;

    public String description;

    public String iconUrl;

    public String imageUrl;

    @Override
    public String toString() {
        return "NativeAdBean{blockId=" + blockId + ", adId=" + adId + ", title=" + title
                + ", description=" + description + ", iconUrl=" + iconUrl + ", imageUrl="
                + imageUrl + "}";
    }
}
