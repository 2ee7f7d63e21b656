package com.valretix.core.config;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * The server part of a ConfigContainer (the serverInfo it was built from).
 */
public class ServerConfig {

    private final AggregationConfigParser.ServerInfo serverInfo;

    public ServerConfig(AggregationConfigParser.ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }
}
