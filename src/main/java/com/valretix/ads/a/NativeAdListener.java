package com.valretix.ads.a;

/**
 * Holds the native ad's listener types.
 */
public interface NativeAdListener {

    /**
     * Interaction with a bound native ad: shown, clicked, or failed.
     */
    interface InteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdError(BaseAdError err);
    }
}
