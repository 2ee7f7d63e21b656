package com.valretix.platform.nativead;

import android.app.Activity;

import com.valretix.ads.api.AdRequest;
import com.valretix.core.config.PlatformConfig;

/**
 * A self-render native ad platform: loads a list of native ads (ads.a.SelfRenderAd) for a request.
 */
public abstract class AbstractFixedNativePlatform extends NativePlatform {

    protected AbstractFixedNativePlatform(PlatformConfig config) {
        super(config);
    }

    public abstract void loadAd(Activity activity, AdRequest request);
}
