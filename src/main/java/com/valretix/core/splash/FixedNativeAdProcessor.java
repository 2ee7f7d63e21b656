/*
 * Serves native ads for one block by choosing among a list of ad platforms. load checks the block
 * config, impression limits, network state and a cache of platforms that already loaded, then
 * starts every idle platform at once. Each platform reports to one shared ProcessorEventListener,
 * which counts outstanding loads, caches successful platforms and hands the first usable one to
 * the request. Results reach the caller only through the main-thread handler, which reads
 * currentRequest when the message is handled. A new load is refused while pendingRequest is set,
 * until start(null) clears it or three minutes pass since the last load.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.valretix.adutil.parser.ShowLimit;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdRequest;
import com.valretix.common.utils.HashUtils;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.common.utils.StringUtils;
import com.valretix.core.AdType;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AdBlock;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.GlobalSettings;
import com.valretix.core.config.PlatformConfig;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

import unnamed.AdSlot2;

public class FixedNativeAdProcessor {

    private final static String TAG = "ValretixAds_FixedNativeAdProcessor";

    /** The request has not been completed in 3 minutes. **/
    private final static long TIMEOUT_NANOS = 3 * 60 * 1000000000L;

    /**
     * Both message codes go to the same handler, which reads currentRequest, so the payload goes
     * to whichever request is current when the message is handled.
     */
    private final static int MSG_SUCCESS = 256;

    private final static int MSG_FAILURE = 257;

    private ConfigContainer supplierConfig;

    private String blockId;

    /**
     * Request whose listener receives results; it is replaced on every accepted load and set again
     * by start(null).
     */
    private AdSlot2 currentRequest;

    /**
     * Set while platform loads are in flight; while it is non-null, load() rejects further calls
     * until setCurrentRequest clears it or the timeout passes.
     */
    private volatile AdSlot2 pendingRequest;

    private ProcessorEventListener eventListener;

    /**
     * Platforms that finished loading but whose ad has not been handed out yet; an entry is
     * removed when its data is delivered, and later loads draw from here before any network
     * request.
     */
    private volatile Set<AbstractFixedNativePlatform> cachedPlatforms;

    /**
     * System.nanoTime of the last accepted load, read only while pendingRequest is set.
     */
    private long lastLoadTime = 0;

    private List<AbstractFixedNativePlatform> platforms;

    private static Set<LifecycleManager.Status> lifecycleStatuses = new HashSet<>();

    static {
        // Only resume and destroy are forwarded to platforms, so only these statuses are
        // registered with LifecycleManager.
        lifecycleStatuses.add(LifecycleManager.Status.ON_RESUME);
        lifecycleStatuses.add(LifecycleManager.Status.ON_DESTROY);
    }

    /**
     * Forwards activity resume and destroy to each platform that implements Resumable or
     * Destroyable; other platforms and statuses are ignored.
     */
    private LifecycleManager.LifecycleListener lifecycleListener = new LifecycleManager.LifecycleListener() {
        @Override
        public void onStatusChanged(LifecycleManager.Status status) {
            if (platforms == null || platforms.size() == 0) {
                return;
            }
            for (AbstractFixedNativePlatform platform : platforms) {
                if (status.equals(LifecycleManager.Status.ON_RESUME) && platform instanceof com.valretix.platform.events.Resumable) {
                    ((com.valretix.platform.events.Resumable)platform).onResume();
                } else if (status.equals(LifecycleManager.Status.ON_DESTROY) && platform instanceof com.valretix.platform.events.Destroyable) {
                    ((com.valretix.platform.events.Destroyable)platform).onDestroy();
                }
            }
        }
    };

    private Handler handler;

    FixedNativeAdProcessor(@NonNull String blockId, ConfigContainer supplierConfig,
            List<AbstractFixedNativePlatform> platformList) {
        this.blockId = blockId;
        this.supplierConfig = supplierConfig;
        this.platforms = platformList;
        eventListener = new ProcessorEventListener();
        cachedPlatforms = new HashSet<>();

        // Bound to the main looper, so listener callbacks always run on the main thread, whichever
        // thread called load or sendLoadFailed.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Reads the request when the message is handled, not when it was sent, so a load
                // accepted in between receives the earlier result.
                AdSlot2 myRequest = currentRequest;
                switch (msg.what) {
                    case MSG_SUCCESS:
                        if (null != myRequest && null != myRequest.getEventListener()) {
                            // event type 1: load success
                            myRequest.getEventListener().onEvent(new AdEvent(1, msg.obj));
                        }else {
                            Logger.error(TAG,
                                    "Fatal error: can not find user's request or listener instance.");
                        }
                        break;
                    case MSG_FAILURE:
                        if (null != myRequest && null != myRequest.getEventListener()) {
                            // event type 2: load failure
                            myRequest.getEventListener().onEvent(new AdEvent(2, msg.obj));
                        }else {
                            Logger.error(TAG,
                                    "Fatal error: can not find user's request or listener instance.");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Copies only the options from the caller's request and puts in this processor's block ID, so
     * every platform is asked for the same block.
     */
    private static AdRequest buildRequest(String blockId, AdRequest src) {

        return new AdRequest.Builder()
            .setBlockId(blockId)
            .setOptions(src.getOptions())
            .build();
    }

    /**
     * Sorts the list in place by ascending priority value and takes the first; for priorities 3, 1
     * and 2 the platform with 1 wins.
     */
    private AbstractFixedNativePlatform pickPriorPlatform(List<AbstractFixedNativePlatform> platformList) {

        if (platformList.size() > 0) {
            Collections.sort(platformList, new PriorityComparator());
            return platformList.get(0);
        }

        return null;
    }

    /**
     * Returns null for an empty list, otherwise a weighted random pick.
     */
    private AbstractFixedNativePlatform pickFallbackPlatform(
            List<AbstractFixedNativePlatform> platformList) {

        if (platformList.size() > 0) {
            return pickWeightedPlatform(platformList);
        }

        return null;
    }

    /** Picks a platform at random, weighted by the rate of each platform's supplier config. */
    private AbstractFixedNativePlatform pickWeightedPlatform(
            List<AbstractFixedNativePlatform> platformList) {

        if (null == platformList || platformList.isEmpty()) {
            return null;
        }

        if (platformList.size() == 1) {
            return platformList.get(0);
        }

        // Each platform gets the range from the previous bound up to its cumulative weight * 100.
        // With weights 0.2 and 0.5 the bounds are 20 and 70, so a draw from 0..69 picks the first
        // below 20 (20 of 70) and the second otherwise.
        float proportion = 0f;
        int[] scopeArr = null;

        try {
            int arrSize = platformList.size();
            scopeArr = new int[arrSize];
            double sum = 0;
            int maxInThisArr = 0;
            for (int i = 0; i < arrSize; i++) {
                if (platformList.get(i).getSupplierBlockInfo() != null) {
                    proportion = platformList.get(i).getSupplierBlockInfo().getWeight();
                } else {
                    // A platform with no supplier config keeps bound 0, so no draw ever falls in
                    // its range.
                    continue;
                }

                sum += proportion;
                scopeArr[i] = (int) (sum * 100);
                maxInThisArr = scopeArr[i];
            }
            Logger.debug(TAG, "The random seed：" + maxInThisArr);
            // If no platform has a weight, or the total times 100 is below 1, the bound is 0 and
            // nextInt throws, which the catch turns into a null result.
            int randomNum = new Random().nextInt(maxInThisArr);
            Logger.debug(TAG, "The random value：" + randomNum);
            for (int i = 0; i < arrSize; i++) {

                if (randomNum < scopeArr[i]) {
                    return platformList.get(i);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a JSON object whose keys are the masked names of the cached platforms, each mapped to
     * true, e.g. {"A":true}; repeated names collapse into one key and an empty cache gives {}.
     */
    public synchronized String getCachedPlatformNames() {
        if (null != cachedPlatforms) {
            Iterator<AbstractFixedNativePlatform> iterator = cachedPlatforms.iterator();
            Map<String, Boolean> map = new HashMap<>();
            while (iterator.hasNext()) {
                AbstractFixedNativePlatform temp = iterator.next();
                map.put(temp.getMaskPlatformName(), true);
            }

            return new JSONObject(map).toString();
        } else {
            return "";
        }
    }

    /**
     * Also clears pendingRequest, so every call here lets load() accept the next request.
     */
    private synchronized void setCurrentRequest(AdSlot2 req) {

        this.currentRequest = req;
        this.pendingRequest = null;
    }

    private synchronized void setPendingRequest(AdSlot2 req) {

        this.pendingRequest = req;
    }

    /**
     * True once 180 s have passed since lastLoadTime, which lets load() override a pendingRequest
     * that never completed.
     */
    private boolean isLoadTimedOut() {

        return System.nanoTime() - lastLoadTime >= TIMEOUT_NANOS;
    }

    /**
     * The suffix gives prior and non-prior entries of the same supplier different keys, so their
     * impressions are counted separately; the result of HashUtils.encode is the key used both for
     * recording impressions and for the supplier limit check.
     */
    private static String buildCacheKey(String blockId, String supplierId, boolean isPrior) {

        String str = blockId + supplierId;
        if (isPrior) {
            str += "priorit";
        }

        return HashUtils.encode(str);
    }

    /**
     * A single platform is returned whatever its prior flag. With several, a prior platform with
     * the lowest priority value wins, and only when there is none is a weighted pick made among
     * the rest.
     */
    private AbstractFixedNativePlatform selectPlatform(Set<AbstractFixedNativePlatform> platforms) {

        synchronized (this) {
            AbstractFixedNativePlatform finalPlatform = null;
            int size = platforms.size();
            if (size <= 0) {
                return null;
            } else if (size == 1) {
                return (AbstractFixedNativePlatform) platforms.toArray()[0];
            } else {
                List<AbstractFixedNativePlatform> priorities = new ArrayList<>();
                List<AbstractFixedNativePlatform> normals = new ArrayList<>();

                Iterator<AbstractFixedNativePlatform> it = platforms.iterator();
                while (it.hasNext()) {
                    AbstractFixedNativePlatform temp = it.next();
                    if (temp.isPrior()) {
                        priorities.add(temp);
                    } else {
                        normals.add(temp);
                    }
                }
                finalPlatform = pickPriorPlatform(priorities);
                if (null != finalPlatform) {
                    return finalPlatform;
                }

                return pickFallbackPlatform(normals);
            }
        }
    }

    /**
     * A configured limit of 0 means unlimited; otherwise the block counts as limited once its
     * recorded count reaches the limit, e.g. limit 3 and count 3 returns true.
     */
    private static boolean isBlockImpressionLimitReached(AdBlock block) {

        String curBlockId = block.getBlockId();
        ShowLimit showLimit = BlockRegistry.getShowLimit(curBlockId);
        int configedLimit = block.getImpressionLimit();

        Logger.debug(TAG, "The block(id = " + curBlockId + ") is limited to " + configedLimit + " impressions.");
        Logger.debug(TAG, "The block(id = " + curBlockId + ") has been shown " + showLimit.getCount() + " times.");

        if (configedLimit == 0 || showLimit.getCount() < configedLimit) {
            return false;
        }

        return true;
    }

    /**
     * A limit of 0 or below means unlimited; otherwise the count recorded under the
     * block-plus-supplier key is compared with it.
     */
    private static boolean isSupplierLimitReached(String blockId, PlatformConfig platform) {

        if (platform.getImpressionLimit() <= 0) {
            return false;
        }

        String platformBlockCacheKey = buildCacheKey(blockId, platform.getPlatformId(), platform.isPrior());

        if (BlockRegistry.getShowLimit(platformBlockCacheKey).getCount() >= platform.getImpressionLimit()) {
            return true;
        }

        return false;
    }

    /**
     * Platforms with status code 0, 3 or 4, or whose own timeout has passed, may be started again;
     * load() treats any other status as busy.
     */
    private static boolean isPlatformIdle(AbstractFixedNativePlatform platform) {
        int status = platform.getStatusCode();
        return (status == 0
                || status == 3
                || status == 4)
                || platform.isTimeout();
    }

    /**
     * Runs its checks in a fixed order, and each failing check ends the call with one error
     * through the handler: block ID mismatch or missing config gives 2005, block impression limit
     * 5003, no network 3002, and a non-Wi-Fi connection when the network limit is 0 gives 3003. A
     * cached platform is served before the network checks, so cached ads are delivered even
     * offline.
     */
    public void load(final Activity activity,final AdSlot2 request) {
        synchronized (this) {
            // A second load while platform loads are outstanding is dropped with no callback,
            // unless the previous accepted load began 180 s ago or more.
            if (pendingRequest != null && !isLoadTimedOut()) {
                Log.e("", "The last load request was not completed, please try again later.");
                return;
            }

            lastLoadTime = System.nanoTime();
            // Set before any check so that the failure messages below reach this request's
            // listener.
            setCurrentRequest(request);

            String blockId = request.getAdCallback().getBlockId();
            // An empty block ID on the request is accepted and this processor's block is used.
            if (!StringUtils.isEmpty(blockId) && !blockId.equals(this.blockId)) {
                Log.w("", "The block ID(" + blockId + ") does not be match or not exist.");
                setCurrentRequest(request);
                sendLoadFailed(new AdError(2005,""));
                return;
            }

            AdBlock appBlock = supplierConfig.getBlock(this.blockId);
            if (null == appBlock || platforms.size() == 0) {
                Logger.warn(TAG, "appBlock=" + appBlock + ", PlatformList=" + platforms);
                Log.w("", "The block ID(" + blockId + ") does not be match or not exist.");
                setCurrentRequest(request);
                sendLoadFailed(new AdError(2005,""));
                return;
            }

            if (isBlockImpressionLimitReached(appBlock)) {
                Logger.debug(TAG, "The impressions of block " + blockId + " is upper than limit.");
                setCurrentRequest(request);
                sendLoadFailed(new AdError(5003,""));
                return;
            }
            if (cachedPlatforms.size() > 0) {
                AbstractFixedNativePlatform selectedCachedNativePlatform = selectPlatform(
                        cachedPlatforms);
                if (selectedCachedNativePlatform != null) {
                    Logger.debug(TAG, "存在缓存，使用本地缓存...");
                    setCurrentRequest(request);
                    Message msg = handler.obtainMessage(MSG_SUCCESS);
                    msg.obj = selectedCachedNativePlatform.getNativeADData();
                    msg.sendToTarget();
                    // Removed after sending so the same ad data is not handed out again.
                    cachedPlatforms.remove(selectedCachedNativePlatform);
                    return;
                }
            }

            // 检查当前是否存在网络连接
            if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
                Log.w("", "No network connection!");
                setCurrentRequest(request);
                sendLoadFailed(new AdError(3002,""));
                return;
            }

            // 检查网络连接状态（流量/WIFI）
            GlobalSettings globalSettings = supplierConfig.getGlobalSettings();
            if (globalSettings != null && globalSettings.getNetworkLimit() == 0
                    && NetworkUtil.NetworkType.NETWORK_WIFI != NetworkUtil.getNetworkType(AdType.context)) {
                Log.w("", "Network type mismatch!");
                setCurrentRequest(request);
                sendLoadFailed(new AdError(3003,""));
                return;
            }
            // A platform over its own impression limit or still busy is skipped and only logged.
            List<AbstractFixedNativePlatform> needLoadPlatforms = new ArrayList<>();

            for (AbstractFixedNativePlatform platform : platforms) {
                String errorMsg = "";
                if (isSupplierLimitReached(this.blockId, platform.getSupplierBlockInfo())) {
                    errorMsg = "The impressions of platform " + platform.getMaskPlatformName() + " is upper than limit.";
                } else if (isPlatformIdle(platform)) {
                    needLoadPlatforms.add(platform);
                    continue;
                } else {
                    errorMsg = "The platform " + platform.getRealPlatformName() + "" + platform.getPlatformId()
                            + "] is loading or loaded.";
                }
                Logger.debug(TAG, errorMsg);
            }

            // 检查每个广告平台的状态，如果正在请求中和请求成功的，不再次发起请求，同时记录目标平台的数量
            if (needLoadPlatforms.size() > 0) {
                // The number of platforms started becomes the number of failures needed before a
                // 1001 error is sent.
                request.setStatus(needLoadPlatforms.size());
                setPendingRequest(request);
                eventListener.start(request);
            } else {
                // No platform is started and no callback is sent for this call; because
                // currentRequest now points at this request, results of loads still in flight may
                // be delivered to it.
                Logger.debug(TAG, "All AD platforms are loading or have loaded successfully.");
                return;
            }

            // 如果查询到该表示还未加载过集合中的任意一个，则依次调用
            for (final AbstractFixedNativePlatform pl : needLoadPlatforms) {
                // Platform loads always start on the main thread, directly when already there and
                // otherwise posted to the handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    loadPlatform(activity, request, pl);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadPlatform(activity, request, pl);
                        }
                    });
                }
            }
        }
    }

    /**
     * Registers the lifecycle listener for the activity on every platform load, then routes the
     * platform's events to the shared eventListener.
     */
    private void loadPlatform(final Activity activity,AdSlot2 request, AbstractFixedNativePlatform platform) {
        LifecycleManager.getInstance().register(activity, lifecycleStatuses, lifecycleListener);
        platform.setAdEventListener(eventListener);
        platform.loadAd(activity, buildRequest(blockId, (AdRequest) request.getAdCallback()));
    }
    /**
     * Goes through the handler, so the listener runs later on the main thread, outside load's
     * lock.
     */
    private void sendLoadFailed(Object result) {
        Message msg = handler.obtainMessage(MSG_FAILURE);
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * Orders by ascending getPriority; equal objects, missing configs or equal priorities compare
     * as 0.
     */
    static class PriorityComparator implements Comparator<AbstractFixedNativePlatform> {
        public int comparePriority(AbstractFixedNativePlatform o1, AbstractFixedNativePlatform o2) {
            if (null != o1 && null != o2 && !o1.equals(o2)) {
                PlatformConfig conf1 = o1.getSupplierBlockInfo();
                PlatformConfig conf2 = o2.getSupplierBlockInfo();
                if (conf1 != null && conf2 != null && !conf1.equals(conf2)) {
                    if (conf1.getPriority() != conf2.getPriority()) {
                        if (conf1.getPriority() > conf2.getPriority()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public int compare(AbstractFixedNativePlatform o1, AbstractFixedNativePlatform o2) {
            return comparePriority(o1, o2);
        }
    }

    /**
     * Shared by every platform of this processor. It tracks one request at a time, counts
     * outstanding platform loads and sends at most one success per request, guarded by resultSent.
     */
    class ProcessorEventListener implements AdEventListener {

        private volatile AdSlot2 request;

        /**
         * Number of platforms still expected to report; set by start(request) and decremented only
         * on failures, never on successes.
         */
        private volatile int pendingCount;

        private List<AdError> failures = new ArrayList<>(0);

        /**
         * When the last expected platform fails, it resets through start(null) and sends 1001; the
         * individual errors are only logged.
         */
        private synchronized void onPlatformLoadFailed(Object[] params) {
            pendingCount--;

            failures.add((AdError) params[0]);
            if (pendingCount <= 0) {
                Log.e("", "All platform load failed: " + failures.toString());
                start(null);
                sendLoadFailed(new AdError(1001,""));
            }
        }

        @Override
        public synchronized void onEvent(AdEvent event) {

            Object[] params = event.getParams();
            switch (event.getType()) {
                case 1: // load success
                    Logger.verbose(TAG, "AD platform load success callback, " + event);
                    // A success whose first parameter is not a platform falls through to the
                    // failure handling below with error -1.
                    if (null != params[0] && params[0] instanceof AbstractFixedNativePlatform) {
                        Logger.verbose(TAG, "11111111111111111111111");
                        synchronized (FixedNativeAdProcessor.this) {
                            // Every successful platform is cached, but only the first one after
                            // start(request) produces a result; later ones stay cached for the
                            // next load.
                            cachedPlatforms.add((AbstractFixedNativePlatform) params[0]);
                            // The platform handed out is chosen from the whole cache, so it may
                            // differ from the one that just loaded.
                            AbstractFixedNativePlatform platform = selectPlatform(
                                    cachedPlatforms);
                            if (null != platform) {
                                if (!resultSent) {
                                    resultSent = true;
                                    start(null);
                                    Message msg = handler.obtainMessage(MSG_SUCCESS);
                                    msg.obj = platform.getNativeADData();
                                    msg.sendToTarget();
                                    cachedPlatforms.remove(platform);
                                }
                            }
                            // Leaves the switch, skipping the failure path that follows.
                            break;
                        }
                    }
                    start(null);
                    onPlatformLoadFailed(new Object[]{new AdError(-1, "")});
                    break;
                case 2: // load failure
                    Logger.verbose(TAG, "AD platform load failed callback, " + event);
                    onPlatformLoadFailed(params);
                    break;
                // Event types 5 and 6 are ignored.
                case 5:
                case 6:
                    break;
                case 4: // display success
                    if (params[0] != null && params[0] instanceof AbstractFixedNativePlatform) {
                        AbstractFixedNativePlatform platform = (AbstractFixedNativePlatform) params[0];
                        // Records an impression both for the block and for the block-plus-supplier
                        // key, the two counts checked by isBlockImpressionLimitReached and
                        // isSupplierLimitReached.
                        BlockRegistry.recordImpression(blockId);
                        BlockRegistry.recordImpression(
                                buildCacheKey(blockId, platform.getPlatformId(),
                                        platform.isPrior()));
                    } else {
                        Logger.debug(TAG, "Display success, but no record.");
                    }
                    break;
                // Any unknown event type is handled as a failed platform load with error -1.
                default:
                    start(null);
                    onPlatformLoadFailed(new Object[]{new AdError(-1, "")});
                    break;
            }
        }

        /**
         * Prevents a second success for the same request; only start(request) resets it.
         */
        private volatile boolean resultSent;

        private AdEventListener listener;

        /**
         * With a request, prepares the listener for a new round of loads. With null, it ends the
         * round by making the tracked request current again, which also clears pendingRequest so
         * load() accepts the next call.
         */
        public void start(AdSlot2 request) {
            String statusInfo;
            if (request != null) {
                pendingCount = request.getStatus();
                listener = request.getEventListener();
                this.request = request;
                resultSent = false;
                failures.clear();
                statusInfo = pendingCount + "";
            } else {
                setCurrentRequest(this.request);
                statusInfo = "重置广告请求，等待下次请求到来！";
            }
            Logger.debug(TAG, statusInfo);
        }
    }
}
