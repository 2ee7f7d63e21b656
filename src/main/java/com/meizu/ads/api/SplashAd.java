/*
 * Builds and shows a splash in a single constructor call. After checking its arguments, it starts
 * lifecycle forwarding for the activity. It then asks the splash strategy to show the block in the
 * container, passing an AdsListener that translates the strategy's callbacks into AdListener
 * calls. Failures at either stage go through notifyFailed, so the app sees one failure path
 * whatever the cause. No instance state beyond the listener is kept; the strategy singleton holds
 * the splash itself.
 */
package com.meizu.ads.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.AdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.common.utils.Logger;
import com.valretix.core.splash.SplashAdStrategy;

/**
 * Splash ad: the constructor loads the block's splash and shows it in the container, and
 * forwards the activity's lifecycle to the splash strategy until the activity is destroyed. Every
 * listener call runs on the main thread.
 */
public final class SplashAd {

    private static final String TAG = "ValretixAds_SplashAd";

    /**
     * May be null; every delivery checks it, so a splash with no listener still loads and shows.
     */
    private final AdListener mAdListener;

    /**
     * activityView is passed on unchecked, and only activity, container and blockId can fail the
     * check.
     */
    public SplashAd(Activity activity, ViewGroup container, View activityView, String blockId, AdListener l) {
        this.mAdListener = l;
        if (activity == null || container == null || TextUtils.isEmpty(blockId)) {
            Logger.error(TAG, "[-1] Advertisement parameter error.");
            notifyFailed(-1, "Advertisement parameter error.");
            return;
        }
        // Forwarding is set up before the splash is requested, so lifecycle changes from this
        // point on reach the strategy while it loads and shows. On the early return above, no
        // callbacks are registered at all.
        forwardLifecycle(activity);
        SplashAdStrategy.getInstance().showSplash(activity, container, activityView, blockId, new AdsListener() {
            // Readiness is not reported; onAdLoaded is sent only together with onAdShow, when the
            // ad is presented.
            @Override
            public void onAdsReady(String id) {
            }

            @Override
            public void onAdsPresent(String id) {
                // Both calls run in the same main-thread task, so onAdLoaded always comes directly
                // before onAdShow.
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdListener != null) {
                            mAdListener.onAdLoaded();
                            mAdListener.onAdShow();
                        }
                    }
                });
            }

            @Override
            public void onAdsClick(String id) {
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdListener != null) {
                            mAdListener.onAdClick();
                        }
                    }
                });
            }

            // finishState is ignored: every dismissal, however it ended, becomes a single
            // onAdClose.
            @Override
            public void onAdsDismissed(String id, ValretixAds.FinishState finishState) {
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdListener != null) {
                            mAdListener.onAdClose();
                        }
                    }
                });
            }

            @Override
            public void onAdsFailure(String id, ValretixAdsError error, String msg) {
                // The code is the enum constant's ordinal, so it follows the constant's position
                // in ValretixAdsError. A null error gives -1, the same code as a parameter error.
                notifyFailed(error == null ? -1 : error.ordinal(), msg);
            }
        });
    }

    /**
     * Used both by the constructor's argument check and by strategy failures. Each call is
     * delivered on the main thread.
     */
    private void notifyFailed(final int code, final String msg) {
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailed(code, msg);
                }
            }
        });
    }

    /**
     * Hands the activity's resume, pause, stop and destroy to the splash strategy, which holds
     * back a dismissal while the activity is away and tears down on destroy.
     */
    private static void forwardLifecycle(final Activity activity) {
        // Without an application no forwarding happens, but the splash is still requested.
        final Application app = activity.getApplication();
        if (app == null) {
            return;
        }
        // Application callbacks fire for every activity, so each handler compares identity with
        // the captured activity. Each constructed SplashAd adds its own callback.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    SplashAdStrategy.getInstance().onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) {
                    SplashAdStrategy.getInstance().onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    SplashAdStrategy.getInstance().onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    // The callback removes itself first, so it stops receiving events and no
                    // longer keeps the captured activity reachable. Then the strategy is torn
                    // down.
                    app.unregisterActivityLifecycleCallbacks(this);
                    SplashAdStrategy.getInstance().onDestroy();
                }
            }
        });
    }
}
