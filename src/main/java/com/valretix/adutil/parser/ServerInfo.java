package com.valretix.adutil.parser;

import org.json.JSONObject;

/**
 * The serverInfo of the typed config: the attribution fields plus the server path for the
 * checker.
 */
public class ServerInfo extends PriorityConfig {

    private String serverPath;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        serverPath = json.optString("serverPath", null);
    }

    public String getServerPath() {
        return serverPath;
    }
}
