package com.valretix.core.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.parser.ShowLimit;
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
import com.valretix.platform.events.Destroyable;
import com.valretix.platform.events.Resumable;
import com.valretix.platform.nativead.AbstractExpressNativePlatform;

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

/**
 * 信息流广告管理类
 * <p>
 * 主要负责：C2S请求的管理操作；
 * 缓存池的合理使用；
 *
 */
public class ExpressNativeAdProcessor {

    /**
     * Message : Load success
     */
    private static final int MSG_LOAD_SUCCESS = 0x0100;

    /**
     * Message : Load failed
     */
    private static final int MSG_LOAD_FAILED = 0x0101;

    /**
     * AD platform life cycle status, registered to LifecycleManager
     */
    private static Set<LifecycleManager.Status> LIFECYCLE_STATUSES;

    static {
        LIFECYCLE_STATUSES = new HashSet<>();
        LIFECYCLE_STATUSES.add(LifecycleManager.Status.ON_RESUME);
        LIFECYCLE_STATUSES.add(LifecycleManager.Status.ON_DESTROY);
    }

    /**
     * Request timeout threshold(3 minutes)
     */
    private static final long TIMEOUT_NANOS = 3 * 60 * 1000 * 1000 * 1000L;

    private static final String TAG = "ValretixAds_ExpressNativeAdProcessor";

    /**
     * App block ID, current business object
     */
    private String blockId;

    /**
     * The latest request, whose listener receives the load results
     */
    private AdSlot2 pendingRequest;

    /**
     * The request currently being served by the ad platforms, {@code null} once it is completed,
     * so that a new request can be accepted.
     */
    private volatile AdSlot2 activeRequest;

    /**
     * Record the C2S request start time, the time unit is nanosecond, for timeout determination.
     */
    private long requestStartTime = 0;

    /**
     * Configuration object
     */
    private ConfigContainer config;

    /**
     * Ad platform list
     */
    private List<AbstractExpressNativePlatform> platforms;

    /**
     * C2S asynchronous messaging engine
     */
    private Handler handler;

    /**
     * Platform instance cache pool
     */
    private volatile Set<AbstractExpressNativePlatform> cachedPlatforms;

    /**
     * Processor event listener
     */
    private ProcessorEventListener eventListener;

    /**
     * Ad platform life cycle listener
     */
    private LifecycleManager.LifecycleListener lifecycleListener = new LifecycleManager.LifecycleListener() {

        /**
         * Lifecycle status changed
         * @param status Target status
         */
        @Override
        public void onStatusChanged(LifecycleManager.Status status) {

            if (platforms == null || platforms.size() == 0) {
                return;
            }

            for (AbstractExpressNativePlatform platform : platforms) {

                if (status.equals(LifecycleManager.Status.ON_RESUME)) {

                    if (platform instanceof Resumable) {
                        ((Resumable) platform).onResume();
                    }
                } else  if (status.equals(LifecycleManager.Status.ON_DESTROY)) {

                    if (platform instanceof Destroyable) {
                        ((Destroyable) platform).onDestroy();
                    }
                }
            }
        }
    };

    /**
     * Comparator that is used to sort the list based on priorities of ad platforms.
     *
     * 优先级比较器，用于给广告平台列表排序
     *
     */
    static class PlatformPriorityComparator implements Comparator<AbstractExpressNativePlatform> {

        /**
         * Compare by priority
         * @param supplierA AD platform A
         * @param supplierB AD platform B
         * @return Priority default is {@code 0} mean they are equal, 1 means A > B, -1 means A < B.
         */
        public int compareByPriority(AbstractExpressNativePlatform supplierA, AbstractExpressNativePlatform supplierB) {

            if (supplierA == null || supplierB == null || supplierA.equals(supplierB)) {
                return 0;
            }

            PlatformConfig configA = supplierA.getSupplierBlockInfo();
            PlatformConfig configB = supplierB.getSupplierBlockInfo();

            if (configA == null || configB == null || configA.equals(configB) || configA.getPriority() == configB.getPriority()) {
                return 0;
            } else  if (configA.getPriority() > configB.getPriority()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(AbstractExpressNativePlatform a, AbstractExpressNativePlatform b) {
            return compareByPriority(a, b);
        }
    }

    /**
     * Initialize the ad processor when the config is ready
     *
     * @param blockId A valid app block ID
     * @param config Configuration object
     * @param platforms A valid platform list
     */
    ExpressNativeAdProcessor(@NonNull String blockId, ConfigContainer config, List<AbstractExpressNativePlatform> platforms) {

        this.blockId = blockId;
        this.config = config;
        this.platforms = platforms;

        eventListener = new ProcessorEventListener();

        cachedPlatforms = new HashSet<>();

        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                AdSlot2 request = pendingRequest;

                switch (msg.what) {

                    case MSG_LOAD_SUCCESS:

                        if (request != null && request.getEventListener() != null) {

                            AdEventListener listener = request.getEventListener();
                            listener.onEvent( new AdEvent(1, msg.obj));

                        } else {

                            Logger.error(TAG, "Fatal error: can not find user's request or listener instance.");
                        }

                        break;

                    case MSG_LOAD_FAILED:

                        if (request != null && request.getEventListener() != null) {

                            AdEventListener listener = request.getEventListener();
                            listener.onEvent( new AdEvent(2, msg.obj));

                        } else {

                            Logger.error(TAG, "Fatal error: can not find user's request or listener instance.");
                        }

                        break;

                    default:
                        // Do nothing...
                        break;
                }
            }
        };
    }

    /**
     * Indicate the app block whether it has reached the limit or not
     * @param appBlock The app block configuration object
     * @return {@code true} if its impressions is upper than impression limit, otherwise {@code false}.
     */
    private static boolean isBlockImpressionLimited(AdBlock appBlock) {

        String blockId = appBlock.getBlockId();
        ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
        int limit = appBlock.getImpressionLimit();
        int num = showLimit.getCount();

        Logger.debug(TAG, "The block(id = " + blockId + ") is limited to " + limit + " impressions.");
        Logger.debug(TAG, "The block(id = " + blockId + ") has been shown " + num + " times.");

        return limit != 0 && showLimit.getCount() >= limit;
    }

    /**
     * Returns {@code true} if a request served by this platform can be sent, otherwise {@code false}.
     *
     * @param platform A native ad platform object which has been parsed.
     * @return {@code true} if the request can start
     */
    private static boolean canLoad(AbstractExpressNativePlatform platform) {

        int status = platform.getStatusCode();

        return status == 0  ||
                status == 3  ||
                status == 4 ||
                platform.isTimeout();
    }

    /**
     * Indicate the platform whether it has reached the limit or not
     * @param blockId 广告位ID
     * @param supplierInfo 广告平台配置对象
     * @return {@code true} 如果该广告平台的展示量已经达到了限制之上。
     */
    private static boolean isPlatformImpressionLimited(String blockId, PlatformConfig supplierInfo) {

        return supplierInfo.getImpressionLimit() > 0 && BlockRegistry.getShowLimit(buildCacheKey(blockId,
                supplierInfo.getPlatformId(), supplierInfo.isPrior())).getCount() >= supplierInfo.getImpressionLimit();
    }

    /**
     * Build a request instance for C2S call
     * @param blockId App block ID
     * @param request Source request from user
     * @return New request object
     */
    private static AdSlot buildRequest(String blockId, AdSlot request) {

        return new AdSlot.Builder()

                .setBlockId(blockId)
                .setExpressSize(request.getExpressSize())
                .setAdCount(request.getAdCount())
                .build();
    }

    /**
     * Build the cache key based on block ID and platform ID
     * @param blockId App block ID
     * @param platformKey Ad supplier's key
     * @return The hashed key
     */
    private static String buildCacheKey(String blockId, String platformKey, boolean isPrior) {

        String source = blockId + platformKey;
        source = isPrior ? (source + "priorit") : source;

        return HashUtils.encode(source);
    }

    /**
     * Mark the request as the one being served by the ad platforms
     * @param request The request in progress
     */
    private synchronized void setActiveRequest(AdSlot2 request) {

        activeRequest = request;
    }

    /**
     * Set the request that receives the results and clear the active request
     * @param request The request to answer
     */
    private synchronized void setPendingRequest(AdSlot2 request) {

        pendingRequest = request;
        activeRequest = null;
    }

    /**
     * Select a platform at random, weighted by the configured weights
     * @param platforms Platform object list
     * @return The selected platform object, or {@code null}
     */
    private AbstractExpressNativePlatform selectWeightedPlatform(List<AbstractExpressNativePlatform> platforms) {
        if (platforms == null || platforms.isEmpty()) {
            return null;
        }
        if (platforms.size() == 1) {
            return platforms.get(0);
        }

        try {
            int size = platforms.size();
            int[] weights = new int[size];
            double weightSum = 0f;
            int totalWeight = 0;
            for (int i = 0; i < size; i++) {
                if (platforms.get(i).getSupplierBlockInfo() == null) {
                    continue;
                }
                float weight = platforms.get(i).getSupplierBlockInfo().getWeight();
                weightSum += weight;
                weights[i] = (int) (weightSum * 100);
                totalWeight=weights[i];
            }

            Logger.debug(TAG, "The random seed："+totalWeight );
            int randomWeight = new Random().nextInt(totalWeight);  // 生成随机数种子
            Logger.debug(TAG, "The random value："+randomWeight);

            for(int i=0; i < size;i++){
                if (randomWeight < weights[i]) {
                    return platforms.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 按优先级获取PriorAdSource中优先级最高的对象
     * @param priorityAdSources Ad Platform list by priority
     * @return Ad Platform object
     */
    private AbstractExpressNativePlatform selectPriorPlatform(List<AbstractExpressNativePlatform> priorityAdSources) {
        if (priorityAdSources.size() > 0) {
            Collections.sort(priorityAdSources, new PlatformPriorityComparator());
            return priorityAdSources.get(0);
        }
        return null;
    }

    /**
     * 保底广告源选择
     * @param sources 广告源列表
     * @return 广告平台对象
     */
    private AbstractExpressNativePlatform selectFallbackPlatform(List<AbstractExpressNativePlatform> sources) {
        if (sources.size() > 0) {
            return selectWeightedPlatform(sources);
        }
        return null;
    }

    /**
     * 按逻辑在缓存池中选择一个合理的对象。
     * @param platforms 缓存池对象
     * @return 一个合理的广告平台对象
     */
    private AbstractExpressNativePlatform selectPlatform(Set<AbstractExpressNativePlatform> platforms) {
        synchronized (this) {

            if (platforms.size() <= 0) {
                return null;
            } else if (platforms.size() == 1) {
                return (AbstractExpressNativePlatform)platforms.toArray()[0];
            }

            List<AbstractExpressNativePlatform> priorityAdSources = new ArrayList<>();
            List<AbstractExpressNativePlatform> fallbackAdSources = new ArrayList<>();

            for (AbstractExpressNativePlatform platform : platforms) {

                if (platform.isPrior()) {
                    priorityAdSources.add(platform);
                } else {
                    fallbackAdSources.add(platform);
                }
            }

            AbstractExpressNativePlatform priorSource = selectPriorPlatform(priorityAdSources);

            return priorSource == null ? selectFallbackPlatform(fallbackAdSources) : priorSource;
        }
    }

    /**
     * 返回本地广告源标识列表
     *
     * @return String json 格式 例： "VUNGO":true,
     */
    public synchronized String getCachedPlatformNames() {
        if (cachedPlatforms != null) {
            Iterator<AbstractExpressNativePlatform> iterator =  cachedPlatforms.iterator();

            Map<String, Boolean> map = new HashMap<>();
            while (iterator.hasNext()) {
                map.put(iterator.next().getMaskPlatformName(), true);
            }
            return new JSONObject(map).toString();
        }
        return "";
    }

    /**
     * Load platform instances
     * @param sourceRequest Source request
     * @param platforms Platform instance list
     */
    private void loadPlatforms(Activity activity, AdSlot2 sourceRequest, List<AbstractExpressNativePlatform> platforms) {

        for (AbstractExpressNativePlatform platform : platforms) {
            LifecycleManager.getInstance().register(activity, LIFECYCLE_STATUSES, lifecycleListener);
            platform.setAdEventListener( eventListener);
            platform.loadAd(activity, buildRequest(blockId, (AdSlot) sourceRequest.getAdCallback()));
        }
    }

    /**
     * Send load failed message to handler
     *
     * @param obj Failed message
     */
    private void sendLoadFailed(Object obj) {

        Message msg = handler.obtainMessage(MSG_LOAD_FAILED);
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * 检测网络类型
     *
     * @param sourceRequest The current request AdSlot2 object
     * @return {@code true} 网络正常返回，false，限制状态
     */
    private boolean checkNetworkAvailable(AdSlot2 sourceRequest) {
        AdError resultInfo;

        if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
            Log.w("", "No network connection!");
            setPendingRequest(sourceRequest);
            resultInfo = new AdError(3002, "");
        } else {

            GlobalSettings adGlobalSettings = config.getGlobalSettings();
            if (adGlobalSettings != null && adGlobalSettings.getNetworkLimit() == 0) {

                if (NetworkUtil.NetworkType.NETWORK_WIFI != NetworkUtil.getNetworkType(AdType.context)) {
                    Log.w("", "Network type mismatch!");
                    setPendingRequest(sourceRequest);
                    resultInfo = new AdError(3003, "");
                } else {
                    return true;
                }

            } else {
                return true;
            }
        }
        sendLoadFailed(resultInfo);
        return false;
    }

    /**
     * 广告处理上下文专用事件监听者
     */
    class ProcessorEventListener implements AdEventListener {

        private volatile AdSlot2 currentRequest;

        private AdEventListener delegate;

        private volatile int loadedCount;

        private volatile boolean loadCompleted;

        private List<AdError> failures = new ArrayList<>(0);

        /**
         * 重置广告请求
         * @param request 新的请求
         */
        public void resetRequest(AdSlot2 request) {

            StringBuilder builder = new StringBuilder();

            if (request != null) {
                loadedCount = request.getStatus();
                delegate = request.getEventListener();
                currentRequest = request;
                // 重置请求时，需要完整的请求完成所有平台请求后才能继续往下走
                loadCompleted = false;
                failures.clear();
                builder.append(loadedCount);
            } else {
                setPendingRequest(currentRequest);
                builder.append("重置广告请求，等待下次请求到来！");
            }

            Logger.debug(TAG, builder.toString());
        }

        /**
         * 载入失败了
         * @param params extra data
         */
        private synchronized void onLoadFailed(Object[] params) {

            loadedCount--;
            failures.add((AdError)params[0]);

            if (loadedCount <= 0) {
                Log.e("", "All platform load failed: " + failures.toString());
                resetRequest(null);
                sendLoadFailed(new AdError(1001, ""));
            }
        }

        /**
         * Handle the event and deliver to user
         * @param event 事件对象
         */
        @Override
        public void onEvent(AdEvent event) {
            synchronized (this) {
                Object[] params = event.getParams();
                switch (event.getType()) {
                    case 1:
                        Logger.info(TAG, "AD platform load success callback, " + event);

                        if (params[0] != null && params[0] instanceof AbstractExpressNativePlatform) {
                            Logger.info(TAG, "11111111111111111111111");

                            synchronized (ExpressNativeAdProcessor.this) {

                                cachedPlatforms.add((AbstractExpressNativePlatform) params[0]);

                                AbstractExpressNativePlatform source = selectPlatform(cachedPlatforms);

                                if (source != null && !loadCompleted) {
                                    loadCompleted = true;

                                    resetRequest(null);
                                    Message msg = handler.obtainMessage(MSG_LOAD_SUCCESS);
                                    msg.obj = source.getNativeADData();
                                    msg.sendToTarget();

                                    cachedPlatforms.remove(source);
                                } else {
                                    Logger.info(TAG, "22222222222222222222222222");
                                    resetRequest(null);
                                    onLoadFailed(new Object[]{new AdError(-1, "")});
                                }
                            }
                        } else {
                            resetRequest(null);
                            onLoadFailed(new Object[]{new AdError(-1, "")});
                        }
                        break;

                    case 2:
                        Logger.info(TAG, "AD platform load failed callback, " + event);
                        onLoadFailed(params);
                        break;

                    case 4:

                        // Record this event if necessary
                        if (params[0] != null && (params[0] instanceof AbstractExpressNativePlatform)) {
                            AbstractExpressNativePlatform platform = (AbstractExpressNativePlatform) params[0];
                            BlockRegistry.recordImpression(blockId);
                            BlockRegistry.recordImpression(buildCacheKey(blockId, platform.getPlatformId(), platform.isPrior()));
                        } else {
                            Logger.debug(TAG, "Display success, but no record.");
                        }
                        break;

                    case 5:
                    case 6:
                        break;
                    default:
                        // 出错了
                        onLoadFailed(new Object[]{new AdError( -1, "")});
                        break;
                }
            }
        }
    }

    /**
     * 发送C2S请求
     *
     * @param activity    activity
     * @param sourceRequest 请求对象
     */
    public void loadAd(Activity activity, AdSlot2 sourceRequest) {
        synchronized (this) {
            if (activeRequest == null || isRequestTimedOut()) {

                requestStartTime = System.nanoTime();
                setPendingRequest(sourceRequest);

                String currentBlockId = sourceRequest.getAdCallback().getBlockId();

                if (!StringUtils.isEmpty(currentBlockId) && !currentBlockId.equals(blockId)) {
                    Log.w("", "The block ID(" + currentBlockId + ") does not be match or not exist.");
                    setPendingRequest(sourceRequest);
                    sendLoadFailed(new AdError(2005, ""));
                    return;
                }

                AdBlock appBlock = config.getBlock(blockId);

                if (appBlock == null || platforms.size() == 0) {
                    Logger.warn(TAG, "appBlock=" + appBlock + ", PlatformList=" + platforms);
                    Log.w("", "The block ID(" + currentBlockId + ") does not be match or not exist.");
                    setPendingRequest(sourceRequest);
                    sendLoadFailed(new AdError(2005, ""));
                    return;
                }

                if (isBlockImpressionLimited(appBlock)) {
                    Logger.debug(TAG, "The impressions of block " + currentBlockId + " is upper than limit.");
                    setPendingRequest(sourceRequest);
                    sendLoadFailed(new AdError(5003, ""));
                    return;
                }

                // 缓存池有可用对象
                if (cachedPlatforms.size() > 0) {

                    // 按逻辑从缓存池中选择一个对象
                    AbstractExpressNativePlatform selectedPlatform = selectPlatform(cachedPlatforms);

                    if (selectedPlatform != null ) {
                        Logger.debug(TAG, "Local cache exists, using local cache...");
                        setPendingRequest(sourceRequest);

                        Message msg = handler.obtainMessage(MSG_LOAD_SUCCESS);
                        msg.obj = selectedPlatform.getNativeADData();
                        msg.sendToTarget();
                        cachedPlatforms.remove(selectedPlatform);
                        return;
                    }
                }

                if (!checkNetworkAvailable(sourceRequest)) {
                    //检测网络出错
                    return;
                }

                // 开始从广告平台上请求
                List<AbstractExpressNativePlatform> platformsToLoad = new ArrayList<>();

                for (AbstractExpressNativePlatform platform : platforms) {
                    if (isPlatformImpressionLimited(blockId, platform.getSupplierBlockInfo())) {
                        Logger.debug(TAG, "The impressions of platform " + platform.getMaskPlatformName() + " is upper than limit.");
                    } else if (canLoad(platform)) {
                        platformsToLoad.add(platform);
                    } else {
                        Logger.debug(TAG, "The platform " + platform.getRealPlatformName() + "" + platform.getPlatformId() + "] is loading or loaded.");
                    }
                }

                if (platformsToLoad.size() > 0) {
                    sourceRequest.setStatus(platformsToLoad.size());
                    setActiveRequest(sourceRequest);
                    eventListener.resetRequest(sourceRequest);

                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        loadPlatforms(activity, sourceRequest, platformsToLoad);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadPlatforms(activity, sourceRequest, platformsToLoad);
                            }
                        });
                    }

                } else {
                    Logger.debug(TAG, "All AD platforms are loading or have loaded successfully.");
                }
            } else {
                Log.e("", "The last load request was not completed, please try again later.");
            }
        }
    }

    /**
     * Indicate the active object was timed out to reclaim or not
     * @return {@code true} if the previous request was timed out, meaning need to clear it.
     */
    private boolean isRequestTimedOut() {
        return System.nanoTime() - requestStartTime >= TIMEOUT_NANOS;
    }
}
