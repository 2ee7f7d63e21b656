/*
 * Wraps one self-rendered native ad created inside this package. The text, image, icon and logo
 * getters forward to it, and object-typed getters return null when nothing is wrapped.
 * bindAdToView gives the wrapped ad the caller's container and view lists. It relays show, click
 * and error events to a NativeAd.NativeAdInteractionListener through MainThreadScheduler. With
 * nothing wrapped, bindAdToView returns silently and no listener event ever fires.
 */
package com.meizu.ads.api;

import android.graphics.Bitmap;
import android.view.View;

import com.valretix.ads.a.BaseAdError;
import com.valretix.ads.a.NativeAdListener;
import com.valretix.ads.a.SelfRenderAd;
import com.valretix.ads.widget.NativeAdContainer;

import java.util.List;

/**
 * Wraps SelfRenderAd. Pattern constants range from 0 to 3, and getAdType returns 0, the same value
 * as NATIVE_ERROR, when there is no wrapped data.
 */
public final class NativeAdData {
    public static final int NATIVE_1IMAGE_2TEXT = 1;
    public static final int NATIVE_2IMAGE_2TEXT = 2;
    public static final int NATIVE_3IMAGE = 3;
    public static final int NATIVE_ERROR = 0;
    /**
     * Set once by the package-private constructor. Every method checks it for null before use.
     */
    private SelfRenderAd realNativeAdData;

    NativeAdData(SelfRenderAd data) {
        this.realNativeAdData = data;
    }

    /**
     * The container and both view lists go to the wrapped ad unchanged. Which views count as
     * clickable or creative is decided there, not here.
     */
    public void bindAdToView(NativeAdContainer container, List<View> clickView, List<View> creativeViewList, final NativeAd.NativeAdInteractionListener interactionListener) {
        if (this.realNativeAdData != null) {
            // Each relay captures the final listener and checks it for null only when the posted
            // runnable runs.
            this.realNativeAdData.bindAdToView(container, clickView, creativeViewList, new NativeAdListener.InteractionListener() {
                public void onAdShow() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdShow();
                            }
                        }
                    });
                }

                public void onAdClick() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdClick();
                            }
                        }
                    });
                }

                // The error is captured as final so the posted runnable can read it later on the
                // UI thread.
                public void onAdError(final BaseAdError error) {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                // A null error becomes code -3 with "Unknown error!". Otherwise
                                // error.getCode() and error.getMsg() are passed through as code
                                // and message.
                                if (error == null) {
                                    interactionListener.onAdError(-3, "Unknown error!");
                                } else {
                                    interactionListener.onAdError(error.getCode(), error.getMsg());
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public String getActionText() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getActionText();
    }

    public Bitmap getAdLogo() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getAdLogo();
    }

    /**
     * Returns whatever the wrapped ad reports. A 0 here does not distinguish a missing ad from a
     * wrapped ad that itself reports 0.
     */
    public int getAdType() {
        if (this.realNativeAdData == null) {
            return 0;
        }
        return this.realNativeAdData.getAdType();
    }

    public String getDescription() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getDescription();
    }

    public String getIconUrl() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getIconUrl();
    }

    public String getImageUrl() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getImageUrl();
    }

    /**
     * Returns the wrapped ad's list as is, and null when nothing is wrapped.
     */
    public List<String> getImageUrlList() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getImageUrlList();
    }

    public String getTitle() {
        if (this.realNativeAdData == null) {
            return null;
        }
        return this.realNativeAdData.getTitle();
    }
}
