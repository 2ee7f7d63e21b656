// Stand-in for the splash ad SDK's WindAdOptions: the app id the SDK is started with (the app key is
// taken and not kept).
package com.sigmob.windad;

public class WindAdOptions {

    private final String appId;

    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
