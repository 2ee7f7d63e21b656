package com.valretix.core.bean;

import com.valretix.ads.api.AdSlotConfig;

/**
 * A feed load request handed to a feed adapter: the app's slot config, the ad type and our
 * block id (the adapter's placement id).
 */
public class AdRequest {

    private AdSlotConfig config;
    private int adType;
    private String placementId;

    public void setSlotConfig(AdSlotConfig config) {
        this.config = config;
    }

    public AdSlotConfig getConfig() {
        return config;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setBlockId(String blockId) {
        this.placementId = blockId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
