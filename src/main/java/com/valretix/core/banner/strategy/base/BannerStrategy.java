package com.valretix.core.banner.strategy.base;

import com.valretix.core.banner.config.BannerConfig;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.Set;

/**
 * Picks the banner platform to show from the ready ones, after taking in the block's configs.
 */
public interface BannerStrategy {

    StrategyType getType();

    void loadConfigs(Set<BannerConfig> configs);

    /**
     * @return the platform to show, or null when none of them qualifies
     */
    BaseBannerPlatform selectPlatform(Set<BaseBannerPlatform> requestedPlatforms);
}
