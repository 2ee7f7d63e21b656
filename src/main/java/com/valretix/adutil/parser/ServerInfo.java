package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

import org.json.JSONObject;

/**
 * The serverInfo of the typed config: the attribution fields (bid id, user type, config id) that
 * events carry, plus the server path for the checker.
 */
public class ServerInfo extends AggregationConfigParser.ServerInfo {

    private String serverPath;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        serverPath = json.optString("serverPath", null);
    }

    public String getBidId() {
        return bidId;
    }

    public int getUserType() {
        return userType;
    }

    public String getConfigId() {
        return configId;
    }

    public String getServerPath() {
        return serverPath;
    }
}
