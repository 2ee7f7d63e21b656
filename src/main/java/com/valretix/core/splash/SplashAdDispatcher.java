/*
 * Chooses one third-party splash ad platform for one of our blocks, preloads it and passes its
 * events on to the caller. show() stores the activity, container, skip view and callback, then
 * runs the network, block-limit and app-info checks before dispatch() looks up the block's config.
 * A platform is picked first from the prior list, taken in sorted order, and otherwise from the
 * general list by a weighted random draw. preloadPlatform() resolves the platform's key and
 * secret, creates the platform through the factory, starts a main-thread timeout and preloads it
 * with a PlatformListener. Whichever of ready, failure or timeout comes first sets the shared
 * finished flag, and each presentation raises the disk-cached show counts that later selections
 * and limit checks read.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdType;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.cache.DiskCache;
import com.valretix.core.factory.PlatformFactory;
import com.valretix.listener.AdsCallback;
import com.valretix.platform.events.AdPlatform;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 开屏分发层
 */

class SplashAdDispatcher {
    // 分段优先键
    private static final String PRIOR_AD_PREFIX = "__sp_prior_ad_";

    // 某个子分段预加载的超时时间(指SDK内部超时时间设置)
    private static final long PRELOAD_TIMEOUT_MS = 2700;

    private static final String TAG = "ValretixAds_SplashAdDispatcher";

    // 预加载超时线程
    private PreloadTimeoutTask timeoutTask;

    // 是否已回调结果
    private AtomicBoolean finished = new AtomicBoolean();

    // 三方平台
    private BaseSplashPlatform platform;

    // 平台名称
    private String platformName;

    // SDK配置信息
    private AggregationConfigParser.RealConfig config;

    // Action监听
    private AdsCallback listener;

    // 我方blockId
    private String blockId;

    // 计时时间
    private long startTime;

    // 进行全局延时中所需的handler
    private Handler handler;

    // 容器
    private WeakReference<ViewGroup> container;
    
    // 开发者传递的跳过View
    private WeakReference<View> skipView;

    // Activity
    private WeakReference<Activity> activity;

    /**
     * The handler uses the main looper, so the timeout task runs on the main thread. startTime is
     * taken at construction, so the elapsed times logged later include config lookup and platform
     * choice, not just preload.
     */
    SplashAdDispatcher(AggregationConfigParser.RealConfig config) {
        handler = new Handler(Looper.getMainLooper());
        this.config = config;
        startTime = System.currentTimeMillis();
    }

    /**
     * Any pending task is removed first, so at most one timeout is queued. It fires after
     * PRELOAD_TIMEOUT_MS unless onAdsReady or onAdsFailure cancels it.
     */
    private void startPreloadTimer(String ourBlockId) {
        Logger.error(TAG, "Start preloading countdown ...");
        cancelPreloadTimer();
        timeoutTask = new PreloadTimeoutTask(ourBlockId);
        handler.postDelayed(timeoutTask, PRELOAD_TIMEOUT_MS);
    }

    /**
     * A null block config, which is what a missed random draw passes in, ends with failure 10003
     * "selected platform is null". No platform is created and no timer is started in that case.
     */
    private void preloadPlatform(String ourBlockId, AggregationConfigParser.BlockConfig config) {
        if (config != null && !TextUtils.isEmpty(config.thirdPartyName)) {
            Logger.debug(TAG, "The selected platform of the splash AD is " + config.thirdPartyName);

            String thirdPartyAppSecret = "";
            boolean found = false;
            // The first app info whose name matches wins. Its key and secret are written onto the
            // block config itself, so later readers of that config see them.
            for (AggregationConfigParser.ThirdPartyAppInfo thirdPartyAppInfo : this.config.thirdPartyAppInfo) {
                if (config.thirdPartyName.equals(thirdPartyAppInfo.thirdPartyName)) {
                    found = true;
                    config.appKey = thirdPartyAppInfo.thirdPartyAppkey;
                    config.appSecret = thirdPartyAppInfo.thirdPartyAppsecret;
                    thirdPartyAppSecret = thirdPartyAppInfo.thirdPartyAppsecret;

                    // 为 _YS 平台传递 HtmlUrl 和开屏展示时间
                    if (config.thirdPartyName.endsWith("_YS")) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("appSecret", thirdPartyAppSecret);
                            json.put("time", this.config.globalConfig.templateShowTime);
                            json.put("htmlUrl", this.config.globalConfig.templateUrl);
                            thirdPartyAppSecret = json.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onAdsFailure(ourBlockId, 10003, "JSON Parse exception.");
                            }
                        }
                    }
                    break;
                }
            }

            if (found) {
                BaseSplashPlatform splashPlatform = PlatformFactory.getInstance().create(config);
                // A null return from the factory means no implementation is registered for this
                // name. The caller gets 10003 and no timer runs.
                if (splashPlatform == null) {
                    Logger.warn(TAG, "Can not find splash AD platform " + config.thirdPartyName);
                    if (listener != null) {
                        listener.onAdsFailure(ourBlockId, 10003, "Can not find splash AD platform " + config.thirdPartyName);
                    }
                    return;
                }

                // platform and platformName are set before preload starts. onAdsReady shows
                // through this platform field, and onAdsPresent counts shows under this name.
                this.platform = splashPlatform;
                platformName = config.thirdPartyName;
                Logger.verbose(TAG, "Splash ad choose platform " + platformName + ", total time : " + (System.currentTimeMillis() - startTime) + "ms");
                // The timer starts before preload is called, so a platform that never calls back
                // still ends the request with 10005 after 2700 ms.
                startPreloadTimer(ourBlockId);// 预加载超时计时器
                
                // 检查平台
                AdChecker.getInstance().report(splashPlatform, "加载");

                // These are weak references, so any of them may already be cleared, and the
                // platform then receives null.
                splashPlatform.setSkipView(skipView.get());
                splashPlatform.setAdContainer(container.get());
                // The listener captures this block config and our block id. Its callbacks report
                // that id, not the one the platform passes back.
                splashPlatform.preload(activity.get(), config.appKey, thirdPartyAppSecret, config.thirdPartyBlockId, ourBlockId, new PlatformListener(config, ourBlockId, splashPlatform));
            } else {
                Logger.warn(TAG, "The third-party AD app info is null.");
                if (listener != null) {
                    listener.onAdsFailure(ourBlockId, 10003, "The third-party AD app info is null.");
                }
            }
        } else {
            Log.e("tag_valretix", "No platform to show.");
            Logger.warn(TAG, "The selected platform of the splash AD is null.");
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, 10003, "The selected platform of the splash AD is null.");
            }
        }
    }

    /*
     * 优先平台配置分段
     * 展示规则：
     * 优先平台按照优先级(Priority)排序后，选取第一个未超出展示次数限制的平台
     */
    private boolean tryPriorPlatforms(AggregationConfigParser.AppBlockConfig config) {
        // Returns true only when a prior platform was handed to preloadPlatform. With false,
        // dispatch falls back to the general list.
        Logger.debug(TAG, "Call find prior platform method.");
        List<AggregationConfigParser.BlockConfig> priorConfig = config.prioritConfig;
        if (priorConfig != null && !priorConfig.isEmpty()) {
            // The config's own list is sorted in place, so its stored order changes after the
            // first call.
            Collections.sort(priorConfig, new PriorityComparator());
            AggregationConfigParser.BlockConfig target = null;
            for (AggregationConfigParser.BlockConfig blockConfig : priorConfig) {
                if (blockConfig == null || TextUtils.isEmpty(blockConfig.thirdPartyName)) {
                    Logger.info(TAG, "There is a prior config error occurred, our block ID is " + config.blockId + ".");
                    continue;
                }

                // A showNumber of 0 means no limit. A negative one is logged but still accepted.
                // For example, with showNumber 2 and a prior-bucket count of 2, the platform is
                // skipped and the next one is tried.
                if (blockConfig.showNumber > 0) {
                    if (DiskCache.getInstance().getPlatformShowCount("splash", blockConfig.thirdPartyName, true) >= blockConfig.showNumber) {
                        Logger.info(TAG, "The impressions of platform " + blockConfig.thirdPartyName + " is out of limits.");
                        continue;
                    }
                } else if (blockConfig.showNumber < 0) {
                    Logger.info(TAG, "Config error, the platform show number limit is null.");
                }
                target = blockConfig;
                break;
            }
            if (target == null) {
                return false;
            }
            preloadPlatform(config.blockId, target);
            return true;
        } else {
            return false;
        }
    }

    /*
     * 通用平台配置分段
     * 展示规则：
     * 每一条段配置中，通用平台均按照权重(rate)加以筛选而展示
     */
    private void tryGeneralPlatforms(AggregationConfigParser.AppBlockConfig config) {
        // Every path either reports a failure or calls preloadPlatform. The failures use the
        // blockId field, which equals config.blockId because findThirdBlockConfig matched on it.
        Logger.debug(TAG, "Call find general platform method.");
        List<AggregationConfigParser.BlockConfig> generalConfigs = config.generalConfigs;
        if (generalConfigs != null && !generalConfigs.isEmpty()) {
            AggregationConfigParser.BlockConfig target = null;
            List<AggregationConfigParser.BlockConfig> availableConfigs = new ArrayList<>();
            for (AggregationConfigParser.BlockConfig blockConfig : generalConfigs) {
                if (blockConfig == null || TextUtils.isEmpty(blockConfig.thirdPartyName)) {
                    Logger.info(TAG, "There is a general config error occurred, our block ID is " + config.blockId + ".");
                    continue;
                }

                if (blockConfig.showNumber > 0) {
                    // The count is read from the general bucket (false), separate from the prior
                    // bucket used above. onAdsPresent writes into the bucket named by the config's
                    // isPriorConfig.
                    if (DiskCache.getInstance().getPlatformShowCount("splash",
                            blockConfig.thirdPartyName, false) >= blockConfig.showNumber) {
                        Logger.info(TAG, "The impressions of platform " + blockConfig.thirdPartyName + " is out of limits.");
                        continue;
                    }
                } else if (blockConfig.showNumber < 0) {
                    Logger.info(TAG, "Config error, showNumber is null.");
                }
                availableConfigs.add(blockConfig);
            }

            if (availableConfigs.isEmpty()) {
                Logger.warn(TAG, "The third-party platform list is empty(prior list and general list).");
                if (listener != null) {
                    listener.onAdsFailure(blockId, 10003,
                            "The third-party platform list is empty(prior list and general list).");
                }
            } else {
                // A single candidate is taken without a draw, whatever its rate.
                if (availableConfigs.size() == 1) {
                    target = availableConfigs.get(0);
                } else {
                    int optionsCount = availableConfigs.size();
                    int totalRate = 0;
                    int[] presetRates = new int[optionsCount];
                    double sum = 0;
                    for (int i = 0; i < optionsCount; ++i) {
                        AggregationConfigParser.BlockConfig splashConfig = availableConfigs.get(i);
                        sum += splashConfig.rate;
                        // Bounds are running sums in hundredths, truncated to int. For rates 0.25
                        // and 0.75 the bounds are 25 and 100, and totalRate is 100. A draw of 40
                        // fails 40 < 25 and passes 40 < 100, so the second config is chosen.
                        totalRate = presetRates[i] = (int) (sum * 100);
                    }
                    // 获取0到totalRate区间的随机数
                    int randomRate = totalRate > 0 ? new Random().nextInt(totalRate) : 0;
                    // The first bound above the draw wins. The draw is always below a positive last
                    // bound, so a match is found; rates that scale to a total of 0 match none.
                    for (int i = 0; i < presetRates.length; ++i) {
                        if (randomRate < presetRates[i]) {
                            target = availableConfigs.get(i);
                            break;
                        }
                    }
                }
                // When target stays null, preloadPlatform still receives it and reports the
                // "selected platform is null" failure.
                if (target == null) {
                    Log.e("tag_valretix", "Random selection missed.");
                }
                preloadPlatform(config.blockId, target);
            }
        } else {
            Logger.warn(TAG, "The third-party ads config is empty, our block id is " + blockId + ".");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10003,
                        "The third-party ads config is empty.");
            }
        }
    }

    /**
     * Runs before dispatch, so preloadPlatform's search always has a non-empty list. An individual
     * platform can still find no matching entry.
     */
    private boolean checkAppInfo() {
        List<AggregationConfigParser.ThirdPartyAppInfo> appInfo = config.thirdPartyAppInfo;
        if (appInfo == null || appInfo.isEmpty()) {
            Logger.info(TAG, "The third-party AD's app info is empty.");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10003,
                        "The third-party AD's app info is empty.");
            }
            return false;
        }
        return true;
    }

    /**
     * Any exception thrown here, including one from a null globalConfig, becomes failure 10006
     * "Internal error".
     */
    private boolean checkNetwork() {
        try {
            AggregationConfigParser.GlobalConfig globalConfig = config.globalConfig;
            if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
                Logger.info(TAG, "Network disconnect!");
                if (listener != null) {
                    listener.onAdsFailure(blockId, 10006, "Network disconnect!");
                }
                return false;
            } else if (globalConfig.supportNetworkType == 0 && NetworkUtil.getNetworkType(AdType.context) != NetworkUtil.NetworkType.NETWORK_WIFI) {
                Logger.info(TAG, "Network type mismatch.");
                if (listener != null) {
                    listener.onAdsFailure(blockId, 10007,
                            "Network type mismatch.");
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.info(TAG, "Failed to check network type, error message is " + e);
            if (listener != null) {
                listener.onAdsFailure(blockId, 10006, "Internal error");
            }
            return false;
        }
    }

    /**
     * Looks up our block by ourBlockId, taking the first match, then compares its cached show
     * count with its limit.
     */
    private boolean checkBlockLimit() {
        List<AggregationConfigParser.AppBlockInfo> appBlockIdList = config.appBlockIdList;
        if (appBlockIdList == null || appBlockIdList.isEmpty()) {
            Logger.info(TAG, "The aggregation block config is empty.");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10003, "The aggregation block config is empty.");
            }
            return false;
        }

        AggregationConfigParser.AppBlockInfo targetBlock = null;
        for (AggregationConfigParser.AppBlockInfo blockInfo : appBlockIdList) {
            // blockId is non-empty here because show() returns early on an empty one.
            if (blockId.equals(blockInfo.ourBlockId)) {
                targetBlock = blockInfo;
                break;
            }
        }

        if (targetBlock == null) {
            Logger.info(TAG, "The aggregation blockId does not match.");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10002, "The aggregation blockId does not match.");
            }
            return false;
        }

        // An empty or unparsable showLimit leaves -1, and 0 behaves the same way. Neither reaches
        // the count check, so the block is unlimited.
        int showLimit = -1;
        try {
            if (!TextUtils.isEmpty(targetBlock.showLimit)) {
                showLimit = Integer.valueOf(targetBlock.showLimit);
            }
        } catch (Exception e) {
            Logger.info(TAG, "The block show limit parse error, error message is " + e);
        }

        if (showLimit > 0) {
            // For example, with showLimit "3" and a cached count of 3, the request stops with
            // 10008. A count of 2 passes.
            if (DiskCache.getInstance().getBlockShowCount(blockId) >= showLimit) {
                Logger.info(TAG, "The block's impressions is out of limits.");
                Log.e("tag_valretix", "The block's impressions is out of limits.");
                // This limit is the only failure in this file that also sends a report event, type
                // "1704".
                AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setBlockId(blockId).setEventType("1704");
                AdEventReporter2.getInstance().reportSplash(event);
                if (listener != null) {
                    listener.onAdsFailure(blockId, 10008, "The block's impressions is out of limits.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the block's third-party config, or null after the listener has already been told
     * about the failure.
     */
    private AggregationConfigParser.AppBlockConfig findThirdBlockConfig() {
        AggregationConfigParser.AppBlockConfig appBlockConfig = null;
        List<AggregationConfigParser.AppBlockConfig> thirdBlockList = config.thirdBlockList;
        if (thirdBlockList == null || thirdBlockList.isEmpty()) {
            Logger.info(TAG, "The third-party block config is empty.");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10003, "The the third-party block config is empty.");
            }
            return null;
        }

        // There is no break, so when several entries share the block id, the last one wins.
        for (AggregationConfigParser.AppBlockConfig blockConfig : thirdBlockList) {
            if (blockConfig != null && blockConfig.blockId != null && blockConfig.blockId.equals(blockId)) {
                appBlockConfig = blockConfig;
            }
        }

        if (appBlockConfig == null) {
            Logger.info(TAG, "The aggregation blockId does not match.");
            if (listener != null) {
                listener.onAdsFailure(blockId, 10003, "The aggregation blockId does not match.");
            }
            return null;
        }
        return appBlockConfig;
    }

    /**
     * Clearing the field as well lets a later startPreloadTimer or cancel call skip a task that is
     * no longer pending.
     */
    private void cancelPreloadTimer() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;

        }
    }

    /**
     * Either a prior platform is preloaded, or the general list is tried. Each path reports its
     * own failures.
     */
    private void dispatch() {
        AggregationConfigParser.AppBlockConfig appBlockConfig = findThirdBlockConfig();
        if (appBlockConfig == null) {
            return;
        }
        if (!tryPriorPlatforms(appBlockConfig)) {
            tryGeneralPlatforms(appBlockConfig);
        }
    }

    /**
     * Null from the start of show() until a platform has been created by preloadPlatform.
     */
    public BaseSplashPlatform getPlatform() {
        return platform;
    }

    /**
     * Each check notifies the listener itself before returning false, so a failed check yields
     * exactly one failure callback and no dispatch. The weak references keep the activity and
     * views from being held here after they are gone.
     */
    public void show(Activity act, ViewGroup adContainer, View skipView, String blockId, AdsCallback listener) {
        Logger.debug(TAG, "Choose AD platform and show.");
        activity = new WeakReference<>(act);
        this.container = new WeakReference<>(adContainer);
        this.skipView = new WeakReference<>(skipView);
        this.blockId = blockId;
        this.listener = listener;
        // Clearing these means a failed show reports null and "" rather than the previous
        // request's platform.
        platform = null;
        platformName = "";

        // An empty id is reported as "" with 10002, before any network or config work happens.
        if (TextUtils.isEmpty(blockId)) {
            Logger.warn(TAG, "The blockId is empty.");
            if (listener != null) {
                listener.onAdsFailure("", 10002, "The blockId is empty.");
            }
            return;
        }
        // 检查网络
        if (!checkNetwork()) {
            Log.e("tag_valretix", "Network error.");
            return;
        }
        // 检查次数限制
        if (!checkBlockLimit()) {
            return;
        }
        // 检查AppInfo
        if (!checkAppInfo()) {
            return;
        }

        dispatch();
    }

    /**
     * "" until a platform is created, then the config name used as the key for platform show
     * counts.
     */
    public String getPlatformName() {
        return platformName;
    }

    /**
     * Forwards platform callbacks to the dispatcher's current listener field. It always uses its
     * own captured block id, and the reportedBlockId arguments are ignored.
     */
    class PlatformListener implements AdsCallback {
        private String blockId;
        private AggregationConfigParser.BlockConfig blockConfig;
        private AdPlatform platform;

        public PlatformListener(AggregationConfigParser.BlockConfig config, String blockId, AdPlatform platform) {
            blockConfig = config;
            this.blockId = blockId;
            this.platform = platform;
        }

        /**
         * Only the first of ready, failure and timeout gets past the finished check. After a
         * timeout, finished is already set, so a late ready neither forwards nor shows.
         */
        @Override
        public void onAdsReady(String reportedBlockId) {
            AdChecker.getInstance().report(platform, "就绪");

            // 预加载成功
            Logger.debug(TAG, "The third-party platform preload successfully." + finished);
            // The timer is cancelled before taking the lock, so the timeout cannot start after
            // ready has arrived.
            cancelPreloadTimer();
            synchronized (SplashAdDispatcher.this) {
                // After ready is forwarded, the ad is shown only when the platform is ready. Otherwise
                // the listener also gets 10001.
                if (!finished.get()) {
                    finished.set(true);
                    if (listener != null) {
                        listener.onAdsReady(blockId);
                    }
                    // 状态码 2 表示平台可展示
                    if (SplashAdDispatcher.this.platform.getStatusCode(blockId) == BaseSplashPlatform.STATUS_READY) {
                        Logger.debug(TAG, "Time choose platform : " + (System.currentTimeMillis() - startTime) + "ms");
                        // The ad is placed in the container captured by show(), using the
                        // platform-side block id from this config.
                        SplashAdDispatcher.this.platform.show(container.get(), blockConfig.thirdPartyBlockId, blockId);
                    } else {
                        if (listener != null) {
                            listener.onAdsFailure(blockId, 10001, "not ready");
                        }
                    }
                }
            }
        }

        /**
         * Forwarded without any finished check, so it still arrives after a timeout unless the
         * listener has been cleared.
         */
        @Override
        public void onTick(long ms) {
            if (listener != null) {
                listener.onTick(ms);
            }
        }

        /**
         * The read and increment of both counters happen under the dispatcher lock, so concurrent
         * presentations cannot lose an increment within this instance.
         */
        @Override
        public void onAdsPresent(String reportedBlockId) {
            synchronized (SplashAdDispatcher.this) {
                // 更新缓存数
                int blockShowNum = DiskCache.getInstance().getBlockShowCount(blockId);
                DiskCache.getInstance().setBlockShowCount(blockId, blockShowNum + 1);
                // The bucket flag comes from the block config, matching the true/false lookups in
                // the two selection methods.
                int platformShowNum = DiskCache.getInstance().getPlatformShowCount("splash", platformName, blockConfig.isPriorConfig);
                DiskCache.getInstance().setPlatformShowCount("splash", platformName, blockConfig.isPriorConfig, platformShowNum + 1);
            }
            if (listener != null) {
                listener.onAdsPresent(blockId);
            }
        }

        /**
         * Cancels the timer and sets finished, then forwards the failure whatever the flag was. A
         * failure after ready, such as during show, still reaches the caller.
         */
        @Override
        public void onAdsFailure(String reportedBlockId, int errorCode, String errorMsg) {
            AdChecker.getInstance().report(platform, "失败", errorMsg);

            // 平台回调失败
            cancelPreloadTimer();
            synchronized (SplashAdDispatcher.this) {
                // The failure is forwarded even when finished was already set, as for a show that
                // fails after ready. After a timeout the listener is gone, so no second failure.
                if (!finished.get()) {
                    finished.set(true);
                }
                if (listener != null) {
                    listener.onAdsFailure(blockId, errorCode, errorMsg);
                }
            }
        }

        /**
         * Click, skip and dismiss are passed through unchanged, except that the block id is
         * replaced by the captured one.
         */
        @Override
        public void onAdsClick(String reportedBlockId) {
            if (listener != null) {
                listener.onAdsClick(blockId);
            }
        }

        @Override
        public void onAdSkip(long ms) {
            if (listener != null) {
                listener.onAdSkip(ms);
            }
        }

        @Override
        public void onAdsDismissed(String reportedBlockId, int dismissCode) {
            if (listener != null) {
                listener.onAdsDismissed(blockId, dismissCode);
            }
        }
    }

    /*
     * 预加载超时任务
     */
    class PreloadTimeoutTask implements Runnable {
        /**
         * The task has its own startTime, so the logged duration covers only this preload, not the
         * whole request.
         */
        private String blockId;
        private long startTime;

        public PreloadTimeoutTask(String blockId) {
            this.blockId = blockId;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * It runs on the main looper under the dispatcher lock. If ready or failure has already
         * set finished, it does nothing. Otherwise it sends 10005 and clears the listener.
         */
        @Override
        public void run() {
            synchronized (SplashAdDispatcher.this) {
                Logger.error(TAG, "Third-party ads preload duration time is " + (System.currentTimeMillis() - startTime));
                if (!finished.get()) {
                    finished.set(true);

                    // 预加载超时
                    if (listener != null) {
                        listener.onAdsFailure(blockId, 10005,
                                "The third-party AD platform preload time out.");
                    }
                    // The request has ended: later callbacks of the platform reach no one.
                    listener = null;
                }
            }
        }
    }

}
