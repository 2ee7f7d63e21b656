/*
 * Serves interstitial ads through one shared instance. It loads the aggregated ad config, builds
 * wrapper objects for each platform slot listed under each ad block, preloads one slot per
 * platform key, answers readiness checks, and shows an ad chosen by priority or weight. init
 * stores the activity and listener and calls refreshConfig, which either starts a config request
 * (state LOADING, answered through onSuccess or onFailure) or preloads blocks when a valid config
 * is already in memory. parseConfig fills blockPlatformIds, priorityPlatforms and
 * genericPlatforms, which preloadBlocks, isReady, showAd and onEvent all read afterwards. Each
 * PlatformWrapper turns third-party callbacks into numbered PlatformEvents sent back to onEvent,
 * which forwards them to the block listener or the latest show listener and refreshes after a
 * close or a failed show. Per-block AtomicBoolean callback locks let block-ready fire once between
 * shows.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.listener.PlatformAdListener;
import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.common.utils.StringUtils;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.factory.InterstitialCacheKey;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.listener.BlockListener;
import com.valretix.listener.InterstitialListener;
import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.interstitial.BaseInsertPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton that receives config load results as a ConfigCallback and platform
 * callbacks as an EventSink.
 */
public final class InterstitialAdStrategy implements ConfigCallback, EventSink {

    private static final String TAG = "ValretixAds_InsertAdStrategy";

    /**
     * These values equal PlatformWrapper's own state constants, which onEvent relies on when it
     * compares a wrapper's state with this class's STATE_FAILED.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 11;
    private static final int STATE_READY = 12;
    private static final int STATE_FAILED = 13;

    /**
     * Minimum gap between accepted showAd calls; a call that comes 2000 ms or less after the last
     * accepted one returns without any callback.
     */
    private static final long SHOW_INTERVAL_MS = 2000;

    /**
     * Set on the first init only, so the init event is reported once per process;
     * onMessageReceived also ignores messages until it is true.
     */
    private boolean initialized;

    /**
     * Volatile so isReady and showAd can read it without locking; writes go through the
     * synchronized setState or from inside synchronized refreshConfig.
     */
    private volatile int state = STATE_IDLE;

    /**
     * Updated before the network and config checks in showAd, so a call that then fails still
     * starts a new 2 s window.
     */
    private long lastShowTime = 0;

    private BlockListener listener;
    /**
     * Cached null check for listener, tested before every block-level callback.
     */
    private boolean hasListener;
    /**
     * Processor fetched in onSuccess; null until the first successful config load, and every
     * config-completeness check guards against that.
     */
    private InterstitialConfigManager adConfig;

    private Handler mainHandler;
    /**
     * Per-block gate: true lets block ready and block error reach the listener. parseConfig
     * creates it as true, onBlockReady sets it false after the first ready, and lockBlock sets it
     * true again on each show.
     */
    private HashMap<String, AtomicBoolean> callbackLocks;
    /**
     * Last isReady result per block that passed the probability gate; showAd skips its own
     * readiness check when the entry is true, and stores false when no platform could be picked.
     */
    private HashMap<String, Boolean> readyCache;
    private PriorityComparator priorityComparator;
    /**
     * Wrapper picked by the latest showAd, set in lockBlock and cleared after a close or a failed
     * show.
     */
    private PlatformWrapper currentPlatform;
    /**
     * Weak so the strategy does not keep a finished activity alive; replaced on every init and
     * showAd.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Listener from the most recent showAd; all show, click, close and show-failure events go to
     * this one, whatever block they come from.
     */
    private InterstitialListener showListener;
    // The keys for get platform ad info.
    private String platformList;
    // The block's ad platform info.
    private HashMap<String, HashSet<String>> blockPlatformIds;
    /**
     * Keyed by the platform key built from name and slot id, so one wrapper is shared by every
     * block that lists the same key; LinkedHashMap keeps config order.
     */
    private HashMap<String, PlatformWrapper> priorityPlatforms;
    private HashMap<String, PlatformWrapper> genericPlatforms;

    private HashMap<String, InterstitialListener> showListeners;

    /**
     * The platform name list read here is sent with every config request and logged on init.
     */
    private InterstitialAdStrategy() {
        readyCache = new HashMap<>();
        priorityComparator = new PriorityComparator();
        callbackLocks = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        platformList = InterstitialCacheKey.getInstance().getPlatformNames();
        blockPlatformIds = new LinkedHashMap<>();
        priorityPlatforms = new LinkedHashMap<>();
        genericPlatforms = new LinkedHashMap<>();
        showListeners = new HashMap<>();
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so the instance, once and only on
     * the first getInstance call.
     */
    private static class InstanceHolder {

        private static final InterstitialAdStrategy INSTANCE = new InterstitialAdStrategy();
    }

    public static InterstitialAdStrategy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * May be called more than once; each call replaces the activity and listener and triggers a
     * config refresh or a preload.
     */
    public void init(Activity activity, BlockListener listener) {
        Logger.info(TAG, "Version:4.6.2.0, productName:ValretixInterstitialAd");
        Logger.info(TAG, "---------------ValretixInterstitialAd init---------------");
        Logger.debug(TAG, "Insert ads platform list : " + platformList);

        // Activity and listener are set before refreshConfig because preloading and its error
        // callbacks use both.
        setActivity(activity);
        setListener(listener);

        if (!initialized) {
            reportEvent("15");
            initialized = true;
        }

        refreshConfig();
    }

    /**
     * Clears the previous reference before wrapping the new activity.
     */
    private void setActivity(Activity activity) {
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = new WeakReference<>(activity);
    }

    private void setListener(BlockListener listener) {
        hasListener = listener != null;
        this.listener = listener;
    }

    /**
     * Builds an event carrying the given type code and hands it to the interstitial reporter.
     */
    private void reportEvent(String action) {
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setEventType(action);
        AdEventReporter2.getInstance().reportInterstitial(event);
    }

    /**
     * 判断是否需要加载配置
     */
    private boolean needsConfigLoad() {
        // True when config must be fetched: never loaded (IDLE), last load failed, or any of the
        // four config maps or the global config is missing or empty. A READY state with a complete
        // config gives false.
        return state == STATE_IDLE || state == STATE_FAILED
                || adConfig == null || adConfig.getAppBlockInfoMap() == null
                || adConfig.getAppBlockInfoMap().isEmpty() || adConfig.getBlockInfoMap() == null
                || adConfig.getBlockInfoMap().isEmpty() || adConfig.getThirdInfoMap() == null
                || adConfig.getThirdInfoMap().isEmpty() || adConfig.getGlobalConfig() == null;
    }

    /**
     * Synchronized with setState on the same monitor, so the LOADING check and the switch to
     * LOADING in requestConfig cannot interleave. Callers are init, isReady, onEvent after close
     * or show failure, and a connectivity change.
     */
    private synchronized void refreshConfig() {
        // LOADING means a config request is in flight. Further refreshes are dropped until
        // onSuccess or onFailure sets READY or FAILED.
        if (state == STATE_LOADING) {
            Logger.debug(TAG, "Insert ads config are loading, do nothing.");
        } else if (needsConfigLoad()) {
            requestConfig();
        } else {
            // 聚合配置已在内存中且有效，直接下载广告资源
            Logger.info(TAG, "聚合配置已装载，且有效，下载广告资源...");
            // preloadBlocks itself returns at once unless state is READY.
            preloadBlocks();
        }
    }

    /**
     * For each block and each platform key in that block, looks up the priority and generic
     * wrapper for the key, drops those over their impression limit and preloads one survivor,
     * preferring a priority one. Example: key K has priority P over its limit and generic G under
     * it, so G is preloaded; if both are over, each gets OUT_OF_SHOW_LIMIT, which becomes event
     * 12.
     */
    private void preloadBlocks() {
        if (state != STATE_READY) {
            return;
        }
        // A failed check can send a block error with an empty block id before any block is
        // touched.
        if (!checkNetworkForPreload()) {
            Logger.warn(TAG, "Insert AD download failed. [The isNetworkSupported return false]");
            return;
        }

        // Both lists are reused for every platform key and cleared at the start of each one.
        List<PlatformWrapper> ignoredPlatformWrapperList = new ArrayList<>(1);
        List<PlatformWrapper> validPlatformWrapperList = new ArrayList<>(1);
        for (String blockId : blockPlatformIds.keySet()) {
            Logger.debug(TAG, "Start preload the ad block " + blockId);
            HashSet<String> platformSet = blockPlatformIds.get(blockId);
            for (String platformKeyFromBlock : platformSet) {
                // Returns at most two wrappers, priority first, never null.
                List<PlatformWrapper> wrapperList = getPlatformsById(platformKeyFromBlock);
                if (wrapperList == null || wrapperList.isEmpty()) {
                    Logger.warn(TAG, "[PRELOAD] Can not find the third-party platform which id is " + platformKeyFromBlock);
                    Logger.warn(TAG, "[PRELOAD] May be ad platform info error, may be import error.");
                    continue;
                }

                ignoredPlatformWrapperList.clear();
                validPlatformWrapperList.clear();
                // Starts from all wrappers for the key and removes those whose impression counter
                // has reached the limit.
                validPlatformWrapperList.addAll(wrapperList);
                // 排除已超过最大填充数的平台
                for (PlatformWrapper platformWrapper : wrapperList) {
                    if (platformWrapper != null) {
                        if (isImpressionLimitReached(platformWrapper)) {
                            ignoredPlatformWrapperList.add(platformWrapper);
                            validPlatformWrapperList.remove(platformWrapper);
                        }
                    } else {
                        // 基本不存在这种情况，打印错误日志
                        Logger.warn(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                    }
                }
                if (validPlatformWrapperList.size() > 0) {
                    // 首先下载优先填充平台，如没有优先平台，则下载第一个普通平台
                    boolean isPriorPlatformLoaded = false;
                    for (PlatformWrapper priorPlatform : validPlatformWrapperList) {
                        if (priorPlatform.isPriority) {
                            Logger.debug(TAG, "Do preload priority platform " + platformKeyFromBlock);
                            isPriorPlatformLoaded = true;
                            preloadPlatform(blockId, priorPlatform);
                            break;
                        }
                    }
                    if (!isPriorPlatformLoaded) {
                        for (PlatformWrapper genericPlatform : validPlatformWrapperList) {
                            if (!genericPlatform.isPriority) {
                                Logger.debug(TAG, "Do preload generic platform " + platformKeyFromBlock);
                                preloadPlatform(blockId, genericPlatform);
                                break;
                            }
                        }
                    }
                } else {
                    Logger.debug(TAG, "The platform " + platformKeyFromBlock + " is out of display limit.");
                    for (PlatformWrapper platformWrapper : ignoredPlatformWrapperList) {
                        // A non-show failure marks the wrapper FAILED and emits event 12, so
                        // onEvent may report a block error if nothing else in the block is
                        // pending.
                        platformWrapper.onAdFailed(blockId, ValretixAdsError.OUT_OF_SHOW_LIMIT,
                                "Impression is out of limits.");
                        Logger.debug(TAG, "[PRELOAD] Platform " + platformWrapper.platformName
                                + "'s(isPrior?" + platformWrapper.isPriority
                                + ") impressions are out of limits.");
                    }
                }

            }
        }
    }

    /**
     * Returns true only when the global config exists, a network is available, and either the
     * network limit is nonzero or the connection is Wi-Fi. A null global config returns false
     * without a callback; the other failures report 3002 or 3003 with an empty block id.
     */
    private boolean checkNetworkForPreload() {
        GlobalConfig global = adConfig.getGlobalConfig();
        if (global == null) {
            return false;
        }
        if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
            Logger.warn(TAG, "[PRELOAD_ERROR] No network connection.");
            if (hasListener) {
                listener.onBlockError("", 3002, "Network disconnect");
            }
            return false;
        }
        // 0 表示只在WiFi下预加载
        if (global.getNetworkLimit() != 0
                || NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(AdType.context)) {
            return true;
        }
        Logger.warn(TAG, "[PRELOAD_ERROR] Network type mismatch.");
        if (hasListener) {
            listener.onBlockError("", 3003, "Network type mismatch.");
        }
        return false;
    }

    /**
     * Gets a platform instance for the wrapper's name, ids, slot and display interval, attaches
     * it, and starts a preload unless the platform already reports loading or ready for this
     * block. A missing platform or a destroyed activity is reported through the wrapper's
     * onAdFailed, so it reaches onEvent as event 12.
     */
    private void preloadPlatform(String blockId, PlatformWrapper platformWrapper) {
        String appSecret = platformWrapper.appSecret;
        BaseInsertPlatform platform = InterstitialCacheKey.getInstance()
                .createPlatform(platformWrapper.platformName, platformWrapper.appId,
                        appSecret, platformWrapper.unitId, platformWrapper.displayInterval);
        if (platform == null) {
            Logger.warn(TAG, "[PRELOAD] Can not find the third-party platform "
                    + platformWrapper.platformName);
            platformWrapper.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR,
                    "No platform be found.");
            return;
        }
        // Attached before the status check so the wrapper's isReady and show can use it even when
        // the preload is skipped.
        platformWrapper.setPlatform(platform);

        int statusCode = platform.getStatusCode(blockId);

        // Loading or ready skips the preload; ready is also what the wrapper's isReady checks.
        if (statusCode == BaseInsertPlatform.STATUS_LOADING
                || statusCode == BaseInsertPlatform.STATUS_READY) {
            Logger.warn(TAG, "[PRELOAD] The ad platform "
                    + platformWrapper.platformKey + " is in preload or ready.");
        } else {
            if (activityRef != null && activityRef.get() != null) {
                // Platform names ending in _YS get a JSON config built from the global config;
                // every other platform receives the app secret as it is.
                String config = platformWrapper.platformName.endsWith("_YS")
                        ? buildAppSecretJson(appSecret) : appSecret;
                platformWrapper.preload(activityRef.get(), blockId, config);
            } else {
                // The activity has been destroyed, so the preloading fails with
                // the activity error callback.
                Logger.warn(TAG, "[PRELOAD] Activity is destroyed, the platform "
                        + platformWrapper.platformName + " preloading interrupt.");
                platformWrapper.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR,
                        "Activity is destroyed.");
            }
        }
    }

    /**
     * 为 _YS 平台根据全局配置生成包含 appSecret 的配置 JSON
     */
    private String buildAppSecretJson(String appSecret) {
        // Builds a JSON object with appSecret, time and htmlUrl from the global config; returns an
        // empty string when the global config is null or the JSON put fails.
        GlobalConfig global = adConfig.getGlobalConfig();
        if (global != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("appSecret", appSecret);
                json.put("time", global.getTime());
                json.put("htmlUrl", global.getHtmlUrl());
                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error(TAG, "[PRELOAD] The third-party insert ads platform is xxx_YS, but global config is null.");
        }

        return "";
    }

    private void requestConfig() {
        // LOADING is set before the request so concurrent refreshConfig calls skip. Processor type
        // 2 must match the one read back in onSuccess.
        setState(STATE_LOADING);
        reportEvent("01");
        AdConfigManager.getInstance().loadConfig(2, platformList, this);
    }

    /**
     * 设置状态，需要同步
     */
    private synchronized void setState(int state) {
        // Synchronized on the same monitor as refreshConfig so a state write cannot land in the
        // middle of its check.
        this.state = state;
    }

    /**
     * Fetches the parsed config processor for type 2; a null processor sets FAILED and reports
     * 5001. Otherwise parseConfig sets READY or FAILED itself, and blocks are preloaded only when
     * it succeeds.
     */
    @Override
    public void onSuccess(Object... obj) {
        adConfig = (InterstitialConfigManager) AdConfigManager.getInstance()
                .getProcessor(2, null);
        if (adConfig != null) {
            Log.d("tag_valretix", "Load insert ad config successfully.");
            reportEvent("02");
            if (parseConfig()) {
                preloadBlocks();
            }
        } else {
            Log.e("tag_valretix", "Load insert ad config failure.");
            setState(STATE_FAILED);
            if (hasListener) {
                listener.onBlockError("", 5001, "Invalid config.");
            }
        }
    }

    /**
     * FAILED makes needsConfigLoad true, so the next refreshConfig sends a new request.
     */
    @Override
    public void onFailure(int code, String msg) {
        Log.e("tag_valretix", "Load insert ad config failure. code=" + code);
        setState(STATE_FAILED);
        if (hasListener) {
            listener.onBlockError("", 5001, "Invalid config.");
        }
    }

    /**
     * Rebuilds the block-to-key sets and both wrapper maps from adConfig. Returns true and sets
     * READY only when the third-party map and block map are non-empty, at least one block was
     * recorded, and at least one wrapper was built; each failure path sets FAILED and reports
     * 5001.
     */
    private boolean parseConfig() {
        Map<String, BlockConfig> thirdPlatformList = adConfig.getThirdInfoMap();
        if (thirdPlatformList == null || thirdPlatformList.isEmpty()) {
            Logger.info(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");
            setState(STATE_FAILED);
            if (hasListener) {
                listener.onBlockError("", 5001, "Invalid config.");
            }
            return false;
        }

        Map<String, ThirdBlockConfig> blockInfoMap = adConfig.getBlockInfoMap();
        if (blockInfoMap == null || blockInfoMap.isEmpty()) {
            Logger.error(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");
            setState(STATE_FAILED);
            if (hasListener) {
                listener.onBlockError("", 5001, "Invalid config.");
            }
            return false;
        }

        // Please ensure this will be run here. If you do not clear the map, maybe will lead
        // the unnecessary data in it.
        blockPlatformIds.clear();
        priorityPlatforms.clear();
        genericPlatforms.clear();
        // Walks blocks in the block map's iteration order, which is the order blockPlatformIds
        // will keep.
        Iterator<String> blockIter = blockInfoMap.keySet().iterator();
        while (blockIter.hasNext()) {
            String blockId = blockIter.next();
            ThirdBlockConfig blockConfig = blockInfoMap.get(blockId);
            if (blockConfig != null) {
                // This local shadows the field; since the field map was just cleared and map keys
                // are unique, the lookup returns null and a new set is made for each block.
                HashSet<String> blockPlatformIds = this.blockPlatformIds.get(blockId);
                if (blockPlatformIds == null) {
                    blockPlatformIds = new HashSet<>();
                }
                // The block is recorded even if no platform key is added, which leads to the 2004
                // error below.
                this.blockPlatformIds.put(blockId, blockPlatformIds);

                List<ThirdBlockConfig.PriorityConfig> priorityPlatforms = blockConfig
                        .getPriorityConfigs();
                if (priorityPlatforms != null && !priorityPlatforms.isEmpty()) {
                    // Keys are added to the block's set even when no wrapper can be built for
                    // them; preloadBlocks then logs and skips such keys.
                    buildPriorityPlatforms(blockId, thirdPlatformList,
                            priorityPlatforms, blockPlatformIds);
                }

                List<ThirdBlockConfig.ItemConfig> genericPlatforms = blockConfig.getItemConfigs();
                if (genericPlatforms != null && !genericPlatforms.isEmpty()) {
                    buildGenericPlatforms(blockId, thirdPlatformList,
                            genericPlatforms, blockPlatformIds);
                }
            } else {
                Logger.warn(TAG, "No configs to use for block " + blockId);
            }
        }

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("The all insert ads block size is : ")
                .append(blockPlatformIds.size()).append('\n');
        if (blockPlatformIds.isEmpty()) {
            setState(STATE_FAILED);
            if (hasListener) {
                listener.onBlockError("", 5001, "Invalid config.");
            }
            return false;
        }
        // Here can not check the priority and generic are both null, because no priority or
        // generic platforms both null maybe occur in different blocks, but other blocks
        // platforms are available.
        for (String blockId: blockPlatformIds.keySet()) {
            HashSet<String> platformSet = blockPlatformIds.get(blockId);
            msgBuilder.append("The block(").append(blockId)
                    .append(") platform config size is : ")
                    .append(platformSet.size()).append('\n');
            // An existing lock is kept across config reloads, so a block that already reported
            // ready stays quiet until the next show.
            if (!callbackLocks.containsKey(blockId)) {
                callbackLocks.put(blockId, new AtomicBoolean(true));
            }
            // There is not any available platform for this ad block.
            if (platformSet.isEmpty()) {
                // An empty block only gets 2004; parsing goes on, since other blocks may still
                // have platforms.
                if (hasListener) {
                    listener.onBlockError(blockId, 2004,
                            "No available platform.");
                }
            }
        }
        // With no wrapper built anywhere, every recorded block gets 5001.
        if (priorityPlatforms.isEmpty() && genericPlatforms.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");
            setState(STATE_FAILED);
            for (String blockId : blockPlatformIds.keySet()) {
                if (hasListener) {
                    listener.onBlockError(blockId, 5001,
                            "Invalid config.");
                }
            }
            return false;
        }

        Logger.debug(TAG, msgBuilder.toString());
        Logger.debug(TAG, "block callback lock map : " + callbackLocks.toString());
        // The only place that sets READY.
        setState(STATE_READY);

        return true;
    }

    /**
     * Adds each priority entry's key to the block's set and builds a wrapper only for a key not
     * yet seen in any block, so the wrapper keeps the block id of the first block that listed it.
     * Example: blocks A and B both list name X with slot S; one wrapper is created with block id
     * A, and the key sits in both sets. An entry needs a third-party record with a non-empty app
     * id.
     */
    private void buildPriorityPlatforms(String blockId,
                                        Map<String, BlockConfig> thirdPlatformList,
                                        List<ThirdBlockConfig.PriorityConfig> priorityPlatforms,
                                        HashSet<String> platformIds) {
        for (ThirdBlockConfig.PriorityConfig priorityPlatformConfig : priorityPlatforms) {
            if (priorityPlatformConfig == null) {
                continue;
            }
            String platformName = priorityPlatformConfig.getPlatformName();
            String platformKey = PlatformKeys.buildKey(platformName, priorityPlatformConfig.getSlotId());
            platformIds.add(platformKey);
            // 优先填充平台中去重
            if (!this.priorityPlatforms.containsKey(platformKey)) {
                BlockConfig tmpPlatformConfig = thirdPlatformList.get(platformName);
                if (tmpPlatformConfig == null || TextUtils.isEmpty(tmpPlatformConfig.getAppId()) ||
                        TextUtils.isEmpty(tmpPlatformConfig.getAppId())) {
                    Logger.warn(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    continue;
                }

                PlatformWrapper platformWrapper = new PlatformWrapper(blockId,
                        tmpPlatformConfig.getAppId(), tmpPlatformConfig.getAppSecret(),
                        priorityPlatformConfig);
                // Routes the wrapper's platform callbacks into onEvent.
                platformWrapper.setEventListener(this);
                this.priorityPlatforms.put(platformKey, platformWrapper);
            }
        }
    }

    /**
     * Generic counterpart of buildPriorityPlatforms with the same key rules and the same
     * first-block ownership of a shared wrapper.
     */
    private void buildGenericPlatforms(String blockId,
                                       Map<String, BlockConfig> thirdPlatformList,
                                       List<ThirdBlockConfig.ItemConfig> genericPlatforms,
                                       HashSet<String> platformIds) {
        for (ThirdBlockConfig.ItemConfig genericPlatformConfig : genericPlatforms) {
            if (genericPlatformConfig == null) {
                continue;
            }
            String platformName = genericPlatformConfig.getPlatformName();
            String platformKey = PlatformKeys.buildKey(platformName, genericPlatformConfig.getSlotId());
            platformIds.add(platformKey);
            // The key contains the platform unit id, because one platform may have
            // multiple units in the ad block.
            if (!this.genericPlatforms.containsKey(platformKey)) {
                BlockConfig tmpPlatformConfig = thirdPlatformList.get(platformName);
                if (tmpPlatformConfig == null || TextUtils.isEmpty(tmpPlatformConfig.getAppId()) ||
                        TextUtils.isEmpty(tmpPlatformConfig.getAppId())) {
                    Logger.warn(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    continue;
                }

                PlatformWrapper platformWrapper = new PlatformWrapper(blockId,
                        tmpPlatformConfig.getAppId(), tmpPlatformConfig.getAppSecret(),
                        genericPlatformConfig);
                platformWrapper.setEventListener(this);
                this.genericPlatforms.put(platformKey, platformWrapper);
            }
        }
    }

    /**
     * Collects the priority then the generic wrapper stored under the key; the result can be empty
     * but is never null.
     */
    private List<PlatformWrapper> getPlatformsById(String platformKey) {
        List<PlatformWrapper> result = new ArrayList<>();
        PlatformWrapper wrapper = priorityPlatforms.get(platformKey);
        if (wrapper != null) {
            result.add(wrapper);
        }
        wrapper = genericPlatforms.get(platformKey);
        if (wrapper != null) {
            result.add(wrapper);
        }

        return result;
    }

    /**
     * With a context and a network, checks READY and config completeness, then the block's show
     * limit, then, when hasProbability is true, the block's hit probability, and finally whether
     * any wrapper is ready. Each not-ready outcome triggers refreshConfig, which reloads config or
     * preloads. showAd passes false so a forced check does not use up a probability roll.
     */
    public boolean isReady(String blockId, boolean hasProbability) {
        Logger.info(TAG, "---------------isReady getCacheReady---------------");
        Logger.debug(TAG, "[BLOCK_ID]=" + blockId);
        boolean ready = false;
        if (AdType.context == null) {
            Log.w("tag_valretix", "Unknown error: The global context is null.");
        } else if (NetworkUtil.isNetworkAvailable(AdType.context)) {
            if (state == STATE_READY && adConfig != null && adConfig.getAppBlockInfoMap() != null
                    && !adConfig.getAppBlockInfoMap().isEmpty() && adConfig.getThirdInfoMap() != null
                    && !adConfig.getThirdInfoMap().isEmpty() && adConfig.getBlockInfoMap() != null
                    && !adConfig.getBlockInfoMap().isEmpty() && adConfig.getGlobalConfig() != null) {
                // 先检查广告位是否可展示，以减少不必要的概率计算计数
                if (adConfig.canShow(blockId)) {
                    if (!hasProbability || adConfig.isPositionHit(blockId)) {
                        ready = hasAvailablePlatform(blockId);
                        if (!ready) {
                            Log.w("tag_valretix", "No ad or loading is not done yet.");
                        }
                        // Written only when the probability gate passed; earlier exits leave any
                        // older cache entry unchanged.
                        readyCache.put(blockId, ready);
                    } else {
                        Log.w("tag_valretix", "The block probability check does not pass.");
                    }
                } else {
                    Log.w("tag_valretix", "This block's impressions is out of limits.");
                }
            } else {
                Log.w("tag_valretix", "The configuration has not been initialize!");
            }
            if (!ready) {// 没有准备好时，尝试刷新配置
                refreshConfig();
            }
        } else {
            Log.w("tag_valretix", "Network disconnect!");
        }
        Logger.debug(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + ready);

        return ready;
    }

    /**
     * Returns true at the first key in the block's set whose priority or generic wrapper is under
     * its impression limit and ready. Each isReady call also rewrites that wrapper's state.
     */
    private boolean hasAvailablePlatform(String blockId) {
        HashSet<String> platformIds = blockPlatformIds.get(blockId);
        if (platformIds == null || platformIds.size() <= 0) {
            Log.e("tag_valretix", "Block id does not exist or error.");
            return false;
        }

        PlatformWrapper priorityPlatform;
        PlatformWrapper genericPlatform;
        for (String platformId : platformIds) {
            priorityPlatform = priorityPlatforms.get(platformId);
            if (priorityPlatform != null) {
                if (!isImpressionLimitReached(priorityPlatform) && priorityPlatform.isReady()) {
                    return true;
                }
            }
            genericPlatform = genericPlatforms.get(platformId);
            if (genericPlatform != null) {
                if (!isImpressionLimitReached(genericPlatform) && genericPlatform.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 距上次调用展示不足2s时，本次展示操作无效。
     */
    public void showAd(Activity activity, String blockId, InterstitialListener listener) {
        // Rejects calls within the show interval, then checks network, config, readiness (running
        // isReady without probability when the cache is not true) and the block's show limit, and
        // finally picks a wrapper and posts its show. Each failure goes to the passed listener:
        // 3002, 5001, 1001, 5003 or -1.
        Logger.info(TAG, "---------------ValretixInterstitialAd show---------------");
        Logger.debug(TAG, "[BLOCK_ID]=" + blockId);
        long currTime = System.currentTimeMillis();
        // Example: last accepted show at 10000 ms and now 12000 ms gives 2000, which is dropped;
        // 12001 ms would be accepted.
        if (currTime - lastShowTime <= SHOW_INTERVAL_MS) {
            return;
        } else {
            lastShowTime = currTime;
        }

        setActivity(activity);
        // Overwritten before any check, so callbacks still pending from an earlier show go to this
        // newer listener.
        showListener = listener;
        showListeners.put(blockId, listener);
        if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
            Log.e("tag_valretix", "Network disconnect!");
            notifyShowError(listener, 3002, "Network disconnect");
            return;
        }
        if (state != STATE_READY || adConfig == null || adConfig.getAppBlockInfoMap() == null
                || adConfig.getAppBlockInfoMap().isEmpty() || adConfig.getThirdInfoMap() == null
                || adConfig.getThirdInfoMap().isEmpty() || adConfig.getBlockInfoMap() == null
                || adConfig.getBlockInfoMap().isEmpty() || adConfig.getGlobalConfig() == null) {
            Log.e("tag_valretix", "The configuration has not been initialize!");
            notifyShowError(listener, 5001, "Invalid config.");
            return;
        }
        // 强烈建议先使用 getCacheReady 接口再进行插屏广告展示
        if (!readyCache.containsKey(blockId) || !readyCache.get(blockId)) {
            Logger.warn(TAG, "We strongly recommend calling the getCacheReady method before the show method!");
            boolean ready = isReady(blockId, false);
            if (!ready) {
                notifyShowError(listener, 1001, "No AD ready.");
                return;
            }
        }
        // 检查广告位展示次数是否超限
        if (!adConfig.canShow(blockId)) {
            Log.e("tag_valretix", "This block's impressions is out of limits.");
            notifyShowError(listener, 5003, "The impressions is out of limits.");
            return;
        }

        // Null when no wrapper of the block is ready or the weighted pick fails.
        PlatformWrapper platform = selectPlatformForBlock(blockId);
        if (platform != null) {
            LifecycleManager.getInstance().trackActivity(activity);
            // Re-arms the block's callback lock, so the next cache-ready reports block ready again
            // and block errors can flow.
            lockBlock(blockId, platform);
            // Posted with zero delay to the main looper so the show runs on the main thread even
            // when showAd is called from another thread.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 显示代码切到主线程执行
                    platform.show(activity, blockId);
                }
            }, 0);
        } else {
            Log.e("tag_valretix", "Unknown error: No platform to show.");
            notifyShowError(listener, -1, "Unknown error!");
            // Forces the next showAd to run the full readiness check again.
            readyCache.put(blockId, false);
        }
    }

    private void notifyShowError(InterstitialListener listener, int code, String msg) {
        if (listener != null) {
            listener.onAdError(code, msg);
        }
    }

    /**
     * 优先返回排序后的第一个就绪优先平台，否则按权重从就绪的普通平台中选取
     */
    private PlatformWrapper selectPlatformForBlock(String blockId) {
        // An unknown block gives null keys, both lists come back empty, and pickWeightedPlatform
        // returns null.
        HashSet<String> platformKeys = blockPlatformIds.get(blockId);
        List<PlatformWrapper> priorityPlatformList = getReadyPriorityPlatforms(platformKeys);
        if (priorityPlatformList.isEmpty()) {
            List<PlatformWrapper> genericPlatformList = getReadyGenericPlatforms(platformKeys);
            return pickWeightedPlatform(blockId, genericPlatformList);
        } else {
            // The list is sorted by ascending priority value, so the smallest value wins;
            // Collections.sort is stable, so ties keep the set's iteration order.
            return priorityPlatformList.get(0);
        }
    }

    /**
     * 根据权重sum去获取一个平台
     * 逻辑是，比如有平台weight的权重是：
     * fackPlatform1 = 10%
     * fackPlatform2 = 20%
     * fackPlatform3 = 30%
     * 则cumulativeProbability[0]=10
     * cumulativeProbability[1]=10+20=30
     * cumulativeProbability[2]=10+20+30=60
     * 则sum=cumulativeProbability[cumulativeProbability.length-1]
     * 在[0, sum)范围内取随机数random
     * random在[0,10)时获得fackPlatform1
     * random在[10,30)时获得fackPlatform2
     * random在[30,60)时获得fackPlatform3
     */
    private PlatformWrapper pickWeightedPlatform(String blockId, List<PlatformWrapper> readyPlatformList) {
        // Null for an empty block id or an empty list; a single ready platform is returned without
        // looking at weights.
        if (!TextUtils.isEmpty(blockId) && readyPlatformList != null && !readyPlatformList.isEmpty()) {
            if (readyPlatformList.size() == 1) {
                return readyPlatformList.get(0);
            } else {
                try {
                    int length = readyPlatformList.size();
                    // 累计概率
                    int[] cumulativeProbability = new int[length];
                    int sum = 0;
                    double probabilityAdd = 0;
                    for (int i = 0; i < length; i++) {
                        probabilityAdd += readyPlatformList.get(i).weight;
                        // Weights are added up as doubles and each running total is multiplied by
                        // 100 and truncated. Example: 0.1, 0.2, 0.3 give 10, 30, 60. If all
                        // weights together are below 0.01, sum stays 0, nextInt throws
                        // IllegalArgumentException, the catch logs it and null is returned.
                        cumulativeProbability[i] = (int) (probabilityAdd * 100);
                        sum = cumulativeProbability[i];
                    }
                    Logger.debug(TAG, "The random seed：" + sum);
                    // A new Random is created for each pick; the value lands in [0, sum), so with
                    // rising totals the loop below returns at the first total above it.
                    int random = new Random().nextInt(sum); // [0 , sum)
                    Logger.debug(TAG, "The random value：" + random);
                    for (int i = 0; i < length; i++) {
                        if (random < cumulativeProbability[i]) {
                            return readyPlatformList.get(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.debug(TAG, "Block id is empty or ready platform set is empty.");
        }

        return null;
    }

    /**
     * Get all ready priority platform which unit id has be set in config,
     * and sort them.
     */
    private List<PlatformWrapper> getReadyPriorityPlatforms(HashSet<String> pfKeySet) {
        // Collects the block's priority wrappers that report ready, then sorts them with
        // PriorityComparator. A null or empty key set yields the immutable empty list.
        if (pfKeySet != null && pfKeySet.size() > 0) {
            List<PlatformWrapper> list = new ArrayList<>();
            PlatformWrapper pf;
            for (String pfKey : pfKeySet) {
                pf = priorityPlatforms.get(pfKey);
                if (pf != null) {
                    if (pf.isPriority && pf.isReady()) {
                        list.add(pf);
                    }
                }
            }
            Collections.sort(list, priorityComparator);

            return list;
        }

        return Collections.emptyList();
    }

    /**
     * Same as the priority version for generic wrappers, without sorting, so the order follows the
     * key set.
     */
    private List<PlatformWrapper> getReadyGenericPlatforms(HashSet<String> pfKeySet) {
        if (pfKeySet != null && pfKeySet.size() > 0) {
            List<PlatformWrapper> list = new ArrayList<>();
            PlatformWrapper pf;
            for (String pfKey : pfKeySet) {
                pf = genericPlatforms.get(pfKey);
                if (pf != null) {
                    if (!pf.isPriority && pf.isReady()) {
                        list.add(pf);
                    }
                }
            }

            return list;
        }

        return Collections.emptyList();
    }

    /**
     * Dispatches wrapper events: 11 may report block ready, 12 may report a block error, and 20,
     * 21, 22, 23 and 30 go to the latest show listener. Events may arrive on platform threads;
     * only case 12 and the synchronized helpers lock this.
     */
    @Override
    public void onEvent(PlatformEvent event) {
        Logger.debug(TAG, "New callback: EventId=" + event.getEventId()
                + ", platformId=" + event.getPlatformId());

        switch (event.getEventId()) {
            case 11: // cache ready
                onBlockReady(event.getBlockId());
                break;
            case 12: // cache failed
                // The count and the error report run under one lock so they see one consistent
                // view of the wrappers.
                synchronized (this) {
                    String errorMsg;
                    int errorCode;
                    HashSet<String> platformIds = blockPlatformIds.get(event.getBlockId());
                    if (platformIds == null || platformIds.isEmpty()) {
                        errorCode = 2004;
                        errorMsg = "No available platform.";
                        Logger.error(TAG, "Platform already return result, but this platform did not be cached.");
                    } else {
                        // Counts the block's wrappers that are not FAILED and not loading for over
                        // three minutes; idle ones count too. Example: K1 failed and K2 loading
                        // for 1 minute gives 1, so nothing is reported; with K2 loading for 4
                        // minutes the count is 0 and 1001 is sent.
                        int readyCount = 0;
                        for (String pfKey : platformIds) {
                            List<PlatformWrapper> list = getPlatformsById(pfKey);
                            for (PlatformWrapper pw : list) {
                                if (pw != null) {
                                    if (pw.state != STATE_FAILED && !pw.isCacheExpired()) {
                                        readyCount++;
                                    }
                                }
                            }
                        }

                        if (readyCount != 0) {
                            // 仍有平台未失败时，等待其加载结果，不回调错误
                            break;
                        }

                        errorCode = 1001;
                        errorMsg = "No AD ready.";
                    }

                    // notifyBlockError reads the block's lock entry, which parseConfig creates for
                    // every configured block.
                    notifyBlockError(event.getBlockId(), errorCode, errorMsg);
                }
                break;
            case 20: // show
                if (showListener != null) {
                    showListener.onAdDisplayed();
                }
                break;
            case 21: // show failed
                // The current platform is cleared before the refresh so the next ad can be loaded.
                clearCurrentPlatform();
                refreshConfig();
                if (showListener != null) {
                    showListener.onAdError(event.getErrorCode(), event.getErrorMessage());
                }
                break;
            case 22: // close
            // Event 23 is handled exactly like a close.
            case 23:
                clearCurrentPlatform();
                refreshConfig();// 重新填充广告
                if (showListener != null) {
                    showListener.onAdDismissed();
                }
                break;
            case 30: // click
                if (showListener != null) {
                    showListener.onAdClicked();
                }
                break;
        }
    }

    /**
     * Reports ready only while the lock is true and then sets it false. Example: two wrappers of
     * one block become ready; the first event reaches the listener and the second is ignored until
     * lockBlock re-arms the lock.
     */
    private synchronized void onBlockReady(String blockId) {
        AtomicBoolean locked = callbackLocks.get(blockId);
        if (locked.get()) {
            locked.set(false);
            callbackLocks.put(blockId, locked);
            if (hasListener) {
                listener.onBlockReady(blockId);
            }
        }
    }

    private synchronized void notifyBlockError(String blockId, int errorCode, String errorMessage) {
        if (callbackLocks.get(blockId).get() && hasListener) {
            listener.onBlockError(blockId, errorCode, errorMessage);
        }
    }

    /**
     * A limit of 0 or less means no limit. The counter key uses only the platform name and the
     * priority flag, so all slots of one platform with the same flag share one counter.
     */
    private boolean isImpressionLimitReached(PlatformWrapper platform) {
        if (platform.impressionLimit <= 0) { // 取消填充次数限制
            return false;
        }
        String countKey = buildPlacementKey(platform.platformName,
                platform.isPriority);
        return BlockRegistry.getShowLimit(countKey).getCount() >= platform.impressionLimit;
    }

    /**
     * 展示计数使用的键，优先平台带有后缀
     */
    private static String buildPlacementKey(String platformName, boolean isPriority) {
        // Example: name X gives interstitialX for generic and interstitialXpriorit for priority;
        // onAdShow records impressions under the same key.
        StringBuilder builder = new StringBuilder();
        builder.append("interstitial");
        builder.append(platformName);
        if (isPriority) {
            builder.append("priorit");
        }
        return builder.toString();
    }

    /**
     * 清除当前平台
     */
    private synchronized void clearCurrentPlatform() {
        if (currentPlatform != null) {
            currentPlatform = null;
        }
    }

    /**
     * Records the wrapper being shown and sets the block's lock true; a missing lock is created
     * instead so other blocks are unaffected.
     */
    private synchronized void lockBlock(String blockId, PlatformWrapper platform) {
        currentPlatform = platform;
        if (callbackLocks.containsKey(blockId)) {
            callbackLocks.get(blockId).set(true);
        } else {
            /*
             * 正常不会走到这里；缺少该广告位的回调锁时，直接新建一个，防止影响其他广告位的回调
             */
            Logger.warn(TAG, "No callback lock for block " + blockId
                    + ", please check your code carefully!!");
            callbackLocks.put(blockId, new AtomicBoolean(true));
        }
    }

    /**
     * Acts only after both the global ad SDK and this strategy are initialized, and only on a
     * connectivity change while a network is available.
     */
    public void onMessageReceived(String code) {
        if (!ValretixAds.isInitialized()) {
            Logger.debug(TAG, "ValretixAds onMessageReceived is not initialized");
        } else if (!initialized) {
            Logger.debug(TAG, "ValretixInterstitialAd onMessageReceived is not initialized");
        } else {
            if (code != null) {
                switch (code) {
                    // 网络变更，重新刷新广告配置
                    case "android.net.conn.CONNECTIVITY_CHANGE":
                        if (NetworkUtil.isNetworkAvailable(AdType.context)) {
                            refreshConfig();
                        }
                        break;
                }
            } else {
                Logger.warn(TAG, "onMessageReceived params error!!!");
            }
        }
    }

    /**
     * Returns a JSON object that maps platform name to readiness for the block's ready wrappers.
     * Several slots of one name collapse into one entry, and an entry already true is not checked
     * again; an unknown block gives an empty object.
     */
    public String getReadyPlatformsJson(String blockId) {
        if (blockPlatformIds != null) {
            HashSet<String> platformKeySet = blockPlatformIds.get(blockId);
            Map<String, Boolean> platformsReadyResultMap = new HashMap<>();
            List<PlatformWrapper> readyPriorityPlatforms = getReadyPriorityPlatforms(platformKeySet);
            if (readyPriorityPlatforms.isEmpty()) {
                // The empty list from getReadyPriorityPlatforms is immutable, so it is replaced
                // before addAll.
                readyPriorityPlatforms = new ArrayList<>();
            }
            List<PlatformWrapper> genericPlatforms = getReadyGenericPlatforms(platformKeySet);
            readyPriorityPlatforms.addAll(genericPlatforms);
            if (!readyPriorityPlatforms.isEmpty()) {
                int size = readyPriorityPlatforms.size();
                for (int i = 0; i < size; i++) {
                    Boolean result = platformsReadyResultMap.get(readyPriorityPlatforms.get(i).platformName);
                    if (result == null || !result) {
                        platformsReadyResultMap.put(readyPriorityPlatforms.get(i).platformName, readyPriorityPlatforms.get(i).isReady());
                    }
                }
            }
            return new JSONObject(platformsReadyResultMap).toString();
        }
        return "";
    }

    public void release() {

    }

    /**
     * Wraps one platform slot from config together with its attached platform instance. It tracks
     * its own load state and converts PlatformAdListener callbacks into event ids 11, 12, 20, 21,
     * 22 and 30 sent to the EventSink.
     */
    static class PlatformWrapper implements PlatformAdListener {

        /**
         * 180000 ms; a wrapper still loading after this long counts as expired in isCacheExpired.
         */
        private static final long TIMEOUT_MS = 3 * 60 * 1000L;

        private static final int STATE_IDLE = 0;
        private static final int STATE_LOADING = 11;
        private static final int STATE_READY = 12;
        private static final int STATE_FAILED = 13;

        /**
         * Set only by the priority constructor and compared by PriorityComparator.
         */
        private int priority;

        /**
         * Set only by the generic constructor; priority wrappers keep 0.0 and never take part in
         * the weighted pick.
         */
        private double weight;

        private int statusFlag;
        private int displayCap;
        /**
         * Passed to the platform factory when preloading.
         */
        private int displayInterval;

        /**
         * Overwritten by show and preload; isReady asks the platform about this block id, so a
         * wrapper shared by blocks checks whichever block it last preloaded or showed.
         */
        private String blockId;
        private String platformKey;
        private String platformName;
        private String appId;
        private String appSecret;
        private String unitId;

        private boolean isPriority;

        /**
         * 0 or less turns the per-platform impression limit off.
         */
        private int impressionLimit;

        private BaseInsertPlatform platform;
        private EventSink eventListener;
        /**
         * Set when a preload starts; isCacheExpired measures from here.
         */
        private long loadStartTime;

        /**
         * Volatile because platform callbacks and readiness checks may run on different threads.
         */
        private volatile int state = STATE_IDLE;

        /**
         * 通用插屏
         */
        public PlatformWrapper(String blockId, String appId, String appSecret,
                               ThirdBlockConfig.ItemConfig itemConfig) {
            this.blockId = blockId;
            this.appId = appId;
            this.appSecret = appSecret;
            platformName = itemConfig.getPlatformName();
            unitId = itemConfig.getSlotId();
            weight = itemConfig.getWeight();
            impressionLimit = itemConfig.getImpressionLimit();
            displayCap = itemConfig.getDisplayCap();
            displayInterval = itemConfig.getDisplayInterval();

            // Built the same way as in buildGenericPlatforms, so the wrapper's key matches the
            // entry in the block's key set.
            platformKey = PlatformKeys.buildKey(platformName, unitId);
            isPriority = false;
        }

        /**
         * 优先级插屏
         */
        public PlatformWrapper(String blockId, String appId, String appSecret,
                               ThirdBlockConfig.PriorityConfig priorityConfig) {
            this.blockId = blockId;
            this.appId = appId;
            this.appSecret = appSecret;
            platformName = priorityConfig.getPlatformName();
            unitId = priorityConfig.getSlotId();
            priority = priorityConfig.getPriority();
            impressionLimit = priorityConfig.getImpressionLimit();
            displayCap = priorityConfig.getDisplayCap();
            displayInterval = priorityConfig.getDisplayInterval();

            // Same key scheme as the generic constructor; isPriority decides which map and counter
            // key the wrapper belongs to.
            platformKey = PlatformKeys.buildKey(platformName, unitId);
            isPriority = true;
        }

        /**
         * Forwards to the attached platform with this wrapper's slot id; with no platform attached
         * it reports SHOW_ERROR, which becomes event 21.
         */
        public void show(Activity activity, String blockId) {
            this.blockId = blockId;
            if (platform != null) {
                platform.show(activity, unitId, blockId);
            } else {
                onAdFailed(blockId, ValretixAdsError.SHOW_ERROR, "Platform instance is null.");
            }
        }

        /**
         * Marks LOADING, records the start time and starts the platform preload with this wrapper
         * as listener. Without a platform it marks FAILED and emits event 12 directly.
         */
        public void preload(Activity activity, String blockId, String config) {
            this.blockId = blockId;
            if (platform != null) {
                AdChecker.getInstance().report(platform, "加载");
                // 设置为加载状态
                state = STATE_LOADING;
                loadStartTime = System.currentTimeMillis();
                platform.preload(activity, appId, unitId, config, blockId, this);
            } else {
                state = STATE_FAILED;
                Logger.error(TAG, "Are you forget to set BasePlatform?");
                AdChecker.getInstance().report(platform, "失败",
                        "The platform " + platformName + "'s instance is null.");
                if (eventListener != null) {
                    eventListener.onEvent(new PlatformEvent(blockId,
                            12, platformKey));
                }
            }
        }

        public void setEventListener(EventSink listener) {
            eventListener = listener;
        }

        public void setPlatform(BaseInsertPlatform platform) {
            this.platform = platform;
        }

        /**
         * Checking readiness also rewrites state: READY when the platform reports STATUS_READY for the
         * wrapper's current blockId, otherwise IDLE. A FAILED or LOADING wrapper checked here
         * becomes IDLE. That changes how the cache-failed count and isCacheExpired treat it
         * afterwards.
         */
        public boolean isReady() {
            if (platform != null && platform.getStatusCode(blockId) == BaseInsertPlatform.STATUS_READY) {
                state = STATE_READY;
                return true;
            }
            state = STATE_IDLE;
            return false;
        }

        /**
         * Only a LOADING wrapper can expire, once 180000 ms have passed since its preload started.
         */
        public boolean isCacheExpired() {
            // 如果是加载状态，判断上次加载到现在是否超过了3分钟
            return state == STATE_LOADING && (System.currentTimeMillis() - loadStartTime) >= TIMEOUT_MS;
        }

        @Override
        public void onAdClick(String blockId) {
            Logger.debug(TAG, "onAdClick:" + blockId);
            if (eventListener != null) {
                eventListener.onEvent(new PlatformEvent(blockId,
                        30, platformKey));
            }
        }

        @Override
        public void onAdClose(String blockId) {
            Logger.debug(TAG, "onAdClose:" + blockId);
            // Closing an ad from this platform name sets a shared config flag before the close
            // event is sent.
            if ("Adview".equals(platformName)) {
                ValretixAdsConfig.adviewClosed = true;
            }
            if (eventListener != null) {
                eventListener.onEvent(new PlatformEvent(blockId,
                        22, platformKey));
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError error, String message) {
            Logger.debug(TAG, "onAdFailed:" + blockId + "   " + error + "   " + message);

            // Show failures leave the load state alone and become event 21 with code 1002; every
            // other error marks the wrapper FAILED and becomes event 12.
            if (error == ValretixAdsError.SHOW_ERROR) {
                Log.e("tag_valretix", "Show error: p=" + platformName + ", reason:" + message);
                if (eventListener != null) {
                    eventListener.onEvent(new PlatformEvent(blockId, 21,
                            platformKey, 1002, "Ad show failed."));
                }
            } else {
                state = STATE_FAILED;
                AdChecker.getInstance().report(platform, "失败", message);
                if (eventListener != null) {
                    eventListener.onEvent(new PlatformEvent(blockId, 12,
                            platformKey));
                }
            }
        }

        @Override
        public void onAdShow(String blockId, String info) {
            Logger.debug(TAG, "onAdShow:" + blockId);
            // One impression is recorded under the block id and one under the placement key; the
            // latter is what isImpressionLimitReached reads.
            BlockRegistry.recordImpression(blockId);
            String placementKey = buildPlacementKey(platformName, isPriority);
            BlockRegistry.recordImpression(placementKey);
            if (eventListener != null) {
                eventListener.onEvent(new PlatformEvent(blockId, 20,
                        platformKey));
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            // State is set to READY before the event so onEvent and later readiness checks see the
            // wrapper as ready.
            state = STATE_READY;
            Logger.debug(TAG, "onCacheReady:" + blockId);
            AdChecker.getInstance().report(platform, "就绪");
            if (eventListener != null) {
                eventListener.onEvent(new PlatformEvent(blockId, 11,
                        platformKey));
            }
        }
    }

    /**
     * Orders wrappers by ascending priority value; nulls, the same object and equal values compare
     * as equal.
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        @Override
        public int compare(PlatformWrapper o1, PlatformWrapper o2) {
            // 根据优先级比较
            if (o1 == null || o2 == null || o1.equals(o2) || o1.priority == o2.priority) {
                return 0;
            } else if (o1.priority > o2.priority) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
