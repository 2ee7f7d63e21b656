package com.valretix.platform.nativead;

import android.app.Activity;

import com.valretix.ads.api.AdSlot;
import com.valretix.core.config.PlatformConfig;

/**
 * An express (template) native ad platform: loads a list of express ads (ads.a.ExpressAd) for a
 * slot.
 */
public abstract class AbstractExpressNativePlatform extends NativePlatform {

    protected AbstractExpressNativePlatform(PlatformConfig config) {
        super(config);
    }

    public abstract void loadAd(Activity activity, AdSlot slot);
}
