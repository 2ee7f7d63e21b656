package com.valretix.platform.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.listener.AdsCallback;
import com.valretix.platform.events.AdPlatform;

/**
 * Base of the splash ad platforms: preloads a splash ad of a third-party SDK and shows it in the
 * splash container, reporting through {@link AdsCallback}.
 */
public abstract class BaseSplashPlatform implements AdPlatform {

    /**
     * Status code of a platform whose ad is loaded and can be shown.
     */
    public static final int STATUS_READY = 2;

    protected View skipView;

    protected ViewGroup adContainer;

    /**
     * Sets the app's own skip view (may be null).
     */
    public void setSkipView(View skipView) {
        this.skipView = skipView;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * Loads a splash ad; the result arrives as onAdsReady or onAdsFailure.
     *
     * @param appKey       the third-party app key
     * @param secretOrJson the third-party app secret (a JSON with it for "_YS" platforms)
     * @param tpBlockId    the third-party block id
     * @param ourBlockId   our block id, the one reported back
     */
    public abstract void preload(Activity activity, String appKey, String secretOrJson,
                                 String tpBlockId, String ourBlockId, AdsCallback callback);

    /**
     * @return 0 idle, 1 loading, 2 ready to show
     */
    public abstract int getStatusCode(String ourBlockId);

    /**
     * Shows the loaded ad in the container.
     */
    public abstract void show(ViewGroup container, String tpBlockId, String ourBlockId);

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
