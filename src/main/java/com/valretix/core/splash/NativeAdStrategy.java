/*
 * Serves native ads for configured ad blocks by choosing among third-party platform adapters. A
 * load first fetches the native config through AdConfigManager. onSuccess then parses it into
 * PlatformWrapper objects, split into a priority map and a weighted generic map and linked to
 * blocks by platform key, and preloads one wrapper per key. Each wrapper sends its platform's
 * results back through onEvent, which gives at most one load-success callback per block until that
 * block's next showAd, and a failure callback once no wrapper of the block can still deliver.
 * getNativeAdBean picks a ready wrapper and pins it in activeWrappers, and showAd, clickAd and
 * closeAd then act on that pinned wrapper.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.NativeAdDataManager;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig.ItemConfig;
import com.valretix.adutil.parser.ThirdBlockConfig.PriorityConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.callback.NativeAdCallback;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.platform.NativeCacheKey;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.listener.PlatformAdListener;
import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.nativead.BaseNativePlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 策略类
 * 对外API
 * 负责智能分发的策略实现
 * 1.管理平台广告的缓存
 * 2.管理广告源的轮循
 * 3.负责UI回调
 */
public final class NativeAdStrategy implements ConfigCallback, EventSink {

    private static final String TAG = "ValretixAds_NativeAdStrategy";

    //当前Activity引用
    private WeakReference<Activity> activityRef;

    private int loadAttempts = 0;

    //初始化是否已完成
    private boolean initialized = false;

    //回调
    private NativeAdCallback callback;

    //是否已注册回调
    private boolean hasCallback;

    //配置管理器
    private NativeConfigManager config;

    /**
     * 空闲、未调用load
     */
    private static final int STATE_NONE = 0;

    /**
     * 正在加载原生配置
     */
    private static final int STATE_LOADING = 11;

    /**
     * 原生配置加载完毕并且解析完毕
     */
    private static final int STATE_LOADED = 12;

    /**
     * 原生配置失败  由于各种问题导致加载或解析配置时发生错误
     */
    private static final int STATE_FAILED = 13;

    //内部状态机，volatile 变量修饰符，线程安全
    private volatile int state = STATE_NONE;

    //是否自动加载下一个广告位
    private boolean autoLoad = true;

    // 回调锁集合
    private HashMap<String, AtomicBoolean> blockLocks = new HashMap<>();

    //平台列表
    private String platformList = NativeCacheKey.getInstance().getPlatformNames();

    //平台优先级比较器
    private PriorityComparator priorityComparator = new PriorityComparator();

    private HashMap<String, HashSet<String>> pendingBlockIds;

    //广告位id对应的平台标识key集合
    private HashMap<String, HashSet<String>> blockPlatformIds = new LinkedHashMap<>();

    //智能分发--优先级平台(存放的是平台标识key)
    private HashMap<String, PlatformWrapper> priorWrappers = new LinkedHashMap<>();

    //智能分发--普通轮询平台 (存放的是平台标识key)
    private HashMap<String, PlatformWrapper> genericWrappers = new LinkedHashMap<>();

    //智能分发--选中平台    (存放的是广告位id blockId)
    private HashMap<String, PlatformWrapper> activeWrappers = new HashMap<>();

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, because the holder class is only initialised when
         * first used; JVM class initialisation guarantees this assignment runs once.
         */
        static final NativeAdStrategy INSTANCE = new NativeAdStrategy();
    }

    /**
     * Private so the holder's instance is the only one; every block and callback shares its maps,
     * locks and state.
     */
    private NativeAdStrategy() {
    }

    public static NativeAdStrategy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * State setter
     */
    private synchronized void setState(int state) {
        // Writes are synchronized, while other code reads the volatile field without locking;
        // loadAds relies on seeing STATE_LOADING to drop repeated config requests.
        this.state = state;
    }

    @Override
    public void onSuccess(Object... obj) {
        // Processor type 5 is the same type that requestConfig passes to loadConfig. A null result
        // is handled like a failed request and reported as an invalid config.
        config = (NativeConfigManager) AdConfigManager.getInstance().getProcessor(5, null);
        if (config != null) {
            Log.d("tag_valretix", "Load native ad config successfully.");
            // Event 02 is reported before parsing, so it is sent even when parseConfig then
            // rejects the config.
            this.reportSimpleEvent("02");
            // parseConfig always ends by setting STATE_LOADED or STATE_FAILED, so the LOADING
            // state set by loadAds ends here, and preloading only runs on a usable config.
            if (parseConfig()) {
                preloadAllBlocks();
            }
        } else {
            Log.e("tag_valretix", "Load native ad config failure.");
            setState(STATE_FAILED);
            if (hasCallback) {
                callback.onAdLoadFailed("", 5001, "Invalid config.");
            }
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        Log.e("tag_valretix", "Load native ad config failure. code=" + errCode);
        // FAILED makes needsConfigRefresh return true, so the next loadAds, whether from showAd,
        // getNativeAdBean or a connectivity change, requests the config again. The empty block id
        // marks a failure that belongs to no single block.
        setState(STATE_FAILED);
        if (hasCallback) {
            callback.onAdLoadFailed("", 5001, "Invalid config.");
        }
    }

    /**
     * 初始化必须调用
     *
     * @param activity
     * @param callback
     */
    public void initialize(Activity activity, NativeAdCallback callback) {
        Logger.info(TAG, "Version:4.6.2.0, productName:ValretixNativeAd");
        Logger.info(TAG, "----------ValretixNativeAd INIT----------");
        Logger.info(TAG, "Native ads platform List : " + platformList);
        // The activity is held only weakly. preloadPlatform and showAd read it later, and once it
        // has been collected a platform preload fails with ACTIVITY_ERROR.
        setActivity(activity);
        setCallback(callback);
        // Event 15 is reported only on the first call; later calls just replace the activity and
        // callback and start another load.
        if (!initialized) {
            this.reportSimpleEvent("15");
        }
        loadAds();
        // The flag is set after the first load has started. onNetworkMessage ignores connectivity
        // changes until it is true.
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * 设置Activity引用
     *
     * @param act
     */
    private void setActivity(Activity act) {
        if (activityRef != null) {
            // Clearing the old reference first means this singleton keeps no path to the previous
            // activity.
            activityRef.clear();
        }
        activityRef = new WeakReference<Activity>(act);
    }

    /**
     * 设置外部回调
     *
     * @param callback
     */
    public void setCallback(NativeAdCallback callback) {
        this.callback = callback;
        // Every callback call in this class checks this flag, so passing null silences all
        // notifications without resetting any state.
        this.hasCallback = (this.callback != null);
    }

    /**
     * 加载中心入口
     */
    private void loadAds() {
        // While a config request is in flight, further loads are dropped. onSuccess or
        // onFailure ends the LOADING state.
        if (state != STATE_LOADING) {
            // Also true in STATE_NONE before the first request and in STATE_FAILED after a bad
            // config, so both states lead to a fresh request instead of a preload over empty maps.
            if (this.needsConfigRefresh()) {
                // 配置失效，重新请求配置
                setState(STATE_LOADING);
                this.requestConfig();
            } else {
                // 配置有效，可以开始加载广告
                preloadAllBlocks();
            }
        } else {
            Logger.debug(TAG, "Native ads config are loading, do nothing.");
        }
    }

    /**
     * 预加载所有广告位
     */
    private void preloadAllBlocks() {
        //Native 直接回调给外部
        for (String currBlockId : blockPlatformIds.keySet()) {
            // A block that already holds a ready ad gets event 11 at once. onEvent passes it to
            // consumeBlockLock, which tells the caller only if the block's lock is still open.
            // This runs before the network check, so cached ads are announced even when offline.
            if (hasReadyPlatform(blockPlatformIds.get(currBlockId))) {
                //有可用的广告直接告诉外部加载成功
                onEvent(new PlatformEvent(currBlockId, 11, "Anyone"));
            }
        }

        // When checkNetwork returns false it has already sent a failure callback with an empty
        // block id, and no wrapper is preloaded.
        if (!this.checkNetwork()) {
            return;
        }

        // Both lists are reused for every platform key and cleared before each one. A key maps to
        // at most two wrappers, one from each map.
        List<PlatformWrapper> impLimitWrappers = new ArrayList<>(1);
        List<PlatformWrapper> stillNeedLoadWrappers = new ArrayList<>(1);

        // 开始优化预加载
        for (String adBlockId : blockPlatformIds.keySet()) {
            //获取广告组包含哪些广告平台
            HashSet<String> platformKeys = blockPlatformIds.get(adBlockId);
            for (String platformKey : platformKeys) {
                // A key can be in both priorWrappers and genericWrappers when the same platform
                // and slot appear in a block's priority configs and its item configs;
                // getWrappersById returns the priority one first.
                List<PlatformWrapper> platformWrappers = getWrappersById(platformKey);
                if (platformWrappers != null && !platformWrappers.isEmpty()) {
                    impLimitWrappers.clear();
                    stillNeedLoadWrappers.clear();
                    stillNeedLoadWrappers.addAll(platformWrappers);
                    for (PlatformWrapper platformWrapper : platformWrappers) {
                        if (platformWrapper != null) {
                            //判断是否超过了展示频次
                            if (isOutOfLimit(platformWrapper)) {
                                // Wrappers over their limit are not preloaded. Example:
                                // impressionLimit 3 with a recorded count of 3 under that
                                // platform's key gives true, so the wrapper is skipped; with limit
                                // 0 it is never skipped.
                                impLimitWrappers.add(platformWrapper);
                                stillNeedLoadWrappers.remove(platformWrapper);
                            }
                        } else {
                            Logger.warn(TAG,
                                    "[PRELOAD] platformWrapper from findPlatformById() is null");
                        }
                    }
                    // Only one wrapper per key is preloaded: the priority one if it is within its
                    // limit, otherwise the generic one.
                    if (stillNeedLoadWrappers.size() > 0) {
                        boolean priorAdLoad = false;
                        for (PlatformWrapper pw : stillNeedLoadWrappers) {
                            if (pw.prior) {
                                preloadPlatform(adBlockId, pw);
                                priorAdLoad = true;
                                break;
                            }
                        }
                        //如果优先级没有  普通轮询开始预加载
                        if (!priorAdLoad) {
                            for (PlatformWrapper pw : stillNeedLoadWrappers) {
                                if (!pw.prior) {
                                    preloadPlatform(adBlockId, pw);
                                    break;
                                }
                            }
                        }
                    } else {
                        for (PlatformWrapper limitedWrapper : impLimitWrappers) {
                            final String tier = limitedWrapper.prior ? "-prior" : "-generic";
                            // Every wrapper under this key is over its limit. Each of them raises
                            // its failure; that marks it FAILED and sends event 12 for the block.
                            limitedWrapper.onAdFailed(adBlockId, ValretixAdsError.OUT_OF_SHOW_LIMIT,
                                    "Impression is out of limits.");
                            Logger.debug(TAG, "[PRELOAD] Platform " + limitedWrapper.platformName + tier
                                    + "'s impressions are out of limits.");
                        }
                    }
                } else {
                    // parseConfig adds a key to a block only in the same step that stores its
                    // wrapper, so this branch is only logged.
                    Logger.warn(TAG,
                            "[PRELOAD] Can not find the third-party platform which id is " + platformKey);
                }
            }
        }
    }

    /**
     * 处理平台的回调 完成智能分发预加载，广告组预加载
     *
     * @param event
     */
    @Override
    public void onEvent(PlatformEvent event) {
        Logger.debug(TAG, "New callback: EventId=" + event.getEventId());
        // Events come from PlatformWrapper callbacks and from preloadAllBlocks; ids not listed
        // here are ignored.
        switch (event.getEventId()) {
            case 11:
                Logger.error("原生广告加载成功：" + event.getPlatformId());
                // The lock turns repeated load successes, from several wrappers or from repeated
                // preloads, into a single onAdLoaded per block until showAd reopens it.
                consumeBlockLock(event.getBlockId());
                break;
            case 12:
                Logger.error("原生广告加载失败：" + event.getPlatformId());
                // Synchronized on the strategy so the scan of wrapper states runs as one step when
                // several platforms fail at the same time.
                synchronized (this) {
                    String blockId = event.getBlockId();
                    boolean hasCache = false;// 标记广告位无缓存广告
                    String errMsg = "";
                    HashSet<String> platformKeys = blockPlatformIds.get(blockId);
                    if (platformKeys == null || platformKeys.isEmpty()) {
                        Logger.error(TAG,
                                "Platform already return result, but this platform did not be cached.");
                        // notifyError reaches the caller only while the block's lock is open, so a
                        // failure that follows an already reported success stays silent.
                        notifyError(blockId, 2004, "No available platform.");
                    } else {
                        // 判断当前广告位内是否还有平台正在加载或已缓存
                        for (String platKey : platformKeys) {
                            List<PlatformWrapper> platforms = getWrappersById(platKey);
                            if (platforms != null && !platforms.isEmpty()) {
                                for (PlatformWrapper p : platforms) {
                                    // 加载失败或者已经超时的平台不予统计
                                    if (p != null
                                            && p.state != PlatformWrapper.STATE_FAILED && !p.isLoadTimedOut()) {
                                        // A wrapper in STATE_NONE, LOADED, or LOADING for under
                                        // three minutes still counts as able to deliver. Example:
                                        // one wrapper FAILED and one LOADING for 10 seconds gives
                                        // hasCache true and no callback. Once every wrapper is
                                        // FAILED or has been loading past TIMEOUT_MS, the caller
                                        // gets code 1001.
                                        hasCache = true;
                                    }
                                }
                            }
                        }
                        if (!hasCache) {
                            // 没有缓存的时候则主动调用外部失败回调
                            errMsg = "No AD ready.";
                            notifyError(blockId, 1001, errMsg);
                        }
                    }
                }
                break;
            case 30:
                Logger.error("原生广告点击成功：" + event.getPlatformId());
                // Click and display events go to the caller with the block id only; the platform
                // key is only logged.
                if (hasCallback) {
                    callback.onAdClicked(event.getBlockId());
                }
                break;
            case 20:
                Logger.error("原生广告展示成功：" + event.getPlatformId());
                if (hasCallback) {
                    callback.onAdDisplayed(event.getBlockId());
                }
                break;
            case 22:
            // Close events are only logged; the shown ad is released through closeAd.
            case 23:
                Logger.error("原生广告关闭：" + event.getPlatformId());
                break;
        }
    }

    /**
     * 是否超出展示频次
     *
     * @param wrapper
     * @return
     */
    private boolean isOutOfLimit(PlatformWrapper wrapper) {
        boolean isOutOfLimit = false;
        // A limit of zero or below imposes no cap in this check.
        if (wrapper.impressionLimit > 0) {
            // 为零时不限制展示频次
            String idenKey = "native" + wrapper.platformName;
            // The key has to match the one onAdShow passes to BlockRegistry.recordImpression, or
            // counting and limiting would use different entries. The suffix gives priority
            // wrappers a count of their own.
            if (wrapper.prior) {
                idenKey += "priorit";
            }
            ShowLimit showLimit = BlockRegistry.getShowLimit(idenKey);
            // The count is shared by every block using the same platform name and tier, because
            // the key holds neither a block id nor a slot id.
            isOutOfLimit = (showLimit.getCount() >= wrapper.impressionLimit);
        }
        return isOutOfLimit;
    }

    /**
     * 通知外部回调广告加载失败
     *
     * @param blockId
     * @param errCode
     * @param errMsg
     */
    private synchronized void notifyError(String blockId, int errCode, String errMsg) {
        // The lock is open when no load success has been reported since the last showAd, or since
        // the lock was created in parseConfig.
        if (blockLocks.get(blockId).get()) {
            if(hasCallback) {
                callback.onAdLoadFailed(blockId,errCode,errMsg);
            }
        }
    }

    /**
     * 对广告平台进行缓存加载
     *
     * @param adBlockId
     * @param platform
     */
    private void preloadPlatform(String adBlockId, PlatformWrapper platform) {
        // NativeCacheKey supplies the adapter for this platform name, app id, placement, slot and
        // rank. A null result fails the wrapper at once, which reaches onEvent as event 12.
        BaseNativePlatform instance = NativeCacheKey.getInstance().getPlatform(platform.platformName,
                platform.appId, platform.placement, platform.platformSlotId, platform.rank);
        if (instance == null) {
            Logger.warn(TAG,
                    "[PRELOAD] Can not find the third-party platform " + platform.platformName + ".");
            platform.onAdFailed(adBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                    "No platform be found.");
        } else {
            int statusCode = instance.getStatusCode(adBlockId);
            // Status 2 is the value isReady treats as a cached ad. With status 1 or 2 no new
            // preload starts and the wrapper's state is left as it is.
            if (statusCode != 1 && statusCode != 2) {
                if(null != activityRef && null != activityRef.get()) {
                    AdChecker.getInstance().report(instance, "加载");
                    // The adapter is attached right before preload, because
                    // PlatformWrapper.preload fails the wrapper when no adapter is set.
                    platform.setPlatform(instance);
                    platform.preload(activityRef.get());
                }else{
                    Logger.warn(TAG,
                            "[PRELOAD] Activity is destroyed, the platform " + platform.platformName
                                    + " preloading interrupt.");
                    platform.onAdFailed(adBlockId, ValretixAdsError.ACTIVITY_ERROR,
                            "Activity is destroyed.");
                }
            }
        }
    }

    /**
     * 根据广告id找到优先级平台
     *
     * @param blockId
     * @param sortedPriorPlatforms
     */
    private void loadPriorWrappers(String blockId, Map<String, BlockConfig> thirdInfoMap,
                                   List<PriorityConfig> sortedPriorPlatforms, HashSet<String> platformKeys) {
        // Kept in list order; sorting by priority happens later, in getPriorReadyWrappers.
        for (PriorityConfig priorityConfig : sortedPriorPlatforms) {
            if (priorityConfig != null) {
                // 加载第三方媒体ID
                String platformName = priorityConfig.getPlatformName();
                String platformKey = PlatformKeys.buildKey(platformName, priorityConfig.getSlotId());
                // Wrappers are keyed only by platform name and slot. When two blocks list the same
                // pair, the first block parsed owns the wrapper and the later block does not get
                // that key in its set.
                if (!priorWrappers.containsKey(platformKey)) {
                    BlockConfig thirdPartyInfo = thirdInfoMap.get(platformName);
                    // Name and app id must both be non-empty; otherwise the entry is skipped with
                    // a warning and the block has one platform fewer.
                    if (thirdPartyInfo != null && !TextUtils.isEmpty(thirdPartyInfo.getName())
                            && !TextUtils.isEmpty(thirdPartyInfo.getAppId())) {
                        // 为广告位设置平台标识
                        platformKeys.add(platformKey);
                        PlatformWrapper platformWrapper = new PlatformWrapper(blockId,
                                thirdPartyInfo.getAppId(), thirdPartyInfo.getAppSecret(), priorityConfig);
                        platformWrapper.setRank(priorityConfig.getRank());
                        // The owner receives every platform event of this wrapper through onEvent.
                        platformWrapper.setOwner(this);
                        priorWrappers.put(platformKey, platformWrapper);
                    } else {
                        Logger.warn(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    }
                }
            }
        }
    }

    /**
     * 根据广告id找到普通轮询平台
     * 填充 平台标识key 到genericWrappers
     *
     * @param blockId                广告id
     * @param thirdInfoMap           广告平台id
     * @param sortedGenericPlatforms 普通平台轮询
     * @param platformKeys           平台key集合
     */
    private void loadGenericWrappers(String blockId, Map<String, BlockConfig> thirdInfoMap,
                                     List<ItemConfig> sortedGenericPlatforms, HashSet<String> platformKeys) {
        // Same rules as loadPriorWrappers, but the wrappers go into genericWrappers and carry a
        // weight for pickWeightedPlatform instead of a priority.
        for (ItemConfig itemConfig : sortedGenericPlatforms) {
            if (itemConfig != null) {
                // 加载第三方媒体ID
                String platformName = itemConfig.getPlatformName();
                String platformKey = PlatformKeys.buildKey(platformName, itemConfig.getSlotId());
                // The two maps are checked separately, so a priority wrapper and a generic wrapper
                // can share one key.
                if (!genericWrappers.containsKey(platformKey)) {
                    BlockConfig thirdPartyInfo = thirdInfoMap.get(platformName);
                    if (thirdPartyInfo != null && !TextUtils.isEmpty(thirdPartyInfo.getName())
                            && !TextUtils.isEmpty(thirdPartyInfo.getAppId())) {
                        // 为广告位设置平台标识
                        platformKeys.add(platformKey);
                        PlatformWrapper platformWrapper = new PlatformWrapper(blockId,
                                thirdPartyInfo.getAppId(), thirdPartyInfo.getAppSecret(), itemConfig);
                        platformWrapper.setRank(itemConfig.getRank());
                        platformWrapper.setOwner(this);
                        genericWrappers.put(platformKey, platformWrapper);
                    } else {
                        Logger.warn(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    }
                }
            }
        }
    }

    private void requestConfig() {
        // Event 01 marks the request. This strategy is passed as the callback, so onSuccess or
        // onFailure follows and ends STATE_LOADING.
        this.reportSimpleEvent("01");
        AdConfigManager.getInstance().loadConfig(5, platformList, this);
    }

    /**
     * 判断是否需要重新请求配置
     *
     * @return
     */
    private boolean needsConfigRefresh() {
        if (state == STATE_NONE || state == STATE_FAILED) {
            return true;
        }
        // In STATE_LOADED a refresh is needed only when a required part is missing or empty: the
        // app block map, the block map, the third-party map or the global config.
        return config == null || config.getAppBlockInfoMap() == null || config.getAppBlockInfoMap().isEmpty() ||
                config.getBlockInfoMap() == null || config.getBlockInfoMap().isEmpty() || config.getThirdInfoMap() == null ||
                config.getThirdInfoMap().isEmpty() || config.getGlobalConfig() == null;
    }

    /**
     * Returns the wrappers of the block's keys that are in priorWrappers and ready now, sorted by
     * ascending priority value. isReady may set a wrapper's state to LOADED as a side effect.
     */
    private List<PlatformWrapper> getPriorReadyWrappers(String blockId) {
        //根据blockid 获取平台key集合
        HashSet<String> ids = blockPlatformIds.get(blockId);
        if (ids != null && ids.size() > 0 && priorWrappers.size() > 0) {
            List<PlatformWrapper> wrappers = new ArrayList<>();
            for (String id : ids) {
                //平台广告可用
                PlatformWrapper platformWrapper = priorWrappers.get(id);
                if (platformWrapper != null && platformWrapper.prior && platformWrapper.isReady()) {
                    wrappers.add(platformWrapper);
                }
            }
            // Collections.sort is stable, so wrappers with equal priority keep the order of the
            // block's HashSet of keys.
            Collections.sort(wrappers, priorityComparator); // 仅在此处进行排序
            return wrappers;
        }
        // The shared empty list is immutable, so a caller that adds to the result has to copy it
        // first, as getPlatformsJson does.
        return Collections.emptyList();
    }

    /**
     * 获取普通轮询可用的平台广告
     *
     * @param blockId
     * @return
     */
    private List<PlatformWrapper> getGenericReadyWrappers(String blockId) {
        //根据blockid 获取平台key
        HashSet<String> ids = blockPlatformIds.get(blockId);
        // Not sorted. pickWeightedPlatform draws by weight, so list order only decides which
        // cumulative range each wrapper covers.
        if (ids != null && ids.size() > 0 && genericWrappers.size() > 0) {
            List<PlatformWrapper> wrappers = new ArrayList<>();
            for (String id : ids) {
                PlatformWrapper platformWrapper = genericWrappers.get(id);
                if (platformWrapper != null && !platformWrapper.prior && platformWrapper.isReady()) {
                    wrappers.add(platformWrapper);
                }
            }
            return wrappers;
        }
        return Collections.emptyList();

    }

    /**
     * 解析配置 配置加载成功时调用 完成智能分发的初始化
     *
     * @return
     */
    private boolean parseConfig() {
        // Each failure path sets STATE_FAILED and reports 5001 with an empty block id, so the next
        // loadAds requests the config again.
        Map<String, BlockConfig> thirdPartyInfo = config.getThirdInfoMap();
        // 各第三方媒体的配置信息
        if (thirdPartyInfo == null || thirdPartyInfo.isEmpty()) {
            Logger.info(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");
            setState(STATE_FAILED);
            if (hasCallback) {
                callback.onAdLoadFailed("", 5001, "Invalid config.");
            }
            return false;
        }

        Map<String, ThirdBlockConfig> adBlocksConfig = config.getBlockInfoMap();
        // 广告位配置
        if (adBlocksConfig == null || adBlocksConfig.isEmpty()) {
            Logger.error(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");
            setState(STATE_FAILED);
            if (hasCallback) {
                callback.onAdLoadFailed("", 5001, "Invalid config.");
            }
            return false;
        }

        // All three maps are rebuilt on every successful config. blockLocks and activeWrappers are
        // kept, so a wrapper pinned under the old config stays in activeWrappers until closeAd.
        blockPlatformIds.clear();
        priorWrappers.clear();
        genericWrappers.clear();
        //清空后重新完成智能分发的解析
        for (String currBlockId : adBlocksConfig.keySet()) {
            ThirdBlockConfig blockInfo = adBlocksConfig.get(currBlockId);

            if (blockInfo == null) {
                Logger.warn(TAG, "No configs to use for block " + currBlockId);
                continue;
            }

            // 广告位平台集合
            HashSet<String> blockPlatformKeys = blockPlatformIds.get(currBlockId);
            // Keys of adBlocksConfig are unique and the map was just cleared, so each block gets a
            // fresh set here.
            if (blockPlatformKeys == null) {
                blockPlatformKeys = new HashSet<>();
            }
            // The block is registered even if none of its platforms is usable, so it still gets a
            // lock and the 2004 callback below.
            blockPlatformIds.put(currBlockId, blockPlatformKeys);

            // 设置广告位内的优先级平台
            List<PriorityConfig> sortedPriorPlatforms = blockInfo.getPriorityConfigs();
            if (sortedPriorPlatforms != null && !sortedPriorPlatforms.isEmpty()) {
                loadPriorWrappers(currBlockId, thirdPartyInfo, sortedPriorPlatforms, blockPlatformKeys);

            }

            // 普通轮询平台
            List<ItemConfig> sortedGenericPlatforms = blockInfo.getItemConfigs();
            if (sortedGenericPlatforms != null && !sortedGenericPlatforms.isEmpty()) {
                loadGenericWrappers(currBlockId, thirdPartyInfo, sortedGenericPlatforms, blockPlatformKeys);

            }
        }

        StringBuilder result = new StringBuilder();
        result.append("The all native ads block size is : ").append(blockPlatformIds.size()).append('\n');
        // Empty only when every block config was null.
        if (blockPlatformIds.isEmpty()) {
            Log.e("tag_valretix", "Config error, no ads block config.");
            setState(STATE_FAILED);
            if (hasCallback) {
                callback.onAdLoadFailed("", 5001, "Invalid config.");
            }
            return false;
        }

        for (String blockId : blockPlatformIds.keySet()) {
            HashSet<String> platforms = blockPlatformIds.get(blockId);
            result.append("The block(").append(blockId).append(") platform config size is : ")
                    .append(platforms.size()).append('\n');
            //如果没有锁  放入blockLocks
            if (!blockLocks.containsKey(blockId)) {
                // Locks survive a reparse, so a block that reported a success keeps its closed
                // lock until showAd; new blocks start open.
                blockLocks.put(blockId, new AtomicBoolean(true));
            }
            //广告位没有可用平台
            if (platforms.isEmpty() && hasCallback) {
                // Each block with no usable platform is reported on its own with 2004, and parsing
                // goes on for the other blocks.
                callback.onAdLoadFailed(blockId, 2004, "No available platform.");
            }
        }

        // With no wrapper at all, every block gets 5001 and the state becomes FAILED.
        if (priorWrappers.isEmpty() && genericWrappers.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");
            setState(STATE_FAILED);
            for (String blockId : blockPlatformIds.keySet()) {
                if(hasCallback) {
                    callback.onAdLoadFailed(blockId, 5001, "Invalid config.");
                }
            }
            return false;
        }
        Logger.debug(TAG, result.toString());
        Logger.debug(TAG, "block callback lock map : " + blockLocks.toString());
        // The state becomes LOADED only here, and from then on needsConfigRefresh asks for a
        // refresh only when config parts are missing.
        setState(STATE_LOADED);
        return true;
    }

    /**
     * 处理展示广告
     *
     * @param adView
     * @param adBean
     */
    public void showAd(View adView, NativeAdBean adBean) {
        Logger.info(TAG, "----------ValretixNativeAd SHOW----------");
        Logger.debug(TAG, "[BLOCK_ID]=" + adBean);
        // blockId and adId are both required, but the auto-load at the end still runs when this
        // check fails. On a valid bean the block's lock is reopened before the show, so the next
        // load success for this block reaches onAdLoaded.
        if (adBean == null || TextUtils.isEmpty(adBean.blockId) || TextUtils.isEmpty(adBean.adId)) {
            Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
        } else {
            //设置为可以进行回调 锁逻辑
            unlockBlockCallback(adBean.blockId);
            PlatformWrapper wrapper = activeWrappers.get(adBean.blockId);
            // The bean must equal the one pinned by getNativeAdBean, so a bean left over from
            // another wrapper is not shown.
            if (wrapper != null && wrapper.platform != null && adBean.equals(wrapper.adBean)) {
                wrapper.platform.show(activityRef.get(), adBean, adView);
                // The shown ad is used up: from here the wrapper is ready only when its platform
                // reports a cached ad again, so the re-armed lock waits for the next load.
                wrapper.state = PlatformWrapper.STATE_NONE;
            } else {
                Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
            }
        }
        // 加载下个广告
        if (autoLoad) {
            // Starts the next preload. With autoLoad off, the caller has to start loads itself,
            // for example by calling initialize again.
            loadAds();
        }
    }

    /**
     * 设置该广告位可以进行回调
     *
     * @param blockId
     */
    private synchronized void unlockBlockCallback(String blockId) {
        // A missing lock is created open, so a block shown before any parse still has a lock for
        // later events.
        if (blockLocks.containsKey(blockId)) {
            blockLocks.get(blockId).set(true);
        } else {
            Logger.warn(TAG, "No callback lock for block " + blockId
                    + ", please check your code carefully!!");
            blockLocks.put(blockId, new AtomicBoolean(true));
        }
    }

    /**
     * @param rootView
     * @param clickPos
     * @param bean
     */
    public void clickAd(View rootView, Map<String, Float> clickPos, NativeAdBean bean) {
        Logger.info(TAG, "----------ValretixNativeAd CLICK----------");
        Logger.debug(TAG, "[BLOCK_ID]=" + bean);
        if (bean == null || TextUtils.isEmpty(bean.blockId) || TextUtils.isEmpty(bean.adId)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            // Clicks reach only the wrapper pinned for the block and only with its current bean.
            // onAdClicked is sent only when the wrapper's onAdClick listener fires and produces
            // event 30.
            PlatformWrapper wrapper = activeWrappers.get(bean.blockId);
            if (wrapper != null && wrapper.platform != null && bean.equals(wrapper.adBean)) {
                wrapper.platform.click(rootView, clickPos, bean);
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        }
    }

    /**
     * @param adView
     * @param bean
     */
    @Deprecated
    public void clickAdDeprecated(View adView, NativeAdBean bean) {
        Logger.info(TAG, "----------ValretixNativeAd CLICK----------");

        Logger.debug(TAG, "[BLOCK_ID]=" + bean);

        if (bean == null || TextUtils.isEmpty(bean.blockId) || TextUtils.isEmpty(bean.adId)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            PlatformWrapper wrapper = activeWrappers.get(bean.blockId);
            if (wrapper != null && wrapper.platform != null && bean.equals(wrapper.adBean)) {

                // Same checks as clickAd, but it calls the adapter's click overload without click
                // positions.
                wrapper.platform.click(adView, bean);
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        }
    }

    public void closeAd(View adView, NativeAdBean bean) {
        Logger.info(TAG, "----------ValretixNativeAd CLOSE----------");
        Logger.debug(TAG, "[BLOCK_ID]=" + bean);
        if (bean == null || TextUtils.isEmpty(bean.blockId)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            // Unpinning first makes the next getNativeAdBean choose a wrapper again, and
            // resetAdBean makes that wrapper fetch a fresh bean.
            PlatformWrapper wrapper = activeWrappers.get(bean.blockId);
            activeWrappers.remove(bean.blockId);
            if (wrapper != null) {
                wrapper.resetAdBean(); // 清除原生数据
                if (wrapper.platform != null) {
                    wrapper.platform.unbindView(adView, bean);
                }
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        }
    }

    public String getPlatformsJson(String blockId) {
        Map<String, Object> result = new HashMap<>();
        // 根据blockId获取所有平台
        List<PlatformWrapper> wrappers = getPriorReadyWrappers(blockId);
        // Priority and generic ready wrappers are merged. The copy is needed because an empty
        // priority result is the immutable Collections.emptyList.
        if (wrappers.isEmpty()) {
            wrappers = new ArrayList<>();
        }
        wrappers.addAll(getGenericReadyWrappers(blockId));
        if (!wrappers.isEmpty()) {
            for (PlatformWrapper wrapper : wrappers) {
                // Entries are keyed by platform name, so several slots of one platform collapse
                // into one entry. Each wrapper here already passed isReady, which left its state
                // LOADED, so the values are true, and a block with nothing ready gives {}.
                Boolean ready = (Boolean) result.get(wrapper.platformName);
                if (ready != null && ready) {
                    continue;
                }
                result.put(wrapper.platformName, wrapper.isReady());
            }
        }
        return new JSONObject(result).toString();
    }

    /**
     * 处理网络回调
     *
     * @param action
     */
    public void onNetworkMessage(String action) {
        // 校验初始化状态
        if (!ValretixAds.isInitialized()) {
            Logger.error(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        } else if (!this.initialized) {
            Logger.debug(TAG, "ValretixNativeAd onMessageReceived is not initialized");
            return;
        }

        if (action != null) {
            // 网络连接发生变化
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a connectivity change that leaves a network available starts a load; other
                // actions are ignored.
                if (NetworkUtil.isNetworkAvailable(AdType.context)) {
                    this.loadAds();
                }
            }
        } else {
            Logger.warn(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * @param isAuto
     */
    protected void setAutoLoad(boolean isAuto) {
        // Read by showAd and getNativeAdBean before they start another load.
        this.autoLoad = isAuto;
    }

    public NativeAdBean getNativeAdBean(String blockId) {
        Logger.info(TAG, "----------ValretixNativeAd getNativeAdBeanPro----------");
        Logger.debug(TAG, "[BLOCK_ID]=" + blockId);
        // The checks run in order, and each failure returns null without a callback: network,
        // config, the block's probability hit, its show limit, then its platform keys.
        if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
            Log.e("tag_valretix", "Network disconnect!");
            return null;
        }
        if (config == null) {
            Log.w("tag_valretix", "The configuration has not been initialize!");
            return null;
        }

        if (!config.isPositionHit(blockId)) { // 校验广告位概率
            Log.w("tag_valretix", "The block probability check does not pass.");
            return null;
        }

        if (!config.canShow(blockId)) { // 校验广告展示频次
            Log.w("tag_valretix", "This block's impressions is out of limits.");
            return null;
        }

        HashSet<String> platformKeys = blockPlatformIds.get(blockId);
        if (platformKeys == null || platformKeys.isEmpty()) {
            Log.w("tag_valretix", "Block id does not exist or error.");
            return null;
        }
        PlatformWrapper activeWrapper = activeWrappers.get(blockId);
        // A pinned wrapper's bean is returned on every call until closeAd unpins it, without
        // checking readiness again.
        if (activeWrapper == null) {
            // 优先取优先级平台，没有则按权重从普通平台中选取
            List<PlatformWrapper> priorReadyWrappers = getPriorReadyWrappers(blockId);
            PlatformWrapper p;
            // Priority wins whenever any priority wrapper is ready, and the one with the lowest
            // priority value is used.
            if (priorReadyWrappers.isEmpty()) { // 看是否取出了优先级平台
                List<PlatformWrapper> generic = getGenericReadyWrappers(blockId);
                Logger.debug(TAG, "This ad block has generic platform : " + generic.size());
                p = pickWeightedPlatform(blockId, generic);
            } else {
                Logger.debug(TAG, "This ad block has prior platform : " + priorReadyWrappers.size());
                p = priorReadyWrappers.get(0);
            }
            // fetchAdBean keeps the first bean it got, so the wrapper is pinned only when a bean
            // exists. Event 1700 is reported with the block id when a wrapper is pinned.
            if (p != null && p.fetchAdBean()) {
                // 用于存储所取得的平台
                activeWrappers.put(blockId, p);
                this.reportBlockEvent("1700", blockId);
                return p.adBean;
            }
            // 取不到广告数据时重新加载
            if (autoLoad) {
                // No bean means nothing usable is cached, so a load is started for a later call.
                loadAds();
            }
            return null;
        } else {
            return activeWrappers.get(blockId).adBean;
        }
    }

    /**
     * 按权重轮询平台  从普通平台中选取
     * @param blockId               广告id
     * @param genericReadyWrappers  可用的普通平台
     * @return
     */
    private PlatformWrapper pickWeightedPlatform(String blockId,
                                                 List<PlatformWrapper> genericReadyWrappers) {
        PlatformWrapper wrapper = null;
        // Returns null for an empty block id or an empty list; a single wrapper is taken without a
        // draw.
        if (TextUtils.isEmpty(blockId) || genericReadyWrappers == null
                || genericReadyWrappers.isEmpty()) {
            Logger.debug(TAG, "Block id is empty or ready platform set is empty.");
        } else if (genericReadyWrappers.size() == 1) {
            wrapper = genericReadyWrappers.get(0);
        } else {
            try {
                int[] computedWeightList = new int[genericReadyWrappers.size()];
                int index = 0;
                int seed = 0;
                double totalWeight = 0.0;
                // Builds cumulative bounds in hundredths. Example: weights 0.3 and 0.7 give bounds
                // 30 and 100; nextInt(100) returns 0 to 99, so values below 30 pick the first
                // wrapper and 30 to 99 pick the second.
                for (PlatformWrapper p : genericReadyWrappers) {
                    totalWeight += p.weight;
                    seed = (int) (100.0 * totalWeight);
                    computedWeightList[index] = seed;
                    index++;
                }
                Logger.debug(TAG, "The random seed：" + seed);
                Random r = new Random();
                // If the weights add up to less than 0.01, the seed is 0 and nextInt throws
                // IllegalArgumentException; the catch below then leaves the result null.
                int range = r.nextInt(seed);
                Logger.debug(TAG, "The random value：" + range);

                // The weights do not need to add up to 1, because the draw uses their own total as
                // its range.
                for (int i = 0; i < computedWeightList.length; i++) {
                    if (range < computedWeightList[i]) {
                        wrapper = genericReadyWrappers.get(i);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wrapper;
    }

    /**
     * 对平台进行封装，实现PlatformAdListener接口，处理三方平台的事件，上报相关事件
     */
    static class PlatformWrapper implements PlatformAdListener {

        /**
         * 配置加载、解析成功，该广告没有缓存数据
         */
        static final int STATE_NONE = 0;

        /**
         * 该平台广告正在预加载
         */
        static final int STATE_LOADING = 11;

        /**
         * 该平台提供了缓存广告
         */
        static final int STATE_LOADED = 12;

        /**
         * 平台广告预加载失败，缓存不可用
         */
        static final int STATE_FAILED = 13;

        /**
         * 三方平台的请求的最大时长，超过后视为加载超时
         */
        private static final long TIMEOUT_MS = 3 * 60 * 1000l; // 3 * 60 * 1000

        /**
         * Block id given at parse time and used for preloading and status queries; callbacks use
         * the block id the platform passes back.
         */
        String blockId;

        String appId;

        String placement;

        String platformName;

        String platformSlotId;

        /**
         * The same key as in priorWrappers or genericWrappers and in the block's key set; events
         * carry it as the platform id.
         */
        String wrapperKey;

        /**
         * Set by the constructor that built the wrapper: true for PriorityConfig, false for
         * ItemConfig.
         */
        boolean prior;

        /**
         * Set only by the ItemConfig constructor; pickWeightedPlatform reads it as a fraction of
         * 100.
         */
        double weight;

        /**
         * Set only for priority wrappers; lower values sort first.
         */
        int priority;

        /**
         * Zero means no cap. It is compared with the count stored under the native plus name key,
         * with the priorit suffix for priority wrappers.
         */
        int impressionLimit;

        /**
         * Volatile so that a state set in listener callbacks is seen by readers on other threads.
         */
        volatile int state = STATE_NONE;

        /**
         * Set when a preload starts and read only by isLoadTimedOut.
         */
        private long loadStartTime;

        private EventSink owner;

        private NativeAdBean adBean;

        private BaseNativePlatform platform;

        private int maxRetries;

        private int rank;

        /**
         * Generic wrapper: the weight comes from the config and the priority stays 0.
         */
        public PlatformWrapper(String blockId, String appId, String placement, ItemConfig c) {
            this.blockId = blockId;
            this.appId = appId;
            this.placement = placement;

            this.platformName = c.getPlatformName();
            this.platformSlotId = c.getSlotId();
            this.weight = c.getWeight();
            this.impressionLimit = c.getImpressionLimit();

            this.wrapperKey = PlatformKeys.buildKey(platformName, this.platformSlotId);
            this.prior = false;
        }

        /**
         * Priority wrapper: the priority comes from the config and the weight stays 0.
         */
        public PlatformWrapper(String blockId, String appId, String placement, PriorityConfig p) {
            this.blockId = blockId;
            this.appId = appId;
            this.placement = placement;

            this.platformName = p.getPlatformName();
            this.platformSlotId = p.getSlotId();
            this.priority = p.getPriority();
            this.impressionLimit = p.getImpressionLimit();

            this.wrapperKey = PlatformKeys.buildKey(platformName, this.platformSlotId);
            this.prior = true;
        }

        void setRank(int rank) {
            this.rank = rank;
        }

        // 触发平台预加载
        public void preload(Activity activity) {
            if (platform != null) {
                // LOADING and the start time are set before the adapter call, so an adapter that
                // answers at once still leaves its final state in place.
                state = STATE_LOADING;
                loadStartTime = System.currentTimeMillis();
                platform.preload(activity, appId, platformSlotId, placement, blockId, this);
            } else {
                // 异常情况
                Logger.error(TAG, "Are you forget to set BasePlatform?");
                // Without an adapter the wrapper fails at once, and event 12 lets onEvent decide
                // whether the block has anything left.
                state = STATE_FAILED;
                AdChecker.getInstance().report(platform, "失败",
                        "The platform " + this.platformName + "'s instance is null.");
                if (owner != null) {
                    // 预加载失败事件
                    owner.onEvent(new PlatformEvent(blockId, 12,
                            this.wrapperKey));
                }
            }
        }

        void setOwner(EventSink owner) {
            this.owner = owner; // 传入拥有者的策略实例
        }

        public void setPlatform(BaseNativePlatform platform) {
            this.platform = platform; // 传入缓存平台中具体的广告平台
        }

        /**
         * 该平台是否加载成功
         * 平台状态可用时同步更新为已加载
         *
         * @return true available，false，other status
         */
        public boolean isReady() {
            // Only moves the state up to LOADED, when the adapter reports status 2, and never
            // down. A LOADED state set by onCacheReady stays ready until showAd sets NONE or
            // onAdFailed sets FAILED.
            boolean isReady = (state == STATE_LOADED);
            if (platform != null && platform.getStatusCode(blockId) == 2) {
                state = STATE_LOADED;
                isReady = true;
            }
            return isReady;
        }

        public boolean isLoadTimedOut() {
            // Only a wrapper in STATE_LOADING can time out. After 180,000 ms it no longer counts
            // in onEvent's scan.
            long elapsed = System.currentTimeMillis() - loadStartTime;
            return state == STATE_LOADING && elapsed >= TIMEOUT_MS;
        }

        public synchronized boolean fetchAdBean() {
            // 不同线程操作  需要加锁  统一去取  要不然会出现多次取的情况   绑定的是第一次取的
            boolean success = false;
            try {
                // The first bean fetched stays bound until resetAdBean, so repeated calls from
                // several threads return the same bean.
                if (this.adBean == null) {
                    Logger.error(TAG, "获取原生数据");
                    this.adBean = NativeAdDataManager.getInstance().getNativeAdBean(blockId, platformName);
                }
                if (adBean != null) {
                    success = true;
                }
            } catch (Throwable t) {
                // Any throwable from the data manager gives false and leaves adBean unchanged.
                t.printStackTrace();
            }
            return success;
        }

        public synchronized void resetAdBean() {
            // 不同线程操作  需要加锁
            Logger.error(TAG, "重置原生数据");
            this.adBean = null;
        }

        @Override
        public void onAdShow(String blockId, String platformBlockId) {
            // Two counts are raised: the block's own count, and the platform count that
            // isOutOfLimit and hasReadyPlatform read.
            Logger.debug(TAG, "onAdShow:" + blockId);
            // 先记录广告位展示  然后记录广告平台展示
            BlockRegistry.recordImpression(blockId);
            String key;
            if (prior) {
                key = "native" + platformName + "priorit";
            } else {
                key = "native" + platformName;
            }
            BlockRegistry.recordImpression(key);

            if (owner != null) {
                owner.onEvent(new PlatformEvent(blockId, 20,
                        this.wrapperKey));
            }
        }

        @Override
        public void onAdClose(String blockId) {
            Logger.debug(TAG, "onAdClose:" + blockId);
            if (owner != null) {
                owner.onEvent(new PlatformEvent(blockId, 22,
                        this.wrapperKey));
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError errCode, String errMsg) {
            Logger.debug(TAG, "onAdFailed:" + blockId + "   " + errCode + "   " + errMsg);
            // FAILED removes this wrapper from the hasCache scan in onEvent. preloadPlatform
            // checks only the adapter status and not this state, so a later preloadAllBlocks can
            // try the wrapper again.
            state = STATE_FAILED;
            AdChecker.getInstance().report(platform, "失败", errMsg);
            if (owner != null) {
                // 预加载失败事件
                owner.onEvent(new PlatformEvent(blockId, 12,
                        this.wrapperKey));
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            Logger.debug(TAG, "onCacheReady:" + blockId);
            // LOADED makes isReady true until showAd sets NONE or a later failure sets FAILED.
            state = STATE_LOADED;
            AdChecker.getInstance().report(platform, "就绪");
            if (owner != null) {
                // 预加载完成事件
                owner.onEvent(new PlatformEvent(blockId, 11,
                        this.wrapperKey));
            }
        }

        @Override
        public void onAdClick(String blockId) {
            Logger.debug(TAG, "onAdClick:" + blockId);
            if (owner != null) {
                owner.onEvent(new PlatformEvent(blockId, 30, wrapperKey));
            }
        }

    }

    /**
     * 平台广告优先级比较
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        public int comparePriority(PlatformWrapper o1, PlatformWrapper o2) {
            // Equal or null elements compare as 0; otherwise the smaller priority sorts first.
            // Example: priorities 1 and 3 give -1, so the wrapper with 1 comes first.
            if (o1 == null || o2 == null || o1.equals(o2)) {
                return 0;
            } else if (o1.priority == o2.priority) {
                return 0;
            } else {
                return o1.priority > o2.priority ? 1 : -1;
            }
        }

        @Override
        public int compare(PlatformWrapper o1, PlatformWrapper o2) {
            return comparePriority(o1, o2);
        }
    }

    /**
     * 上报事件
     *
     * @param eventId
     */
    private void reportSimpleEvent(String eventId) {
        // Only the event type is set; reportBlockEvent also adds a block id.
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setEventType(eventId);
        AdEventReporter2.getInstance().reportNativeAd(event);
    }

    /**
     * 上报带广告位的事件
     *
     * @param eventId
     * @param blockId
     */
    private void reportBlockEvent(String eventId, String blockId) {
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setEventType(eventId);
        // An empty block id leaves the event without a block id instead of sending an empty value.
        if (!TextUtils.isEmpty(blockId)) {
            event.setBlockId(blockId);
        }
        AdEventReporter2.getInstance().reportNativeAd(event);
    }

    public void release() {
    }

    /**
     * 检测网络
     */
    private boolean checkNetwork() {
        // Needs a parsed config. It is only reached from preloadAllBlocks, which runs once
        // parseConfig has succeeded or when needsConfigRefresh found the config complete.
        GlobalConfig globalConfig = config.getGlobalConfig();
        // A null global config returns false with no callback. A network limit of 0 restricts
        // loading to Wi-Fi, so any other network type gives 3003; with no network at all the code
        // is 3002.
        if (globalConfig != null) {
            if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
                Log.e("tag_valretix", "Network disconnect!");
                if (hasCallback) {
                    callback.onAdLoadFailed("", 3002, "Network disconnect");
                }
            } else if (globalConfig.getNetworkLimit() == 0
                    && NetworkUtil.NetworkType.NETWORK_WIFI != NetworkUtil.getNetworkType(AdType.context)) {
                Log.e("tag_valretix", "Network type mismatch.");
                if (hasCallback) {
                    callback.onAdLoadFailed("", 3003, "Network type mismatch.");
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否有一个可用的平台，只要有一个可用即可  (展示次数没有达到上限 and 平台存在且广告可用)
     *
     * @param platformKeys
     * @return
     */
    private boolean hasReadyPlatform(HashSet<String> platformKeys) {
        boolean ready = false;
        // For each key, the priority wrapper is checked if there is one, otherwise the generic
        // one. A wrapper counts when it is under its limit and its adapter is set and ready.
        if (platformKeys != null && platformKeys.size() > 0) {
            for (String id : platformKeys) {
                PlatformWrapper platformWrapper = priorWrappers.get(id);
                if (platformWrapper == null) {
                    platformWrapper = genericWrappers.get(id);
                    if (platformWrapper != null) {
                        //展示次数没有达到上限
                        String idenKey = "native" + platformWrapper.platformName + (platformWrapper.prior ? "priorit" : "");
                        ShowLimit showLimit = BlockRegistry.getShowLimit(idenKey);
                        // Passes when the limit is 0, or when it is positive and above the count.
                        // Example: limit 5 passes with a count of 4 and fails with 5; a negative
                        // limit never passes.
                        if (!(platformWrapper.impressionLimit != 0
                                && (platformWrapper.impressionLimit <= 0 || platformWrapper.impressionLimit <= showLimit.getCount()))) {
                            //存在广告 当前广告可用
                            if (platformWrapper.platform != null && platformWrapper.isReady()) {
                                ready = true;
                                break;
                            }
                        }
                    }
                } else {
                    //展示次数没有达到上限
                    String idenKey = "native" + platformWrapper.platformName + (platformWrapper.prior ? "priorit" : "");
                    ShowLimit showLimit = BlockRegistry.getShowLimit(idenKey);
                    if (!(platformWrapper.impressionLimit != 0
                            && (platformWrapper.impressionLimit <= 0 || platformWrapper.impressionLimit <= showLimit.getCount()))) {
                        if (platformWrapper.platform != null && platformWrapper.isReady()) {
                            ready = true;
                            break;
                        }
                    }
                }
            }
        }
        return ready;
    }

    /**
     * 根据平台标识key 获取广告平台包装
     */
    private List<PlatformWrapper> getWrappersById(String id) {
        // Priority wrapper first, then generic; an unknown key gives an empty list, never null.
        List<PlatformWrapper> wrappers = new ArrayList<>();
        PlatformWrapper wrapper = priorWrappers.get(id);
        if (wrapper != null) {
            wrappers.add(wrapper);
        }
        wrapper = genericWrappers.get(id);
        if (wrapper != null) {
            wrappers.add(wrapper);
        }
        return wrappers;
    }

    /**
     * 广告加载成功时回调外部一次，之后锁定直到下次展示
     */
    private synchronized void consumeBlockLock(String blockId) {
        AtomicBoolean lock = blockLocks.get(blockId);
        // Closing the lock after the first success keeps later successes and failures for this
        // block silent until unlockBlockCallback reopens it in showAd.
        if (lock.get()) {
            lock.set(false);
            blockLocks.put(blockId, lock);
            if (hasCallback) {
                callback.onAdLoaded(blockId);
            }
        }
    }
}
