package com.valretix.platform.video;

import android.app.Activity;

import com.valretix.callback.AdCallback;
import com.valretix.platform.events.AdPlatform;

/**
 * Base of the rewarded video platforms: preloads a rewarded video of a third-party SDK and plays
 * it on an activity, reporting through {@link AdCallback}.
 */
public abstract class BaseVideoPlatform implements AdPlatform {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_READY = 2;

    /**
     * @return 0 idle, 1 loading, 2 ready to play
     */
    public abstract int getStatusCode();

    /**
     * Loads a video; the result arrives as onAdLoaded or onAdLoadFailed.
     *
     * @param slotId           the third-party app id
     * @param alias            the third-party placement
     * @param placementOrJson  the third-party app secret (a JSON with it for "_YS" platforms)
     */
    public abstract void preload(Activity activity, String slotId, String alias, String placementOrJson,
                                 AdCallback callback);

    /**
     * Plays the loaded video; callbacks carry the callbackId (our block id).
     */
    public abstract void show(Activity activity, String alias, String callbackId);
}
