/*
 * Loads one splash ad per preload, shows it in a container, then times its display and reports its
 * dismissal once. preload records the callback and block id, initialises the SDK through
 * SigmobManager and starts the load; SplashListener sets status 2 on load and 0 on failure or
 * show. show needs a loaded ad and a container, wires the optional skip view and hands the
 * container to the SDK. When the SDK reports the ad shown, a countdown of DISPLAY_TIME_MS in
 * TICK_MS steps starts. The countdown's end, the skip view and the SDK close all lead to finish,
 * and its finished flag lets only the first of them reach onAdsDismissed.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.Splash.WindSplashAd;
import com.sigmob.windad.Splash.WindSplashAdListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.valretix.common.utils.Logger;
import com.valretix.core.timer.CountDownThread;
import com.valretix.listener.AdsCallback;
import com.valretix.platform.sdk.SigmobManager;

/**
 * Splash platform "sigmob": loads a splash ad through the splash ad SDK, shows it in the splash
 * container and counts its display time down, ticking the callback every second.
 */
public class SigmobSplashPlatform extends BaseSplashPlatform {

    public static final String NAME = "sigmob";

    private static final String TAG = "ValretixAds_SigmobSplash";

    /**
     * How long the splash ad stays before it is dismissed as completed.
     */
    private static final long DISPLAY_TIME_MS = 5000;

    private static final long TICK_MS = 1000;

    /**
     * 0 idle, 1 loading, 2 ready. It is volatile because SDK callbacks write it while
     * getStatusCode reads it.
     */
    private volatile int status = 0;

    private WindSplashAd splashAd;

    private AdsCallback callback;

    private String ourBlockId;

    private CountDownThread countDownThread;

    /**
     * Cleared by each preload that gets past the activity check; once set, ticks and further
     * dismissals are dropped.
     */
    private boolean finished;

    @Override
    public void preload(Activity activity, String appKey, String secretOrJson, String tpBlockId,
                        String ourBlockId, AdsCallback callback) {
        // Stored before the activity check, so the failure below reaches this callback and block
        // id.
        this.callback = callback;
        this.ourBlockId = ourBlockId;
        if (activity == null) {
            status = 0;
            notifyFailure(-1, "Activity is null or destroyed.");
            return;
        }
        status = 1;
        // A new load clears the flag, so the next shown ad can be dismissed.
        finished = false;
        SigmobManager.getInstance().initialize(activity.getApplication(), appKey, secretOrJson);
        splashAd = new WindSplashAd(activity, new WindSplashAdRequest(tpBlockId), new SplashListener());
        splashAd.loadAd();
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return status;
    }

    @Override
    public void show(ViewGroup container, String tpBlockId, String ourBlockId) {
        // Falls back to the container given through setAdContainer when none is passed.
        ViewGroup target = container != null ? container : adContainer;
        // The status must be exactly 2. A shown ad is back at 0, so a second show of the same ad
        // fails here.
        if (splashAd == null || status != STATUS_READY || target == null) {
            notifyFailure(-1, "The splash ad is not ready.");
            return;
        }
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the app's skip view dismisses with state 1, skipped.
                    finish(1);
                }
            });
        }
        splashAd.show(target);
    }

    @Override
    public void onDestroy() {
        // The countdown is stopped before the ad is destroyed and the callback is cleared.
        stopCountDown();
        if (splashAd != null) {
            splashAd.destroy();
            splashAd = null;
        }
        status = 0;
        callback = null;
    }

    private void startCountDown() {
        // Any running countdown is stopped first, so at most one runs.
        stopCountDown();
        // It counts DISPLAY_TIME_MS down in TICK_MS steps and forwards ticks until finished is
        // set; its end dismisses with state 0, completed.
        countDownThread = new CountDownThread(DISPLAY_TIME_MS, TICK_MS, new CountDownThread.TimerListener() {
            @Override
            public void onTick(long duration) {
                if (!finished && callback != null) {
                    callback.onTick(duration);
                }
            }

            @Override
            public void onFinish() {
                finish(0);
            }
        });
        countDownThread.start();
    }

    private void stopCountDown() {
        if (countDownThread != null) {
            countDownThread.quit();
            countDownThread = null;
        }
    }

    /**
     * Dismisses the ad once: 0 completed, 1 skipped, 2 error.
     */
    private void finish(int state) {
        // Only the first of the countdown end, the skip view and the SDK close gets through.
        if (finished) {
            return;
        }
        finished = true;
        stopCountDown();
        if (callback != null) {
            callback.onAdsDismissed(ourBlockId, state);
        }
    }

    private void notifyFailure(int code, String msg) {
        Logger.warn(TAG, "Splash ad failed: " + code + ", " + msg);
        if (callback != null) {
            callback.onAdsFailure(ourBlockId, code, msg);
        }
    }

    private class SplashListener implements WindSplashAdListener {

        @Override
        public void onSplashAdLoaded() {
            status = STATUS_READY;
            if (callback != null) {
                callback.onAdsReady(ourBlockId);
            }
        }

        @Override
        public void onSplashAdFailed(int errorCode, String errorMessage) {
            status = 0;
            // A failure also stops a running countdown, so no later tick or completion follows it.
            stopCountDown();
            notifyFailure(errorCode, errorMessage);
        }

        @Override
        public void onSplashAdShown() {
            // The status returns to 0 on show, so getStatusCode tells the caller a new preload is
            // needed.
            status = 0;
            if (callback != null) {
                callback.onAdsPresent(ourBlockId);
            }
            startCountDown();
        }

        @Override
        public void onSplashAdClicked() {
            if (callback != null) {
                callback.onAdsClick(ourBlockId);
            }
        }

        @Override
        public void onSplashAdClosed() {
            // The SDK's close counts as skipped, like the skip view. After the countdown has
            // already finished it does nothing.
            finish(1);
        }
    }
}
