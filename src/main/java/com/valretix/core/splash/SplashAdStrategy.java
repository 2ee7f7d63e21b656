/*
 * Runs one splash ad request through a singleton. showSplash checks the network-state permission,
 * connectivity and the activity, then adds a transparent full-size RelativeLayout to the host
 * container. loadSplashConfig then asks ConfigManager for the block's config while a 3-second
 * main-thread timeout races it; a lock on the instance plus two AtomicBooleans let only the first
 * of result or timeout act. On success a SplashAdDispatcher shows the ad and reports through the
 * inner DispatcherListener, which relays to the caller's AdsListener. The host must forward
 * onResume, onPause, onStop and onDestroy so a dismissal arriving while paused is held in
 * finishState and reported on the next resume.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valretix.AdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.SplashAdsListener;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.listener.AdsCallback;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.app.PermissionUtil;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.factory.PlatformFactory;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the splash ad config and dispatches the splash ad display.
 */
public final class SplashAdStrategy {

    private static final String LOG_TAG = "ValretixAds_SplashAdStrategy";

    /**
     * Created lazily by getInstance and set back to null by onDestroy, so the first getInstance
     * after a destroy builds an object with all fields at their defaults.
     */
    private static SplashAdStrategy instance;

    /**
     * 加载配置的时间长于该值，则判为配置加载失败
     */
    private static final long TIMEOUT_MS = 3000;

    /**
     * Ad slot id of the current showSplash call; dismissal and failure callbacks report this id,
     * while click and present forward the id the dispatcher passes in.
     */
    private String blockId;

    private SplashAdDispatcher dispatcher;

    /**
     * Held weakly so the singleton does not keep the host activity alive; hasLiveActivity treats a
     * cleared reference as a dead activity.
     */
    private WeakReference<Activity> activityRef;

    private WeakReference<View> activityViewRef;

    /**
     * Null whenever no timeout is pending; cancelTimeout uses the null to skip removal.
     */
    private TimeoutTask timeoutTask;

    /**
     * Set by the config result or the timeout of the current load; each load starts them false.
     */
    private AtomicBoolean configLoaded = new AtomicBoolean(false);

    private AtomicBoolean configTimedOut = new AtomicBoolean(false);

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private WeakReference<ViewGroup> containerRef;

    /**
     * System.nanoTime() taken at showSplash; elapsedSeconds measures from here for the log lines.
     */
    private long startTime = 0;

    /**
     * If finish state < 0, that means the splash screen hasn't finished, or its finish has
     * already been told.
     */
    private int finishState = -1;

    /**
     * False only between onPause and the next onResume; a dismissal arriving while false is kept
     * in finishState for onResume to report.
     */
    private boolean resumed = true;

    private boolean stopped = false;

    /**
     * Limits the "15" report to once per instance; because onDestroy drops the instance, a later
     * instance reports it again.
     */
    private boolean initReported;

    /**
     * Caller's listener; onDestroy nulls it, and every use checks for null, so events after
     * destroy are dropped.
     */
    private AdsListener callback;

    private DispatcherListener adListener;

    private ViewGroup adContainer;

    private SplashAdStrategy() {

    }

    /**
     *  将int转换为{@link ValretixAds.FinishState}
     */
    private ValretixAds.FinishState mapFinishState(int finishState) {
        // Example: 1 gives SKIPPED; any value outside 0 to 2, including -1, falls through to
        // ERROR.
        switch (finishState) {
            case 0:
                return ValretixAds.FinishState.COMPLETED;
            case 1:
                return ValretixAds.FinishState.SKIPPED;
            case 2:
                return ValretixAds.FinishState.ERROR;
            default:
                return ValretixAds.FinishState.ERROR;
        }
    }

    /**
     * 获取单例
     *
     * @return {@link SplashAdStrategy}
     */
    public static SplashAdStrategy getInstance() {
        if (instance == null) {
            synchronized (SplashAdStrategy.class) {
                // The second check inside the lock stops a thread that waited on the lock from
                // replacing an instance another thread has just created.
                if (instance == null) {
                    instance = new SplashAdStrategy();
                }
            }
        }
        return instance;
    }

    private void bindActivity(Activity activity, View activityView) {
        if(activityRef != null) {
            activityRef.clear();
        }
        activityRef = new WeakReference<Activity>(activity);
        if(activityViewRef != null) {
            activityViewRef.clear();
        }
        activityViewRef = new WeakReference<View>(activityView);

        LifecycleManager.getInstance().trackActivity(activity);
    }

    private void bindContainer(ViewGroup container) {
        if(containerRef != null) {
            containerRef.clear();
        }
        containerRef = new WeakReference<ViewGroup>(container);
    }

    /**
     * Builds an event from whatever blockId holds at call time plus the given type code and hands
     * it to the splash reporter.
     */
    private void reportEvent(String event) {
        AdEventReporter2.AdEvent adEvent = new AdEventReporter2.AdEvent()
                .setBlockId(blockId)
                .setEventType(event);
        AdEventReporter2.getInstance().reportSplash(adEvent);
    }

    private boolean isActivityAlive(Activity activity) {
        if(activity == null) {
            return false;
        }
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices are judged by
        // isFinishing alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? !activity.isFinishing() && !activity.isDestroyed() : !activity.isFinishing();
    }

    private boolean hasLiveActivity() {
        // Same test as isActivityAlive, applied to the weakly held activity; also false if nothing
        // was bound or the activity was collected.
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activityRef.get().isDestroyed());
    }

    /**
     * Receives the dispatcher's events and relays them to callback, gating dismissal on the host
     * being resumed and dismissal and failure on a live activity.
     */
    class DispatcherListener implements AdsCallback {

        private DispatcherListener() {
        }

        @Override
        public void onAdSkip(long ms) {
            Logger.verbose(LOG_TAG, "The splash ad lasts " + elapsedSeconds() + " s.");
            Logger.verbose(LOG_TAG, "onAdSkip " + ms);
            // Unlike onAdsDismissed, a skip is relayed at once as SKIPPED with no resume or
            // activity check and without touching finishState.
            if (null != callback) {
                callback.onAdsDismissed(blockId, ValretixAds.FinishState.SKIPPED);
            }
        }

        @Override
        public void onAdsClick(String blockId) {
            Logger.verbose(LOG_TAG, "onAdsClick " + blockId);
            if (null != callback) {
                callback.onAdsClick(blockId);
            }
        }

        @Override
        public void onAdsDismissed(String blockId, int state) {
            Logger.verbose(LOG_TAG, "The splash ad lasts " + elapsedSeconds() + "s.");
            Logger.debug(LOG_TAG, "The splash view will be dismissed. " + resumed);
            Logger.debug(LOG_TAG, "onAdsDismissed FinishState:" + state);
            // Stored first so that, if the host is paused or the activity is gone, onResume can
            // still report it; only when both checks pass is it reported now and reset to -1 so
            // onResume won't repeat it. Example: state 0 arriving while paused leaves finishState
            // 0, and the next onResume reports COMPLETED.
            finishState = state;
            if (resumed && hasLiveActivity()) {
                Logger.verbose(LOG_TAG, "Real onAdsDismissed");
                if (null != callback) {
                    callback.onAdsDismissed(SplashAdStrategy.this.blockId, mapFinishState(state));
                }
                finishState = -1;
            }

        }

        @Override
        public void onAdsFailure(String blockId, int error, String msg) {
            Logger.verbose(LOG_TAG, "The splash ad lasts " + elapsedSeconds() + " s.");
            Logger.info(LOG_TAG, "onAdsFailure [ourBlockId=" + blockId + ",error=" + error + "] msg:" + msg);
            // Reset so a later onResume does not report a dismissal after the failure; every
            // incoming error code is reported as INTERNAL_ERROR.
            finishState = -1;
            if (hasLiveActivity() && null != callback) {
                callback.onAdsFailure(SplashAdStrategy.this.blockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }

        @Override
        public void onAdsPresent(String blockId) {
            Logger.verbose(LOG_TAG, "onAdsPresent " + blockId);
            if (null != callback) {
                callback.onAdsPresent(blockId);
            }
        }

        @Override
        public void onAdsReady(String blockId) {
            // Logged only; the caller's listener never hears of readiness.
            Logger.verbose(LOG_TAG, "onAdsReady " + blockId);
        }

        @Override
        public void onTick(long ms) {
            // Only listeners that also implement SplashAdsListener receive countdown ticks.
            if (callback instanceof SplashAdsListener) {
                ((SplashAdsListener) callback).onTick(ms);
            }
        }
    }

    /**
     * Posted on the main looper TIMEOUT_MS after each load starts.
     */
    class TimeoutTask implements Runnable {

        private TimeoutTask() {
        }

        @Override
        public void run() {
            Logger.debug(LOG_TAG, "The countdown is finish, load splash AD config success? " + configLoaded.get());
            synchronized (SplashAdStrategy.this) {
                // If a config result came first, configLoaded is true and this does nothing;
                // otherwise setting configTimedOut makes the later result a no-op. This failure
                // goes straight to callback, bypassing DispatcherListener, so finishState is left
                // as it is.
                if (!configLoaded.get()) {
                    configTimedOut.set(true);
                    Log.e("tag_valretix", "Load splash ad config timeout.");
                    if(callback != null) {
                        callback.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                                           "Load ads config timeout.");
                    }
                }
            }
        }
    }

    private void cancelTimeout() {
        if (null != timeoutTask) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    private void startTimeout() {
        // Cancelling first keeps at most one timeout pending for the strategy.
        cancelTimeout();
        timeoutTask = new TimeoutTask();
        mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    private void loadSplashConfig() {
        // Resetting both flags before starting the timer gives each load its own race between
        // result and timeout.
        configLoaded.set(false);
        configTimedOut.set(false);
        startTimeout();
        reportEvent("01");
        ConfigManager.getInstance().loadSplashConfig(blockId, new ConfigCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Logger.error(LOG_TAG, "Load splash AD config time--> " + elapsedSeconds() + "s");
                // Both result branches and the timeout take this same lock and check the flag
                // pair, so whichever runs first decides and the others do nothing.
                synchronized (SplashAdStrategy.this) {
                    if (!configTimedOut.get()) {
                        configLoaded.set(true);
                        cancelTimeout();
                        Log.e("tag_valretix", "Load splash ad config failure.");
                        if(adListener != null) {
                            // Routed through adListener rather than callback, so the code becomes
                            // INTERNAL_ERROR and is reported only while the activity is live.
                            adListener.onAdsFailure(blockId, code, "Load splash ad config failure.");
                        }
                    }
                }
            }

            @Override
            public void onSuccess(Object... result) {
                reportEvent("02");
                Logger.error(LOG_TAG, "Load splash AD config completed, time--> " + elapsedSeconds() + "s");
                Logger.error(LOG_TAG, "Load splash AD config overtime load config:  " + configTimedOut);
                synchronized (SplashAdStrategy.this) {
                    if (!configTimedOut.get()) {
                        configLoaded.set(true);
                        cancelTimeout();
                        Log.d("tag_valretix", "Load splash ad config success.");
                        // The activity is only weakly held and may have been collected, finished or
                        // destroyed during the load. Routing the failure through adListener resets
                        // finishState and applies the live-activity check.
                        if(!hasLiveActivity()) {
                            Log.e("tag_valretix", "Load splash ad config failure.");
                            if(adListener != null) {
                                adListener.onAdsFailure(blockId, -1, "Activity is null or destroyed.");
                            }
                        } else {
                            // Cleared before showing so a finish state left over from an earlier
                            // ad is not reported by onResume for this one.
                            finishState = -1;
                            // The first result element is cast to the parsed config; the
                            // dispatcher then shows the ad inside adContainer and reports back
                            // through adListener.
                            dispatcher = new SplashAdDispatcher(
                                    (AggregationConfigParser.RealConfig) result[0]);
                            dispatcher.show(activityRef.get(), adContainer, activityViewRef.get(), blockId, adListener);
                        }
                    }
                }
            }
        });
    }

    private float elapsedSeconds() {
        // Nanoseconds since showSplash divided by 1e9; for example 1,500,000,000 ns gives 1.5 s.
        return (System.nanoTime() - startTime) / (float) 1000000000;
    }

    /**
     * 展示开屏广告
     *
     * @param activity activity
     * @param container 容器
     * @param activityView activity view
     * @param blockId 广告位ID
     * @param callback 回调
     */
    public void showSplash(Activity activity, ViewGroup container,
                           View activityView, String blockId, AdsListener callback) {

        Logger.verbose(LOG_TAG, "Version: 4.6.2.0, productName: ValretixSplashAd");

        Logger.verbose(LOG_TAG, "----------ValretixSplashAd INIT----------");
        // platform list
        Logger.debug(LOG_TAG, "Platform list : " + PlatformFactory.getInstance().getPlatformNames());

        // Taken before the checks so logged durations include them.
        startTime = System.nanoTime();
        if (!initReported) {
            reportEvent("15");
            initReported = true;
        }
        bindActivity(activity, activityView);
        bindContainer(container);
        this.blockId = blockId;
        this.callback = callback;
        // A fresh listener on every call; the dispatcher and config callbacks use this field.
        adListener = new DispatcherListener();
        // 判断闪屏是否有权限
        if (PermissionUtil.hasNetworkStatePermission(activity)) {
            // 判断是否有网络
            if (NetworkUtil.isNetworkAvailable(activity)) {
                // Activity 校验
                if(isActivityAlive(activity)) {
                    // Reached only when permission, network and activity checks all pass: the host
                    // container is emptied and given a transparent (color 0) layout filling it,
                    // and only after that is attached does the config load and its timeout start.
                    container.removeAllViews();
                    adContainer = new RelativeLayout(activity);
                    adContainer.setBackgroundColor(0);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(adContainer, params);
                    loadSplashConfig();
                } else {
                    // Each early failure here and below goes straight to callback with its own
                    // error code, so no load, timeout or dispatcher is created.
                    Log.e("tag_valretix", "The current activity is destroyed or finishing.");
                    if(this.callback != null) {
                        this.callback.onAdsFailure(this.blockId,
                                ValretixAdsError.ACTIVITY_ERROR,
                                "The current activity is destroyed or finishing.");
                    }
                }
            } else {
                Log.e("tag_valretix", "Network disconnect!");
                if(callback != null) {
                    callback.onAdsFailure(blockId, ValretixAdsError.INITIALIZE_FAILED, "Network disconnect!");
                }
            }
        } else {
            Log.e("tag_valretix", "No ACCESS_NETWORK_STATE permission!");
            if(callback != null) {
                callback.onAdsFailure(blockId, ValretixAdsError.INITIALIZE_FAILED, "No ACCESS_NETWORK_STATE permission!");
            }
        }
    }

    /**
     * 获取展示平台
     * @return 展示平台，未加载时为空字符串
     */
    public String getPlatformName() {
        // Empty until a config load succeeds and builds a dispatcher, and again after onDestroy
        // nulls it.
        if(dispatcher != null) {
            return dispatcher.getPlatformName();
        }
        return "";
    }

    /**
     * 生命周期onResume
     */
    public void onResume() {
        // Back from another activity after stopping, or the ad has already finished.
        if((stopped && !resumed) || finishState >= 0) {
            Logger.verbose(LOG_TAG, "Splash activity onResume twice or more. call onAdDismissed");
            if (hasLiveActivity()) {
                Logger.verbose(LOG_TAG, "Real onAdsDismissed");
                if (null != callback) {
                    // A stored state is mapped as usual; with none stored (the
                    // stopped-and-not-resumed path) the dismissal is reported as SKIPPED, e.g.
                    // finishState -1 gives SKIPPED and 2 gives ERROR.
                    callback.onAdsDismissed(SplashAdStrategy.this.blockId,
                            finishState < 0 ? ValretixAds.FinishState.SKIPPED : mapFinishState(finishState));
                }
            }
            // Told once: a later pause and resume tells it no more.
            finishState = -1;
            stopped = false;
        }

        resumed = true;
        // The platform is reached only through the current dispatcher, so before a successful
        // config load these lifecycle calls only update flags.
        if(dispatcher != null) {
            BaseSplashPlatform splashPlatform  = dispatcher.getPlatform();
            if(null != splashPlatform) {
                splashPlatform.onResume();
            }
        }
    }

    /**
     * 生命周期onPause
     */
    public void onPause() {
        // From here until onResume, onAdsDismissed holds the finish state instead of reporting it.
        resumed = false;
        if(dispatcher != null) {
            BaseSplashPlatform splashPlatform  = dispatcher.getPlatform();
            if(null != splashPlatform) {
                splashPlatform.onPause();
            }
        }
    }

    /**
     * 生命周期onStop
     */
    public void onStop() {
        // Paired with resumed in onResume: stopped and not resumed means the user came back from
        // elsewhere, which onResume reports as a dismissal.
        stopped = true;
    }

    /**
     * 生命周期onDestroy
     */
    public void onDestroy() {
        // Nulling callback before tearing down the platform means any event raised during teardown
        // is dropped.
        resumed = true;
        stopped = false;
        callback = null;
        if(adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }

        if(dispatcher != null) {
            BaseSplashPlatform splashPlatform  = dispatcher.getPlatform();
            if(null != splashPlatform) {
                splashPlatform.onDestroy();
            }
            dispatcher = null;
        }
        ConfigManager.getInstance().clearConfig(4);
        // Removes a pending timeout so it cannot fire for a destroyed strategy.
        cancelTimeout();
        // The next getInstance builds a new object; a caller still holding this one keeps a
        // torn-down instance.
        instance = null;
    }

    /**
     * 释放开屏广告
     */
    public void release() {
        // Same teardown as onDestroy, including dropping the singleton.
        onDestroy();
    }
}
