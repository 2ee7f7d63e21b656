package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * The attribution part of the serverInfo (bid id, user type, config id) that events carry.
 */
public class PriorityConfig extends AggregationConfigParser.ServerInfo {

    public String getBidId() {
        return bidId;
    }

    public int getUserType() {
        return userType;
    }

    public String getConfigId() {
        return configId;
    }
}
