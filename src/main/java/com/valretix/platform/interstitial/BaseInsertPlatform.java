package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.listener.PlatformAdListener;
import com.valretix.platform.events.AdPlatform;

/**
 * Base of the interstitial ad platforms: preloads an interstitial ad of a third-party SDK unit and
 * shows it on an activity, reporting through {@link PlatformAdListener}.
 */
public abstract class BaseInsertPlatform implements AdPlatform {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_READY = 2;

    /**
     * @return 0 idle, 1 loading, 2 ready to show
     */
    public abstract int getStatusCode(String blockId);

    /**
     * Loads an ad of the unit; the result arrives as onCacheReady or onAdFailed.
     *
     * @param secretOrJson the third-party app secret (a JSON with it for "_YS" platforms)
     */
    public abstract void preload(Activity activity, String appId, String unitId, String secretOrJson,
                                 String blockId, PlatformAdListener listener);

    /**
     * Shows the loaded ad; a failure arrives as onAdFailed with SHOW_ERROR.
     */
    public abstract void show(Activity activity, String unitId, String blockId);
}
