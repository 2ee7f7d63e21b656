package com.valretix.core.banner.config;

import com.valretix.core.banner.strategy.StrategyType;

/**
 * One platform's place in a banner block: the strategy that picks among the block's platforms,
 * the block, the platform's key within the block (its name and unit id) and its priority, -1 for
 * none.
 */
public class BannerConfig {

    private StrategyType strategyType;
    private String blockId;
    private String platformKey;
    private int priority;

    public BannerConfig(StrategyType strategyType, String blockId, String platformKey, int priority) {
        this.strategyType = strategyType;
        this.blockId = blockId;
        this.platformKey = platformKey;
        this.priority = priority;
    }

    public StrategyType getStrategyType() {
        return strategyType;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public int getPriority() {
        return priority;
    }
}
