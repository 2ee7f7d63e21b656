/*
 * Instances are built only inside this package from a loaded ExpressAd. Each public call forwards
 * to it.
 */
package com.meizu.ads.api;

import android.view.View;

import com.valretix.ads.a.ExpressAd;

/**
 * Wraps ExpressAd through a package-private constructor. With no wrapped data, every method does
 * nothing or returns 0 or null.
 */
public final class ExpressNativeAdData {
    private ExpressAd realNativeAdData;

    ExpressNativeAdData(ExpressAd data) {
        this.realNativeAdData = data;
    }

    /**
     * Delegates directly, with no flag tracking whether destroy has already run.
     */
    public void destroy() {
        if (this.realNativeAdData != null) {
            this.realNativeAdData.destroy();
        }
    }

    public int getAdPatternType() {
        if (this.realNativeAdData != null) {
            return this.realNativeAdData.getAdPatternType();
        }
        return 0;
    }

    /**
     * Returns the controller's view for the caller to add to its own layout. It is null when
     * nothing is wrapped.
     */
    public View getExpressNativeAdView() {
        if (this.realNativeAdData != null) {
            return this.realNativeAdData.getExpressNativeAdView();
        }
        return null;
    }

    public void render() {
        if (this.realNativeAdData != null) {
            this.realNativeAdData.render();
        }
    }
}
