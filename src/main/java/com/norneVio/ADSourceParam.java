package com.norneVio;

/**
 * The ad source an agent serves: the app id the agent initialises the SDK with.
 */
public class ADSourceParam {

    private final String appId;

    public ADSourceParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
