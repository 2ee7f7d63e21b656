/*
 * Runs rewarded video ads across several third-party platforms behind one singleton. An init
 * method stores the listener and calls loadConfig. A successful config builds the prior and
 * generic PlatformSlot maps once, and preloadAll then loads each slot. isReady checks network,
 * config, block limits and slot readiness. showAd picks the first prior slot by sortOrder, or else
 * a weighted random generic slot, and posts its show to the main looper. Each slot forwards
 * platform callbacks to this strategy twice: as AdCallback methods, which reach AdsListener and
 * LegacyAdsListener, and as PlatformEvent objects through onEvent, which reach VideoAdListener.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.AdsListener;
import com.valretix.LegacyAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.callback.AdCallback;
import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.platform.VideoCacheKey;
import com.valretix.core.config.AdBlock;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.GlobalSettings;
import com.valretix.core.config.PlatformConfig;
import com.valretix.core.config.VideoAdProcessor;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.listener.VideoAdListener;
import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.video.BaseVideoPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slots call the AdCallback methods through their outer listener and report PlatformEvent objects
 * through EventSink. The synchronized methods and onEvent all lock this instance.
 */
public final class VideoAdStrategy implements AdCallback, EventSink {

    private static final String TAG = "ValretixAds_VideoAdStrategy";
    /**
     * 点击间隔，单位：ms
     */
    private static final long CLICK_INTERVAL_MS = 2000;
    /**
     * Set by the first init call. It limits the "15" event to that first call, and
     * onNetworkMessage does nothing until it is set.
     */
    private volatile boolean initialized = false;
    /**
     * Null until a config load delivers a ConfigContainer; isReady treats null as not yet
     * initialized.
     */
    private ConfigContainer videoConfig;
    /**
     * Time of the last accepted showAd. Example: a show at 10000 ms is accepted, a call at 12000
     * ms is dropped because 2000 <= 2000, and a call at 12001 ms goes through. Dropped calls
     * notify no listener.
     */
    private long lastShowTime = 0;
    private PriorityComparator priorityComparator = new PriorityComparator();
    /**
     * Becomes true once buildPlatforms succeeds, after which later config loads skip the build.
     */
    private boolean configReady = false;
    private String platformNames;
    {
        // Read once when the singleton is built; it is used only in the init log lines.
        VideoCacheKey registry = VideoCacheKey.getInstance();
        platformNames = registry.getPlatformNames();
    }
    /**
     * blockId 和 isReady()的结果 对应关系
     */
    private Map<String, Boolean> readyMap = Collections.synchronizedMap(new HashMap<String, Boolean>(1));
    /**
     * True while a VideoAdListener load result is still owed. Init and setCurrentPlatform set it,
     * and the first notifySuccess clears it, so onAdLoaded fires at most once per cycle.
     */
    private AtomicBoolean loadPending = new AtomicBoolean(true);
    /**
     * Keyed by PlatformKeys.buildKey(name, alias). Insertion order is kept, and the first config
     * seen for a key wins.
     */
    private Map<String, PlatformSlot> priorPlatforms = Collections.synchronizedMap(new LinkedHashMap<String, PlatformSlot>(1));
    /**
     * Holds the non-prior slots with the same keying. These slots are chosen by weight rather than
     * by sort order.
     */
    private Map<String, PlatformSlot> genericPlatforms = Collections.synchronizedMap(new LinkedHashMap<String, PlatformSlot>(4));
    /**
     * Weak, so a finished Activity can be collected; preloadPlatform aborts a slot's load when the
     * referent is gone.
     */
    private WeakReference<Activity> activityRef;
    private AdsListener adsListener;
    private LegacyAdsListener legacyListener;
    private VideoAdListener videoListener;
    /**
     * Created only inside the init methods, so an init call must come before showAd posts to it.
     */
    private Handler mainHandler;
    /**
     * The slot last handed to showAd. hasOtherReady skips it, and event 40 clears it through
     * releaseCurrent.
     */
    private PlatformSlot currentPlatform;

    /**
     * Private; the single instance comes from SingletonHolder.
     */
    private VideoAdStrategy() {
    }

    /**
     * Picks a slot with probability proportional to its weight, using cumulative weights times
     * 100, truncated. Example with weights 2, 1, 1: the scopes are 200, 300, 400, and nextInt(400)
     * gives 0–199 for the first slot, 200–299 for the second and 300–399 for the third. A null or
     * empty list, or an empty blockId, gives null. A single slot is returned without looking at
     * its weight.
     */
    private PlatformSlot pickWeighted(String blockId, List<PlatformSlot> candidates) {
        do {
            if (TextUtils.isEmpty(blockId) || null == candidates || candidates.isEmpty()) {
                Logger.debug(TAG, "Block id is empty or ready platform set is empty.");
                break;
            } else if (candidates.size() == 1) {
                return candidates.get(0);
            }
            try {
                double sum = 0;
                int count = candidates.size();
                int[] weightScope = new int[count];
                for (int i = 0; i < count; i++) {
                    sum += candidates.get(i).weight;
                    // Truncation works on the running sum, so a slot adding less than 0.01 may get
                    // the same bound as the slot before it and never be picked.
                    weightScope[i] = (int) (sum * 100);
                }
                Logger.debug(TAG, "The random seed：" + weightScope[weightScope.length - 1]);
                // If the scaled total is zero or negative, nextInt throws
                // IllegalArgumentException. The catch prints it and the method falls through to
                // return null.
                int random = new Random().nextInt(weightScope[weightScope.length - 1]);
                Logger.debug(TAG, "The random value：" + random);
                for (int i = 0; i < count; i++) {
                    if (random < weightScope[i]) {
                        return candidates.get(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);
        return null;
    }

    public static VideoAdStrategy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A LegacyAdsListener is stored in its own field so it also gets onVideoStart. Only one of the
     * two fields is set per call, and the other keeps any earlier value. Each call re-arms
     * loadPending and reloads the config.
     */
    @Deprecated
    public synchronized void initWithListener(Activity activity, AdsListener listener) {
        Logger.info(TAG, "Version:4.6.2.0" + ", productName:" + "ValretixVideoAd");
        Logger.info(TAG, "----------ValretixVideoAd init----------");
        Logger.info(TAG, "Video ads platform List : " + platformNames);
        ensureHandler();
        loadPending.set(true);
        setActivity(activity);
        if (listener instanceof LegacyAdsListener) {
            legacyListener = (LegacyAdsListener)listener;
        } else {
            adsListener = listener;
        }
        if (!initialized) {
            reportEvent("15", "");
        }
        // initialized flips only after the load is requested, so the "15" event is reported for
        // the first call alone.
        loadConfig();
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Same flow as initWithListener, but the listener fed here receives the onEvent-driven
     * callbacks, such as onAdLoaded, onAdLoadFailed and onAdDisplayed.
     */
    public synchronized void initWithVideoListener(Activity activity, VideoAdListener listener) {
        Logger.info(TAG, "Version:4.6.2.0" + ", productName:" + "ValretixVideoAd");
        Logger.info(TAG, "----------ValretixVideoAd init----------");
        Logger.info(TAG, "Video ads platform List : " + platformNames);
        ensureHandler();
        loadPending.set(true);
        setActivity(activity);
        videoListener = listener;
        if (!initialized) {
            reportEvent("15", "");
        }
        loadConfig();
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Every failure after the throttle calls onAdsDismissed with ERROR on both Ads listeners and
     * onAdError on the video listener. The do/while(false) block lets each failure break out
     * early.
     */
    public void showAd(Activity activity, String blockId) {
        Logger.info(TAG, "---------------ValretixVideoAd show---------------");
        Logger.debug(TAG, "[BLOCK_ID] => " + blockId);
        do {
            if (System.currentTimeMillis() - lastShowTime <= CLICK_INTERVAL_MS) {
                break;
            }
            lastShowTime = System.currentTimeMillis();
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                Log.e("tag_valretix", "Network disconnect!");
                if (null != adsListener) {
                    adsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (null != legacyListener) {
                    legacyListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (null != videoListener) {
                    videoListener.onAdError(blockId, 3002, "Network disconnect");
                }
                break;
            }
            // Falls back to a fresh isReady call when the caller skipped it or got false. That
            // call can itself trigger loadConfig.
            if (!readyMap.containsKey(blockId) || !readyMap.get(blockId)) {
                Logger.warn(TAG, "We strongly recommend calling the isReady method first!");
                if (!isReady(blockId)) {
                    Log.e("tag_valretix", "The video ads have not been cached.");
                    if (null != adsListener) {
                        adsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                    }
                    if (null != legacyListener) {
                        legacyListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                    }
                    if (null != videoListener) {
                        videoListener.onAdError(blockId, -1, "Unknown error!");
                    }
                    break;
                }
            }
            // Repeats the prior-first choice from isReady, but without the all-capped report.
            final PlatformSlot slot = choosePlatform(blockId);
            if (null != slot) {
                // Tags the slot with this blockId so later events carry it, and re-arms
                // loadPending so the next preload success reaches VideoAdListener again.
                setCurrentPlatform(blockId, slot);
                setActivity(activity);
                LifecycleManager.getInstance().trackActivity(activity);
                // The show call runs later on the main looper. Any failure it hits comes back
                // through the slot callbacks, not through this method.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        slot.show(activity, blockId);
                    }
                });
            } else {
                Log.e("tag_valretix", "Unknown error: no platform to show.");
                if (null != adsListener) {
                    adsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (null != legacyListener) {
                    legacyListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (null != videoListener) {
                    videoListener.onAdError(blockId, -1, "Unknown error!");
                }
            }
            // Clears the cached readiness after every attempt that reached platform choice, so the
            // next show re-checks readiness.
            readyMap.put(blockId, false);
        } while (false);
    }

    /**
     * Checks run in this order: context, network, config, the VideoAdProcessor show limit and
     * probability check, then slot readiness. A null context returns false without touching
     * readyMap; every other outcome is stored for showAd. When no slot is ready, a config load is
     * started so slots preload for a later call.
     */
    public boolean isReady(String blockId) {
        Logger.info(TAG, "---------------ValretixVideoAd isReady---------------");
        Logger.debug(TAG, "[BLOCK_ID] => " + blockId);
        boolean ready = false;
        do {
            if (null == AdType.context) {
                Log.e("tag_valretix", "Unknown error: The global context is null.");
                return false;
            }
            if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
                Log.w("tag_valretix", "Network disconnect!");
                break;
            }
            if (null == videoConfig) {
                Log.w("tag_valretix", "The initialization of video ads module has not be completed!");
                break;
            }
            if (!VideoAdProcessor.getInstance().canShow(blockId)) {
                Log.w("tag_valretix", "This block's impressions is out of limits.");
                break;
            }
            if (!VideoAdProcessor.getInstance().isPositionHit(blockId)) {
                Log.w("tag_valretix", "The block probability check does not pass.");
                break;
            }
            // hasReadyPlatform calls checkReady on each slot, which can move slots between LOADED
            // and FAILED as a side effect.
            ready = hasReadyPlatform(blockId);
            if (!ready) {
                loadConfig();
            }
        } while (false);
        readyMap.put(blockId, ready);
        Logger.debug(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + ready);
        return ready;
    }

    /**
     * Reacts only to the connectivity-change broadcast action, and only when both the global SDK
     * and this module are initialized and a network is up. It then reloads the config, which
     * preloads the slots again.
     */
    public void onNetworkMessage(String action) {
        if (!ValretixAds.isInitialized()) {
            Logger.debug(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!initialized) {
            Logger.debug(TAG, "ValretixVideoAd onMessageReceived is not initialized");
            return;
        }
        do {
            if (null == action) {
                Logger.warn(TAG, "onMessageReceived params error!!!");
                break;
            }
            if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                return;
            }
            if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
                return;
            }
            loadConfig();
        } while (false);
    }

    public void reset() {

    }

    /**
     * 以平台名为键，返回各平台是否就绪的 JSON
     */
    public String getPlatformReadyState() {
        // Keys are platformName rather than platformKey, so two aliases of one platform share an
        // entry, and an entry already true is not overwritten. Only uncapped ready slots are
        // gathered, so platforms that are not ready are missing from the JSON rather than false;
        // with none ready the result is "{}".
        Map<String, Boolean> stateMap = new HashMap<>();
        List<PlatformSlot> readyList = new ArrayList<>();
        if (priorPlatforms != null && priorPlatforms.size() > 0) {
            for (PlatformSlot slot : priorPlatforms.values()) {
                if (!isLimitReached(slot) && slot.checkReady()) {
                    readyList.add(slot);
                }
            }
        }
        if (genericPlatforms != null && genericPlatforms.size() > 0) {
            for (PlatformSlot slot : genericPlatforms.values()) {
                if (!isLimitReached(slot) && slot.checkReady()) {
                    readyList.add(slot);
                }
            }
        }
        if (!readyList.isEmpty()) {
            for (PlatformSlot slot : readyList) {
                Boolean ready = stateMap.get(slot.platformName);
                if (ready != null && ready) {
                    continue;
                }
                // Calls checkReady a second time, so the value reflects the platform status at
                // this moment.
                stateMap.put(slot.platformName, slot.checkReady());
            }
        }
        return new JSONObject(stateMap).toString();
    }

    @Override
    public synchronized void onVideoStart(String callbackId) {
        Logger.debug(TAG, "onLenovoVideoStart: ourBlockId=" + callbackId);
        if (null != legacyListener) {
            legacyListener.onVideoStart(callbackId);
        }
    }

    @Override
    public synchronized void onAdLoadFailed(String callbackId,
                                            ValretixAdsError errorEnum, String errorMessage) {
        Logger.debug(TAG, "onAdLoadFailed: ourBlockId=" + callbackId
                + ", error=" + errorEnum + ", message=" + errorMessage);
        if (null != adsListener) {
            adsListener.onAdsFailure(callbackId, errorEnum, errorMessage);
        }
        if (null != legacyListener) {
            legacyListener.onAdsFailure(callbackId, errorEnum, errorMessage);
        }
    }

    @Override
    public synchronized void onAdLoaded(String callbackId) {
        Logger.debug(TAG, "onAdLoaded: ourBlockId=" + callbackId);
        if (null != adsListener) {
            adsListener.onAdsReady(callbackId);
        }
        if (null != legacyListener) {
            legacyListener.onAdsReady(callbackId);
        }
    }

    @Override
    public synchronized void onPlayFailed(String callbackId) {
        Logger.error(TAG, "onPlayFailed: ourBlockId=" + callbackId);
        if (null != adsListener) {
            adsListener.onAdsDismissed(callbackId, ValretixAds.FinishState.ERROR);
        }
        if (null != legacyListener) {
            legacyListener.onAdsDismissed(callbackId, ValretixAds.FinishState.ERROR);
        }
    }

    @Override
    public void onUnlockPlatform(int loadId) {

    }

    @Override
    public synchronized void onVideoClicked(String callbackId) {
        Logger.debug(TAG, "onVideoClicked: ourBlockId=" + callbackId);
        if (null != adsListener) {
            adsListener.onAdsClick(callbackId);
        }
        if (null != legacyListener) {
            legacyListener.onAdsClick(callbackId);
        }
    }

    @Override
    public synchronized void onVideoFinished(String callbackId, boolean isReward) {
        Logger.debug(TAG, "onVideoFinished: ourBlockId=" + callbackId + ", reward=" + isReward);
        if (null != adsListener) {
            adsListener.onAdsDismissed(callbackId, isReward ?
                    ValretixAds.FinishState.COMPLETED : ValretixAds.FinishState.SKIPPED);
        }
        if (null != legacyListener) {
            legacyListener.onAdsDismissed(callbackId, isReward ?
                    ValretixAds.FinishState.COMPLETED : ValretixAds.FinishState.SKIPPED);
        }
    }

    @Override
    public synchronized void onVideoStarted(String callbackId, String tpName) {
        Logger.debug(TAG, "onVideoStarted: ourBlockId=" + callbackId + ", platform=" + tpName);
        if (null != adsListener) {
            adsListener.onAdsPresent(callbackId);
        }
        if (null != legacyListener) {
            legacyListener.onAdsPresent(callbackId);
        }
    }

    /**
     * Replaces the weak reference rather than updating it; the old reference is cleared first.
     */
    private void setActivity(Activity activity) {
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Reuses the slot's platform instance or asks VideoCacheKey to create one. If none can be had,
     * the slot gets a CONFIG_DATA_ERROR failure, which also sends event 12 to onEvent.
     */
    private void preloadPlatform(final PlatformSlot slot) {
        String platformName = slot.platformName;
        String slotId = slot.slotId;
        String placementId = slot.placementId;
        String platformAlias = slot.platformAlias;
        int sortNum = slot.priority;

        BaseVideoPlatform basePlatform = slot.platform;
        if (null == basePlatform) {
            basePlatform = VideoCacheKey.getInstance().createPlatform(platformName, slotId, placementId, platformAlias, sortNum);
        }
        if (null == basePlatform) {
            Logger.warn(TAG, "[PRELOAD] Can not find third-party video AD platform, platformName is " + platformName);
            slot.onAdLoadFailed("", ValretixAdsError.CONFIG_DATA_ERROR, "No platform " + platformName);
            return;
        }
        // LOADING and READY skip the preload so a load in progress or a cached ad is not
        // restarted.
        int pStatus = basePlatform.getStatusCode();
        // STATUS_READY is what checkReady treats as loaded. A slot whose load has run past
        // LOAD_TIMEOUT_MS is preloaded again even if its platform still reports a busy status.
        if ((pStatus != BaseVideoPlatform.STATUS_LOADING
                && pStatus != BaseVideoPlatform.STATUS_READY)
                || slot.isLoadTimedOut()) { // 平台不在加载中也未就绪，或者加载超时，就执行预加载
            if (activityRef != null && activityRef.get() != null) {
                AdChecker.getInstance().report(basePlatform, "加载");
                String pConfig;
                // A platform whose name ends with "_YS" gets a JSON config built from the global
                // settings, with the placement id as appSecret. Every other platform gets the raw
                // placement id.
                if (platformName.endsWith("_YS")) {
                    pConfig = buildPlatformConfigJson(placementId);
                } else {
                    pConfig = placementId;
                }
                // The platform must be attached first, because slot.preload reports a failure when
                // its platform is null.
                slot.setPlatform(basePlatform);
                slot.preload(activityRef.get(), pConfig);
            } else {
                Log.e("tag_valretix", "The current activity is destroyed!");
                Logger.warn(TAG, "[PRELOAD] Activity is destroyed, the platform " + platformName + " preloading interrupt.");
                slot.onAdLoadFailed("", ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            }
        } else {
            Logger.debug(TAG, String.format("[PRELOAD] The platform %s(prior? %s) is loading or loaded, skip preload.",
                    slot.platformName, slot.prior));
        }
    }

    /**
     * Synchronized with releaseCurrent so that currentPlatform and the slot's callbackId change
     * together.
     */
    private synchronized void setCurrentPlatform(String callbackId, PlatformSlot slot) {
        slot.setCallbackId(callbackId);
        currentPlatform = slot;
        loadPending.set(true);
    }

    /**
     * A networkLimit of 0 allows only Wi-Fi; any other value accepts any connected network. Each
     * failing branch tells both Ads listeners and, while a load is pending, VideoAdListener.
     */
    private boolean checkNetwork(GlobalSettings settings) {
        if (NetworkUtil.isNetworkAvailable(AdType.context)) {
            if (settings.getNetworkLimit() != 0
                    || NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(AdType.context)) {  // 策略为0时仅限wi-fi
                return true;
            } else {
                Log.e("tag_valretix", "Network type mismatch.");
                notifyNetworkMismatch();
            }
        } else {
            Log.e("tag_valretix", "Network disconnect!");
            notifyNetworkDisconnect();
        }
        return false;
    }

    /**
     * Builds the key for per-platform impression counts. Example: name "X" gives "videoXpriorit"
     * when prior and "videoX" when not. reportImpression and the cap checks must build the same
     * key.
     */
    private static String buildStatKey(String name, boolean prior) {
        StringBuilder builder = new StringBuilder();
        if (prior) {
            builder.append("video");
            builder.append(name);
            builder.append("priorit");
        } else {
            builder.append("video");
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Does not clear loadPending, so each failure while pending reaches the listener, and a later
     * success is still delivered.
     */
    private synchronized void notifyLoadFailure(int errorCode, String errorMsg) {
        if (loadPending.get()) {
            Logger.debug(TAG, "New failure callback : "
                    + "errorCode = " + errorCode + ", errorMsg=" + errorMsg);
            if (null != videoListener) {
                videoListener.onAdLoadFailed(errorCode, errorMsg);
            }
        }
    }

    /**
     * The block id is attached only when it is non-empty; the init event "15" passes "" and so has
     * none.
     */
    private void reportEvent(String eventType, String blockId) {
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setEventType(eventType);
        if (!TextUtils.isEmpty(blockId)) {
            event.setBlockId(blockId);
        }
        AdEventReporter2.getInstance().reportRewardVideo(event);
    }

    /**
     * A limit of 0 or below means uncapped. Example: limit 3 with a count of 3 means the limit is
     * reached.
     */
    private boolean isLimitReached(PlatformSlot slot) {
        return (slot.impressionLimit > 0
                && BlockRegistry.getShowLimit(buildStatKey(
                slot.platformName, slot.prior)).getCount() >= slot.impressionLimit);
    }

    /**
     * Scans only generic slots and keeps those under their cap that report ready. A negative
     * impressionLimit matches neither branch, so such a slot is neither listed nor counted as
     * capped.
     */
    private List<PlatformSlot> collectAvailable(String blockId, boolean reportAllCapped) {
        if (genericPlatforms.size() > 0) {
            List<PlatformSlot> list = new ArrayList<>();
            int cappedCount = 0;
            for (PlatformSlot slot : genericPlatforms.values()) {
                ShowLimit showLimit = BlockRegistry.getShowLimit(
                        buildStatKey(slot.platformName, false));
                if (slot.impressionLimit == 0 // 计数标识为0
                        || slot.impressionLimit > 0 // 计数上限大于0
                        && showLimit.getCount() < slot.impressionLimit) { // 当前计数小于计数上限
                    if (!slot.prior && slot.checkReady()) { // 事件 & 状态 检查
                        list.add(slot);
                    }
                } else if (slot.impressionLimit > 0
                        && showLimit.getCount() >= slot.impressionLimit) { // 当前计数超过计数上限
                    cappedCount++;
                }
            }
            // Reports only when reportAllCapped is set (the isReady path) and every generic slot
            // has reached its positive cap. A slot with no cap keeps the count below the map size.
            if (reportAllCapped && cappedCount > 0 && cappedCount == genericPlatforms.size()) {
                reportEvent("1706", blockId);
            }
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Returns "" when the global settings are null or the JSON cannot be built. It relies on
     * videoConfig being set, which holds because it runs only after a successful config load.
     */
    private String buildPlatformConfigJson(String appSecret) {
        String platformConfig = "";
        GlobalSettings settings = videoConfig.getGlobalSettings();
        if (null != settings) {
            try {
                JSONObject configJson = new JSONObject();
                configJson.put("appSecret", appSecret);
                configJson.put("time", settings.getTime());
                configJson.put("htmlUrl", settings.getHtmlUrl());
                platformConfig = configJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error(TAG, "The third-party video platform is XXX_YS, but global config is null.");
        }
        return platformConfig;
    }

    /**
     * Creates the Handler once, bound to the main looper whatever thread init runs on.
     */
    private void ensureHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Called from checkNetwork when Wi-Fi is required but another network type is active. The two
     * Ads listeners receive an empty block id.
     */
    private void notifyNetworkMismatch() {
        if (null != adsListener) {
            adsListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        if (null != legacyListener) {
            legacyListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        notifyLoadFailure(3003, "Network type mismatch.");
    }

    /**
     * Any ready prior slot answers true at once. The generic scan, and its possible "1706" report,
     * runs only when no prior slot is ready.
     */
    private boolean hasReadyPlatform(String blockId) {
        return collectPriorReady().isEmpty()
                ? !collectAvailable(blockId, true).isEmpty()
                : true;
    }

    /**
     * The prior list is sorted by ascending sortOrder, so index 0 is the slot with the smallest
     * value.
     */
    private PlatformSlot choosePlatform(String blockId) {
        List<PlatformSlot> readyList = collectPriorReady();
        return readyList.isEmpty()
                ? pickWeighted(blockId, collectAvailable(blockId, false))
                : readyList.get(0);
    }

    private void notifyNetworkDisconnect() {
        if (null != adsListener) {
            adsListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        if (null != legacyListener) {
            legacyListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        notifyLoadFailure(3002, "Network disconnect");
    }

    /**
     * Both outcomes arrive through the callback passed to VideoAdProcessor. A failure goes through
     * onConfigError, and a success builds the platforms if needed and preloads.
     */
    private synchronized void loadConfig() {
        VideoAdProcessor.getInstance().loadConfig(new ConfigCallback() {

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                onConfigError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Object... params) {
                // Platforms are built only until one build succeeds. Later config loads skip
                // straight to preloadAll with the maps from that first success. If the build
                // fails, configReady stays false and the next load replaces videoConfig and
                // builds again.
                if (null == videoConfig || !configReady) {
                    // A payload that is not a ConfigContainer is handled like a load failure, and
                    // videoConfig keeps its earlier value.
                    if (params[0] instanceof ConfigContainer) {
                        videoConfig = (ConfigContainer) params[0];
                    } else {
                        onFailure(5001, "Invalid config.");
                        return;
                    }
                    configReady = buildPlatforms();
                    if (!configReady) {
                        Log.w("tag_valretix", "No available platform.");
                        onFailure(2004, "No available platform.");
                        return;
                    }
                }
                preloadAll();
            }
        });
    }

    /**
     * Flattens the prior and general configs of every block into one list. It skips configs
     * without a name or slotId and keeps the first slot per key in each map. It returns false only
     * when there are no blocks or no configs; it returns true even if every config was skipped.
     */
    private boolean buildPlatforms() {
        List<AdBlock> blockList = videoConfig.getBlockList();
        if (blockList.isEmpty()) {
            return false;
        }
        List<PlatformConfig> allConfigs = new ArrayList<>();
        for (AdBlock block : blockList) {
            List<PlatformConfig> priorConfigs = block.getPriorPlatforms();
            if (priorConfigs != null && priorConfigs.size() > 0) {
                allConfigs.addAll(priorConfigs);
            }
            List<PlatformConfig> generalConfigs = block.getGeneralPlatforms();
            if (generalConfigs != null && generalConfigs.size() > 0) {
                allConfigs.addAll(generalConfigs);
            }
        }
        if (allConfigs.isEmpty()) {
            return false;
        }
        for (PlatformConfig config : allConfigs) {
            String name = config.getPlatformName();
            String key = PlatformKeys.buildKey(name, config.getPlatformAlias());
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(config.getSlotId())) {
                Logger.warn(TAG, "Can not find the platform " + name + "'s ad info.");
                continue;
            } else {
                PlatformSlot slot = new PlatformSlot(config);
                slot.setPriority(config.getPriority());
                // Registered twice on purpose: AdCallback calls reach the Ads listeners, and
                // EventSink events reach VideoAdListener.
                slot.setOuterListener(this);
                slot.setEventSink(this);
                if (config.isPrior()) {
                    if (priorPlatforms.containsKey(key)) {
                        continue;
                    }
                    priorPlatforms.put(key, slot);
                } else {
                    if (genericPlatforms.containsKey(key)) {
                        continue;
                    }
                    genericPlatforms.put(key, slot);
                }
            }
        }
        return true;
    }

    /**
     * Looks for a ready slot other than the one just shown, comparing platformKey. Slots whose
     * platform was never attached are skipped.
     */
    private boolean hasOtherReady() {
        if (priorPlatforms.size() > 0) {
            for (PlatformSlot slot : priorPlatforms.values()) {
                if ((currentPlatform == null || !currentPlatform.platformKey.equals(slot.platformKey))
                        && slot.platform != null
                        && slot.checkReady()) {
                    return true;
                }
            }
        }
        if (genericPlatforms.size() > 0) {
            for (PlatformSlot slot : genericPlatforms.values()) {
                if ((currentPlatform == null || !currentPlatform.platformKey.equals(slot.platformKey))
                        && slot.platform != null
                        && slot.checkReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A ready cached ad is reported through notifySuccess before the network check, so it is
     * announced even when preloading stops because of the network.
     */
    private void preloadAll() {
        if (hasOtherReady()) {
            notifySuccess("Anyone");
        }
        GlobalSettings settings = videoConfig.getGlobalSettings();
        if (!checkNetwork(settings)) {
            return;
        }
        for (PlatformSlot slot : priorPlatforms.values()) {
            if (slot.impressionLimit > 0) {
                ShowLimit showLimit = BlockRegistry.getShowLimit(
                        buildStatKey(slot.platformName, true));
                if (slot.impressionLimit <= showLimit.getCount()) {
                    Logger.debug(TAG, "[PRELOAD] Prior platform "
                            + slot.platformName + "'s impressions are out of limits, skip preload.");
                    // This made-up failure goes through recordFailure, so capped rounds also add
                    // to the slot's failure count and can start its cooldown.
                    slot.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                    continue;
                }
            }
            preloadPlatform(slot);
        }
        for (PlatformSlot slot : genericPlatforms.values()) {
            if (slot.impressionLimit > 0) {
                ShowLimit showLimit = BlockRegistry.getShowLimit(
                        buildStatKey(slot.platformName, false));
                if (slot.impressionLimit <= showLimit.getCount()) {
                    Logger.debug(TAG, "[PRELOAD] Generic platform "
                            + slot.platformName + "'s impressions are out of limits, skip preload.");
                    slot.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                    continue;
                }
            }
            preloadPlatform(slot);
        }
    }

    /**
     * Both Ads listeners get CONFIG_ERROR with an empty block id, and VideoAdListener gets the raw
     * numeric code.
     */
    private void onConfigError(int errorCode, String errorMessage) {
        if (null != adsListener) {
            adsListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, errorMessage);
        }
        if (null != legacyListener) {
            legacyListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, errorMessage);
        }
        notifyLoadFailure(errorCode, errorMessage);
    }

    /**
     * Returns only prior slots that are under their cap and ready. A slot with a negative limit is
     * left out.
     */
    private List<PlatformSlot> collectPriorReady() {
        if (priorPlatforms.size() > 0) {
            List<PlatformSlot> list = new ArrayList<>();
            for (PlatformSlot slot : priorPlatforms.values()) {
                ShowLimit showLimit = BlockRegistry.getShowLimit(
                        buildStatKey(slot.platformName, true));
                if (slot.impressionLimit == 0 // 计数标识为0
                        || slot.impressionLimit > 0 // 计数上限大于0
                        && showLimit.getCount() < slot.impressionLimit) {
                    if (slot.prior && slot.checkReady()) { // 事件 & 状态 检查
                        list.add(slot);
                    }
                }
            }
            // Collections.sort is stable, so slots with equal sortOrder keep the insertion order
            // of the LinkedHashMap.
            Collections.sort(list, priorityComparator);
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Clearing the slot's callbackId stops later events from that slot carrying the old block id.
     */
    private synchronized void releaseCurrent() {
        if (currentPlatform != null) {
            currentPlatform.clearCallbackId();
            currentPlatform = null;
        }
    }

    /**
     * The first success in a pending cycle clears loadPending; later successes are only swallowed
     * until showAd re-arms it.
     */
    private synchronized void notifySuccess(String callbackId) {
        if (loadPending.get()) {
            loadPending.set(false);
            Logger.debug(TAG, "New success callback : " + callbackId);
            if (null != videoListener) {
                videoListener.onAdLoaded();
            }
        }
    }

    @Override
    public void onEvent(PlatformEvent event) {
        // Locks the same monitor as the synchronized methods, so an event cannot interleave with
        // setCurrentPlatform or notifySuccess.
        synchronized (this) {
            Logger.debug(TAG, "New callback: EventId=" + event.getEventId());
            switch (event.getEventId()) {
                case 12: // 预加载失败
                    Logger.warn("视频广告加载失败：" + event.getBlockId());
                    // Counts slots that may still produce an ad: loaded, idle, or loading within
                    // the timeout. Example: with one slot failed and another loading for one
                    // minute, the count is 1 and nothing is reported; once both have failed, the
                    // 1001 failure goes out.
                    int availableCount = 0;
                    for (PlatformSlot slot : priorPlatforms.values()) {
                        if (!slot.isLoadTimedOut() && slot.state != PlatformSlot.STATE_FAILED) {
                            availableCount++;
                        }
                    }
                    for (PlatformSlot slot : genericPlatforms.values()) {
                        if (!slot.isLoadTimedOut() && slot.state != PlatformSlot.STATE_FAILED) {
                            availableCount++;
                        }
                    }
                    if (availableCount == 0) {
                        notifyLoadFailure(1001, "No AD ready.");
                    }
                    break;
                case 11: // 预加载成功
                    Logger.info("视频广告加载成功：" + event.getBlockId());
                    notifySuccess(event.getBlockId());
                    break;
                case 30: // 点击
                    Logger.error("点击视频成功：" + event.getBlockId());
                    if (videoListener != null) {
                        videoListener.onAdClicked(event.getBlockId());
                    }
                    break;
                case 40: // 平台解锁
                    // The current slot is released before reloading, so hasOtherReady in
                    // preloadAll can consider it again.
                    releaseCurrent();
                    loadConfig();
                    break;
                case 20: // 开始播放
                    Logger.error("视频广告开始播放：" + event.getBlockId());
                    if (videoListener != null) {
                        videoListener.onAdDisplayed(event.getBlockId());
                    }
                    break;
                case 21: // 播放失败
                    Logger.error("视频广告播放失败：" + event.getBlockId());
                    if (videoListener != null) {
                        videoListener.onAdError(event.getBlockId(), event.getErrorCode(), event.getErrorMessage());
                    }
                    break;
                case 22: // 关闭，有奖励
                    Logger.error("视频广告正常关闭，发放奖励：" + event.getBlockId());
                    if (videoListener != null) {
                        videoListener.onAdDismissed(event.getBlockId(), true);
                    }
                    break;
                case 23: // 关闭，无奖励
                    Logger.error("视频广告提前关闭，无奖励：" + event.getBlockId());
                    if (videoListener != null) {
                        videoListener.onAdDismissed(event.getBlockId(), false);
                    }
                    break;
            }
        }
    }

    /**
     * 记录视频平台的广告位信息、平台别名及加载状态
     */
    static class PlatformSlot implements AdCallback {
        /**
         * state moves IDLE to LOADING in preload, to LOADED or FAILED through callbacks or
         * checkReady, and back to IDLE after a play failure or a finish.
         */
        private static final int STATE_IDLE     = 0;
        private static final int STATE_LOADING  = 11;
        private static final int STATE_LOADED   = 12;
        private static final int STATE_FAILED   = 13;
        /**
         * Three consecutive failures block preload for 300000 ms from the third failure; only
         * onAdLoaded resets the count.
         */
        private static final int MAX_FAILURES = 3;
        private static final long FAILURE_COOLDOWN_MS = 5 * 60 * 1000;
        /**
         * A LOADING slot older than 180000 ms counts as timed out. preloadPlatform then loads it
         * again, and event 12 handling stops counting it as available.
         */
        private static final long LOAD_TIMEOUT_MS = 3 * 60 * 1000;
        /**
         * The block id of the show in progress. Emitted events carry this value rather than the
         * callback parameter.
         */
        private String callbackId;
        private String slotId;
        private String platformName;
        private String platformAlias;
        private String placementId;
        /**
         * Read by PriorityComparator; a smaller value means the slot is chosen first among ready
         * prior slots.
         */
        private int sortOrder;
        private double weight;
        /**
         * 0 means uncapped, and a positive value caps impressions counted under
         * buildStatKey(platformName, prior).
         */
        private int impressionLimit;
        /**
         * Built from name and alias; it identifies the slot when hasOtherReady compares against
         * the current one.
         */
        private final String platformKey;
        private boolean prior;
        private BaseVideoPlatform platform;
        private AdCallback outerListener;
        private EventSink eventSink;
        private int priority;
        private int failureCount = 0;
        private long failureTime = 0;
        /**
         * Volatile because callbacks from the platform and readiness checks from callers touch it
         * on different threads.
         */
        private volatile int state = STATE_IDLE;
        private long loadStartTime = 0;
        private String errorMessage;
        private int errorCode;
        private int retryCount = 0;

        PlatformSlot(PlatformConfig config) {
            slotId = config.getSlotId();
            placementId = config.getPlacementId();
            platformName = config.getPlatformName();
            platformAlias = config.getPlatformAlias();
            sortOrder = config.getPriority();
            weight = config.getWeight();
            impressionLimit = config.getImpressionLimit();
            platformKey = PlatformKeys.buildKey(platformName, platformAlias);
            prior = config.isPrior();
        }

        /**
         * Counts both the block and the per-platform stat key; the platform key is the one the cap
         * checks read.
         */
        private void reportImpression(String blockId) {
            BlockRegistry.recordImpression(blockId);
            BlockRegistry.recordImpression(buildStatKey(platformName, prior));
        }

        private boolean isCoolingDown() {
            return failureCount >= MAX_FAILURES
                    && System.currentTimeMillis() - failureTime < FAILURE_COOLDOWN_MS;
        }

        /**
         * Example: the third failure at time T stamps failureTime as T, so isCoolingDown holds
         * until T + 300000 ms.
         */
        private void recordFailure() {
            failureCount++;
            if (failureCount == MAX_FAILURES) {
                failureTime = System.currentTimeMillis();
            }
        }

        void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * During cooldown the refusal is reported as a failure, which itself raises failureCount.
         * The LOADING state and start time are set before the platform call so the timeout is
         * measured from here.
         */
        public void preload(Activity activity, String config) {
            if (null != platform) {
                if (isCoolingDown()) {
                    Logger.warn(TAG, "Too many failures, please try again later.");
                    onAdLoadFailed(platformAlias, ValretixAdsError.INTERNAL_ERROR, "Too many failures, please try again later.");
                    return;
                }
                state = STATE_LOADING;
                loadStartTime = System.currentTimeMillis();
                platform.preload(activity, slotId, platformAlias, config, this);
            } else {
                Logger.warn(TAG, "Third-party platform instance is null.");
                onAdLoadFailed(platformAlias, ValretixAdsError.INTERNAL_ERROR, "Third-party platform instance is null.");
            }
        }

        void setOuterListener(AdCallback listener) {
            outerListener = listener;
        }

        void setEventSink(EventSink sink) {
            eventSink = sink;
        }

        void setPlatform(BaseVideoPlatform platform) {
            this.platform = platform;
        }

        synchronized void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }

        /**
         * Not a pure query: it brings the cached state in line with the platform. A LOADED slot
         * whose platform no longer reports STATUS_READY is downgraded to FAILED, and a slot whose
         * platform reports it is promoted to LOADED. Every caller that filters on readiness
         * therefore also mutates state.
         */
        public boolean checkReady() {
            if (null == platform) return false;
            boolean ready = state == STATE_LOADED;
            if (ready) {
                if (platform.getStatusCode() != BaseVideoPlatform.STATUS_READY) {
                    state = STATE_FAILED;
                    ready = false;
                }
            } else {
                ready = platform.getStatusCode() == BaseVideoPlatform.STATUS_READY;
                if (ready) {
                    state = STATE_LOADED;
                }
            }
            return ready;
        }

        /**
         * A slot with no platform reports a play failure instead of showing anything.
         */
        public void show(Activity activity, String callbackId) {
            if (null != platform) {
                platform.show(activity, platformAlias, callbackId);
            } else {
                onPlayFailed(callbackId);
            }
        }

        /**
         * Example: a load started at T counts as timed out from T + 180000 ms, but only while the
         * state is still LOADING.
         */
        public boolean isLoadTimedOut() {
            return state == STATE_LOADING
                    && System.currentTimeMillis() - loadStartTime >= LOAD_TIMEOUT_MS;
        }

        synchronized void clearCallbackId() {
            this.callbackId = null;
        }

        @Override
        public void onVideoStart(String callbackId) {
            if (outerListener != null) {
                outerListener.onVideoStart(callbackId);
            }
        }

        @Override
        public void onAdLoadFailed(String callbackId, ValretixAdsError errorEnum, String errorMessage) {
            recordFailure();
            state = PlatformSlot.STATE_FAILED;
            // The error code reported upward is the enum ordinal, so it changes if ValretixAdsError
            // constants are reordered.
            this.errorCode = errorEnum.ordinal();
            this.errorMessage = errorMessage;
            AdChecker.getInstance().report(platform, "失败", errorMessage);
            if (null != outerListener) {
                outerListener.onAdLoadFailed(callbackId, errorEnum, errorMessage);
            }
            if (null != eventSink) {
                // 回调给策略
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        12,
                        platformKey,
                        errorCode,
                        this.errorMessage));
            }
        }

        @Override
        public void onAdLoaded(String callbackId) {
            // A success clears the failure streak, so a later failure starts the count from one.
            failureCount = 0;
            failureTime = 0;
            state = PlatformSlot.STATE_LOADED;
            AdChecker.getInstance().report(platform, "就绪");
            if (null != outerListener) {
                outerListener.onAdLoaded(callbackId);
            }
            if (null != eventSink) {
                // 回调给策略
                eventSink.onEvent(new PlatformEvent(11, platformKey));
            }
        }

        @Override
        public void onPlayFailed(String callbackId) {
            state = STATE_IDLE;
            errorCode = ValretixAdsError.SHOW_ERROR.ordinal();
            errorMessage = "Video play failed.";
            if (null != outerListener) {
                outerListener.onPlayFailed(callbackId);
            }
            if (null != eventSink) {
                // 回调给策略
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        21,
                        platformKey));
            }
        }

        @Override
        public void onUnlockPlatform(int loadId) {
            Logger.debug(TAG, "The ad platform is playing or play completed, unlock platform and start next preload.");
            if (null != outerListener) {
                outerListener.onUnlockPlatform(loadId);
            }
            if (null != eventSink) {
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        40,
                        platformKey));
            }
        }

        @Override
        public void onVideoClicked(String callbackId) {
            if (null != outerListener) {
                outerListener.onVideoClicked(callbackId);
            }
            if (null != eventSink) {
                // 回调给策略
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        30,
                        platformKey));
            }
        }

        @Override
        public void onVideoFinished(String callbackId, boolean isReward) {
            // 广告播放结束，需要重置状态
            state = PlatformSlot.STATE_IDLE;
            if (null != outerListener) {
                outerListener.onVideoFinished(callbackId, isReward);
            }
            if (null != eventSink) {
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        isReward ? 22
                                : 23,
                        platformKey));
            }
        }

        @Override
        public void onVideoStarted(String callbackId, String tpName) {
            reportImpression(callbackId);
            if (null != outerListener) {
                outerListener.onVideoStarted(callbackId, platformName);
            }
            if (null != eventSink) {
                eventSink.onEvent(new PlatformEvent(this.callbackId,
                        20, // 视频广告开始播放
                        platformKey));
            }
        }
    }

    /**
     * Holder-class idiom: the instance is built when getInstance first touches this class, and JVM
     * class initialization makes that thread-safe.
     */
    static final class SingletonHolder {
        private static final VideoAdStrategy INSTANCE = new VideoAdStrategy();

        private SingletonHolder() {
        }
    }

    /**
     * Orders slots by ascending sortOrder. Nulls, equal objects and equal sortOrder all compare as
     * 0.
     */
    static class PriorityComparator implements Comparator<PlatformSlot> {

        @Override
        public int compare(PlatformSlot one, PlatformSlot two) {
            return compareByPriority(one, two);
        }

        public int compareByPriority(PlatformSlot one, PlatformSlot two) {
            if (null == one || null == two || one.equals(two)
                    || one.sortOrder == two.sortOrder)
                return 0;
            return one.sortOrder > two.sortOrder ? 1 : -1;
        }
    }
}
