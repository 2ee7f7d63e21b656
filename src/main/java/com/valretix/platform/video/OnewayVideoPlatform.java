/*
 * Loads and plays one rewarded video per preload through the SDK, keeping a status of idle,
 * loading or ready. preload stores the callback and placement, marks the load as running, counts
 * it in loadId, then initialises the SDK through OnewaySdkManager. The placement's ad is created
 * and loaded only after a successful init. RewardedListener turns the SDK's events into status
 * changes and AdCallback calls: a ready ad sets status 2, a show sets it back to 0, completion
 * sets rewarded, and the close reports whether the reward was earned.
 */
package com.valretix.platform.video;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.callback.AdCallback;
import com.valretix.common.utils.Logger;
import com.valretix.platform.events.InitCallback;
import com.valretix.platform.sdk.OnewaySdkManager;

import mobi.oneway.export.Ad.OWRewardedAd;
import mobi.oneway.export.Ad.OWRewardedAdListener;

/**
 * Rewarded video platform "oneway": loads one rewarded video of its SDK placement and plays it on
 * the activity; the reward is earned when the video plays to its end.
 */
public class OnewayVideoPlatform extends BaseVideoPlatform {

    public static final String NAME = "oneway";

    private static final String TAG = "ValretixAds_OnewayVideo";

    private volatile int status = STATUS_IDLE;

    private OWRewardedAd rewardedAd;

    private AdCallback callback;

    private String alias;

    private String callbackId;

    private boolean rewarded;

    /**
     * Counts each preload that gets past the activity check and is handed to onUnlockPlatform on
     * close; after three such preloads the close reports 3.
     */
    private int loadId = 0;

    @Override
    public int getStatusCode() {
        return status;
    }

    @Override
    public void preload(final Activity activity, String slotId, final String alias, String placementOrJson,
                        final AdCallback callback) {
        this.callback = callback;
        this.alias = alias;
        // A missing activity is reported as a load failure, and the status is left as it was.
        if (activity == null) {
            notifyLoadFailure(ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            return;
        }
        status = STATUS_LOADING;
        loadId++;
        OnewaySdkManager.getInstance().initialize(activity, slotId, new InitCallback() {
            @Override
            public void success() {
                // The ad is created inside the init callback, so a failed init never creates one
                // and fail sets the status back to idle.
                rewardedAd = new OWRewardedAd(activity, alias, new RewardedListener());
                rewardedAd.loadAd();
            }

            @Override
            public void fail(Throwable throwable) {
                status = STATUS_IDLE;
                notifyLoadFailure(ValretixAdsError.INITIALIZE_FAILED,
                        "SDK initialization failed: " + throwable);
            }
        });
    }

    @Override
    public void show(Activity activity, String alias, String callbackId) {
        // The callback id is stored before the check, so even onPlayFailed carries it.
        this.callbackId = callbackId;
        if (rewardedAd == null || status != STATUS_READY) {
            Logger.warn(TAG, "No rewarded video is loaded.");
            if (callback != null) {
                callback.onPlayFailed(callbackId);
            }
            return;
        }
        // Reset on each play, so a completion from an earlier play does not count for this one.
        rewarded = false;
        rewardedAd.show(activity);
    }

    private void notifyLoadFailure(ValretixAdsError error, String msg) {
        Logger.warn(TAG, "Rewarded video load failed: " + error + ", " + msg);
        if (callback != null) {
            callback.onAdLoadFailed(alias, error, msg);
        }
    }

    private class RewardedListener implements OWRewardedAdListener {

        @Override
        public void onAdReady() {
            status = STATUS_READY;
            if (callback != null) {
                callback.onAdLoaded(alias);
            }
        }

        @Override
        public void onAdLoadFailed(int errorCode, String errorMessage) {
            status = STATUS_IDLE;
            notifyLoadFailure(ValretixAdsError.THIRD_PARTY_ERROR, errorCode + ": " + errorMessage);
        }

        @Override
        public void onAdShow() {
            // The status is idle once play starts, so show refuses a replay until the next preload
            // makes an ad ready.
            status = STATUS_IDLE;
            if (callback != null) {
                callback.onVideoStart(callbackId);
                // Both start callbacks are sent, the second also naming this platform.
                callback.onVideoStarted(callbackId, NAME);
            }
        }

        @Override
        public void onAdShowFailed(int errorCode, String errorMessage) {
            // After a failed play the status stays ready only when the SDK reports the ad as still
            // ready.
            status = rewardedAd != null && rewardedAd.isReady() ? STATUS_READY : STATUS_IDLE;
            Logger.warn(TAG, "Rewarded video play failed: " + errorCode + ", " + errorMessage);
            if (callback != null) {
                callback.onPlayFailed(callbackId);
            }
        }

        @Override
        public void onAdClick() {
            if (callback != null) {
                callback.onVideoClicked(callbackId);
            }
        }

        @Override
        public void onAdComplete() {
            // Completion only sets the flag; the reward is reported when the video is closed.
            rewarded = true;
        }

        @Override
        public void onAdClose() {
            if (callback != null) {
                // rewarded is false when the video was closed before the SDK reported completion.
                callback.onVideoFinished(callbackId, rewarded);
                callback.onUnlockPlatform(loadId);
            }
        }
    }
}
