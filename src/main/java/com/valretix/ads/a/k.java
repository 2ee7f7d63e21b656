package com.valretix.ads.a;

/**
 * Holds the native ad's listener types.
 */
public interface k {

    /**
     * Interaction with a bound native ad: shown, clicked, or failed.
     */
    interface b {
        void onAdShow();

        void onAdClick();

        void onAdError(a err);
    }
}
