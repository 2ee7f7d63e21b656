package com.valretix.core.config;

import com.valretix.platform.events.PlatformKeys;

/**
 * One platform unit of an AdBlock: the platform name, its unit (alias = third-party block id),
 * the app key (slot id) and secret (placement id), the impression limit (0 means none), and one
 * number that is the index of a prior platform or the rate of a general one.
 */
public class PlatformConfig {

    private final String platformName;
    private final String platformAlias;
    private final int impressionLimit;
    private final float weight;
    private final String extraInfos;
    private String adsVersion;
    private String slotId;
    private String placementId;
    private boolean prior;

    public PlatformConfig(String platformName, String platformAlias, int impressionLimit,
                          float weight, String extraInfos) {
        this.platformName = platformName;
        this.platformAlias = platformAlias;
        this.impressionLimit = impressionLimit;
        this.weight = weight;
        this.extraInfos = extraInfos;
    }

    public void setAdsVersion(String adsVersion) {
        this.adsVersion = adsVersion;
    }

    public void setAppKey(String appKey) {
        this.slotId = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.placementId = appSecret;
    }

    public void setPrior(boolean prior) {
        this.prior = prior;
    }

    public boolean isPrior() {
        return prior;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getPlatformAlias() {
        return platformAlias;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public float getWeight() {
        return weight;
    }

    public int getPriority() {
        return (int) weight;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    /**
     * The platform name and unit joined by PlatformKeys.
     */
    public String getPlatformId() {
        return PlatformKeys.buildKey(platformName, platformAlias);
    }

    @Override
    public String toString() {
        return "PlatformConfig{" + getPlatformId() + ", prior=" + prior + ", weight=" + weight
                + ", impressionLimit=" + impressionLimit + ", adsVersion=" + adsVersion
                + ", extraInfos=" + extraInfos + "}";
    }
}
