// Stand-in for the splash ad SDK's WindAds: the SDK entry point, started once with the app's options
// before any ad is loaded.
package com.sigmob.windad;

import android.app.Application;
import android.text.TextUtils;

public class WindAds {

    private static final WindAds INSTANCE = new WindAds();

    private volatile WindAdOptions options;

    private volatile Application application;

    private WindAds() {
    }

    public static WindAds sharedAds() {
        return INSTANCE;
    }

    /**
     * Starts the SDK; fails (returns false) without an application or an app id.
     */
    public synchronized boolean startWithOptions(Application application, WindAdOptions options) {
        if (application == null || options == null || TextUtils.isEmpty(options.getAppId())) {
            return false;
        }
        this.application = application;
        this.options = options;
        return true;
    }

    /**
     * @return true once startWithOptions has succeeded
     */
    public boolean isStarted() {
        return options != null && application != null;
    }
}
