/*
 * Stand-in for the third-party ad SDK's NativeListener: the listeners of a native handler, with
 * the SDK's short method names.
 */
package com.mintegral.msdk.out;

import java.util.List;

public class NativeListener {

    /**
     * Load results and ad events.
     */
    public interface NativeAdListener {
        /** The ad was shown (its type). */
        void a(int type);

        /** The ad was clicked. */
        void a(Campaign campaign);

        /** The load failed. */
        void a(String error);

        /** Campaigns were loaded. */
        void a(List<Campaign> campaigns, int template);
    }

    /**
     * Tracking of a click's redirection.
     */
    public interface NativeTrackingListener {
        /** A click's redirection started. */
        void a(Campaign campaign, String url);

        /** @return whether the app handles the click itself */
        boolean a();

        /** A click's redirection finished. */
        void c(Campaign campaign, String url);
    }
}
