package com.valretix.ads.a;

import android.view.View;

/**
 * An express (template) native ad: the platform renders its view.
 */
public interface ExpressAd {
    void render();

    View getExpressNativeAdView();

    void destroy();

    int getAdPatternType();
}
