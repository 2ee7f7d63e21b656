package com.valretix.core.config;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * The global part of a ConfigContainer: preload network policy and the template settings.
 */
public class GlobalSettings {

    private final AggregationConfigParser.GlobalConfig globalConfig;

    public GlobalSettings(AggregationConfigParser.GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    /**
     * 0 means preload on Wi-Fi only.
     */
    public int getNetworkLimit() {
        return globalConfig.supportNetworkType;
    }

    public int getTime() {
        return globalConfig.templateShowTime;
    }

    public String getHtmlUrl() {
        return globalConfig.templateUrl;
    }
}
