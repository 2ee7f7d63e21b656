// Stand-in for the Sigmob SDK's WindAdOptions: the app id and app key the SDK is started with.
package com.sigmob.windad;

public class WindAdOptions {

    private final String appId;
    private final String appKey;

    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }
}
