package com.valretix.ads.a;

import android.view.View;

/**
 * An express (template) native ad: the platform renders its view.
 */
public interface c {
    void render();

    View getExpressNativeAdView();

    void destroy();

    int getAdPatternType();
}
