/*
 * Holds a block's identity and limits, fixed in the constructor, plus two platform lists replaced
 * whole through setters. The getters return the stored list itself, so a caller's changes to it
 * show through.
 */
package com.valretix.core.config;

import java.util.List;

/**
 * One block of a ConfigContainer: its show probability, impression limit (0 means none) and its
 * prior and general platforms. The platform lists stay null until a platform is added.
 */
public class AdBlock {

    private final String blockId;
    private final String name;
    private final float probability;
    private final int impressionLimit;
    /**
     * Kept by reference, not copied, so the list passed to the setter is the one later read.
     */
    private List<PlatformConfig> priorPlatforms;
    private List<PlatformConfig> generalPlatforms;

    public AdBlock(String blockId, String name, float probability, int impressionLimit) {
        this.blockId = blockId;
        this.name = name;
        this.probability = probability;
        this.impressionLimit = impressionLimit;
    }

    public String getBlockId() {
        return blockId;
    }

    public float getProbability() {
        return probability;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    public List<PlatformConfig> getPriorPlatforms() {
        return priorPlatforms;
    }

    public void setPriorPlatforms(List<PlatformConfig> priorPlatforms) {
        this.priorPlatforms = priorPlatforms;
    }

    public List<PlatformConfig> getGeneralPlatforms() {
        return generalPlatforms;
    }

    public void setGeneralPlatforms(List<PlatformConfig> generalPlatforms) {
        this.generalPlatforms = generalPlatforms;
    }

    @Override
    public String toString() {
        // Leaves out the platform lists, so logging a block stays short.
        return "AdBlock{blockId=" + blockId + ", name=" + name + ", probability=" + probability
                + ", impressionLimit=" + impressionLimit + "}";
    }
}
