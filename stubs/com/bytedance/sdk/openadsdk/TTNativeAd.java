/*
 * Stand-in for the third-party ad SDK's TTNativeAd: the texts of a native ad and the listener of
 * its bound views.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
    String getTitle();

    String getDescription();

    /**
     * Interaction with the views registered for an ad.
     */
    interface AdInteractionListener {
        /** A registered clickable view was clicked. */
        void onAdClicked(View view, TTNativeAd ad);

        /** A registered creative view was clicked. */
        void onAdCreativeClick(View view, TTNativeAd ad);

        /** The ad's container was shown. */
        void onAdShow(TTNativeAd ad);
    }
}
