/*
 * Wraps one oneway interstitial ad in the BaseInsertPlatform contract. preload first initializes
 * the SDK through OnewaySdkManager, then creates and loads the ad. show hands the ad to the SDK
 * only when it is ready and outside the display interval. InterstitialListener receives the SDK
 * callbacks, updates the shared status and forwards ready, show, click, close and failures to the
 * listener from the latest preload. Load outcomes are reported under the block of the latest
 * preload, and show outcomes under the block of the latest show.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.common.utils.Logger;
import com.valretix.listener.PlatformAdListener;
import com.valretix.platform.events.InitCallback;
import com.valretix.platform.sdk.OnewaySdkManager;

import mobi.oneway.export.Ad.OWInterstitialAd;
import mobi.oneway.export.Ad.OWInterstitialAdListener;

/**
 * Interstitial platform "oneway": loads one interstitial of its SDK unit and shows it on the
 * activity. Shows closer together than the unit's display interval (seconds) are refused.
 */
public class OnewayInterstitialPlatform extends BaseInsertPlatform {

    public static final String NAME = "oneway";

    private static final String TAG = "ValretixAds_OnewayInterstitial";

    /**
     * Given in seconds, while show compares it with lastShowTime in milliseconds.
     */
    private final int displayInterval;

    /**
     * A single status covers the whole instance, so getStatusCode ignores its blockId. It is
     * volatile so that writes from callbacks are seen by reads on other threads.
     */
    private volatile int status = STATUS_IDLE;

    private OWInterstitialAd interstitialAd;

    private PlatformAdListener listener;

    private String loadBlockId;

    private String showBlockId;

    private String unitId;

    /**
     * Time in ms of the last onAdShow callback. It starts at 0, so the first show is never held
     * back by the interval.
     */
    private long lastShowTime = 0;

    /**
     * @param displayInterval least seconds between two shows; 0 or less for none
     */
    public OnewayInterstitialPlatform(int displayInterval) {
        this.displayInterval = displayInterval;
    }

    @Override
    public int getStatusCode(String blockId) {
        return status;
    }

    @Override
    public void preload(final Activity activity, String appId, final String unitId, String secretOrJson,
                        final String blockId, final PlatformAdListener listener) {
        // Listener and block are stored before the activity check, so even the ACTIVITY_ERROR
        // failure reaches this listener. A later preload replaces both for all future callbacks.
        this.listener = listener;
        this.loadBlockId = blockId;
        this.unitId = unitId;
        if (activity == null) {
            notifyFailure(blockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            return;
        }
        // Set to loading before the SDK initializes, which may finish later; a failed
        // initialization sets it back to idle.
        status = STATUS_LOADING;
        OnewaySdkManager.getInstance().initialize(activity, appId, new InitCallback() {
            @Override
            public void success() {
                // Each successful initialization creates a new ad object that replaces any earlier
                // one, with its callbacks going to InterstitialListener.
                interstitialAd = new OWInterstitialAd(activity, unitId, new InterstitialListener());
                interstitialAd.loadAd();
            }

            @Override
            public void fail(Throwable throwable) {
                status = STATUS_IDLE;
                notifyFailure(blockId, ValretixAdsError.INITIALIZE_FAILED,
                        "SDK initialization failed: " + throwable);
            }
        });
    }

    @Override
    public void show(Activity activity, String unitId, String blockId) {
        showBlockId = blockId;
        // Needs both an ad object and the ready status, which only onAdReady, or a failed show
        // with a still-ready ad, sets.
        if (interstitialAd == null || status != STATUS_READY) {
            notifyFailure(blockId, ValretixAdsError.SHOW_ERROR, "No interstitial ad is loaded.");
            return;
        }
        // The interval is widened to long before multiplying. Example: with an interval of 30 and
        // the last show 20 s ago, 20000 < 30000, so the show is refused; after 31 s it is allowed.
        if (displayInterval > 0 && System.currentTimeMillis() - lastShowTime < displayInterval * 1000L) {
            notifyFailure(blockId, ValretixAdsError.SHOW_ERROR, "Shown again within the display interval.");
            return;
        }
        // Status and lastShowTime change only in the show callbacks, not here.
        interstitialAd.show(activity);
    }

    private void notifyFailure(String blockId, ValretixAdsError error, String msg) {
        Logger.warn(TAG, "Interstitial failed: " + error + ", " + msg);
        if (listener != null) {
            listener.onAdFailed(blockId, error, msg);
        }
    }

    private class InterstitialListener implements OWInterstitialAdListener {

        @Override
        public void onAdReady() {
            status = STATUS_READY;
            if (listener != null) {
                listener.onCacheReady(loadBlockId);
            }
        }

        @Override
        public void onAdLoadFailed(int errorCode, String errorMessage) {
            status = STATUS_IDLE;
            notifyFailure(loadBlockId, ValretixAdsError.THIRD_PARTY_ERROR, errorCode + ": " + errorMessage);
        }

        @Override
        public void onAdShow() {
            // A shown ad counts as used: the status returns to idle, so a new preload is needed
            // before the next show.
            status = STATUS_IDLE;
            lastShowTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onAdShow(showBlockId, unitId);
            }
        }

        @Override
        public void onAdShowFailed(int errorCode, String errorMessage) {
            // After a failed show the status follows the SDK: ready again if the ad still reports
            // ready, otherwise idle.
            status = interstitialAd != null && interstitialAd.isReady() ? STATUS_READY : STATUS_IDLE;
            notifyFailure(showBlockId, ValretixAdsError.SHOW_ERROR, errorCode + ": " + errorMessage);
        }

        @Override
        public void onAdClick() {
            if (listener != null) {
                listener.onAdClick(showBlockId);
            }
        }

        @Override
        public void onAdClose() {
            if (listener != null) {
                listener.onAdClose(showBlockId);
            }
        }
    }
}
