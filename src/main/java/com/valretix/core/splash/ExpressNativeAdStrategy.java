/*
 * Routes express native ad requests through a lazily loaded config to one processor per block ID.
 * loadAd wraps the caller's slot and listener in an AdSlot2 and asks configLoader for the config.
 * When the config is valid, it reports "02" once, builds PlatformGroups on first use, and hands
 * the request to the block's processor. When the config is invalid or fails to load, it posts a
 * type-2 AdEvent carrying the error and the request to messageHandler. handleMessage then takes
 * the request back out and calls its listener on the main thread. init records the activity for a
 * position and, on the first call only, reports status and starts the config load.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdPosition;
import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.MessageHandler;
import com.valretix.core.cache.ExpressNativeCacheKey;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.ExpressNativeAdConfigProcessor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.AdSlot2;

/**
 *  信息流广告策略管理类
 */
public class ExpressNativeAdStrategy implements MessageHandler.MessageListener {

    /**
     * Message : Ad load result return
     */
    private static final int MSG_LOAD_RESULT = 0x0010;

    /**
     * Config callback message
     */
    private static final int MSG_CONFIG_RESULT = MSG_LOAD_RESULT + 1;

    /**
     * 信息流策略管理对象实例
     */
    private static volatile ExpressNativeAdStrategy instance;

    private static final String TAG = "ValretixAds_ExpressNativeAdStrategy";

    /**
     * 是否初始化
     */
    private boolean initialized = false;

    /**
     * 广告配置工厂类
     */
    private ExpressNativeAdConfigProcessor configLoader;

    /**
     * 信息流广告处理者
     */
    private Map<String, ExpressNativeAdProcessor> processors;

    /**
     * 配置是否上报
     */
    private volatile boolean configReported = false;

    /**
     * 广告配置是否有效(是否可用).
     */
    private volatile boolean configValid = false;
        /**
         * 广告平台工厂类
         */
    private PlatformGroups platformGroups;

    /**
     * 用于处理异步消息
     */
    private MessageHandler messageHandler;

    /**
     * 信息流广告 Activity
     */
    private Map<AdPosition, WeakReference<Activity>> activityRefs;

    /**
     * Constructor
     */
    private ExpressNativeAdStrategy() {

        // Bound to the main looper, so config errors reach listeners on the main thread whichever
        // thread the config callback runs on.
        messageHandler = new MessageHandler(Looper.getMainLooper(), this);
        configLoader = new ExpressNativeAdConfigProcessor();

        activityRefs = new HashMap<>();
        // Keyed by block ID: each block keeps one processor, so its cache pool and active request
        // persist across loadAd calls.
        processors = new HashMap<>();
    }

    /**
     * 获取信息流策略器实例
     * @return 获取信息流策略器实例
     */
    public static ExpressNativeAdStrategy getInstance() {

        // Double-checked locking; the volatile field makes the fully constructed instance visible
        // to threads that skip the lock.
        if (instance == null) {

            synchronized (ExpressNativeAdStrategy.class) {

                if (instance == null) {

                    instance = new ExpressNativeAdStrategy();
                }
            }
        }

        return instance;
    }

    /**
     * 上报外部状态
     *
     * @param eventType 事件类型
     */
    private void reportStatus(String eventType) {
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent().setEventType(eventType);
        AdEventReporter2.getInstance().reportTemplateAd(event);
    }


    /**
     * 获取本地缓存渠道信息
     *
     * @param blockId 广告位ID
     * @return String json 格式
     */
    public String getCachedPlatformNames(String blockId) {
        // Returns an empty string until a successful load has created a processor for this block.
        ExpressNativeAdProcessor processor = processors.get(blockId);
        if (processor != null) {
            return processor.getCachedPlatformNames();
        }
        return "";
    }

    /**
     * 获取信息流广告
     *
     * @param activity  上下文
     * @param position  广告位置
     * @param slot      广告请求配置
     * @param listener  加载事件监听
     */
    public synchronized void loadAd(Activity activity, AdPosition position, AdSlot slot, AdEventListener listener) {

        AdSlot2 sourceRequest = new AdSlot2(position, 11, slot, listener);
        // This block ID selects, or creates, the processor that serves the request.
        final String blockId = sourceRequest.getAdCallback().getBlockId();
        Logger.info(TAG, "Start to load express native ads for block " + blockId);

        /**
         * Request configLoader if necessary
         */
        configLoader.loadConfig(new ConfigCallback() {

            /**
             * 配置成功后，获取配置文件
             * @param data 配置文件相关数据
             */
            @Override
            public void onSuccess(Object... data) {

                Logger.info(TAG, "Load config successfully, the current thread : " + Thread.currentThread().getName());
                ConfigContainer config = configLoader.getConfig();
                // Recomputed on every callback, so a config that later reports not loaded falls
                // into the error branch.
                configValid = config != null && config.isLoaded();

                if (configValid) {

                    Logger.debug(TAG, "Config is effective " + configLoader.getConfig().isLoaded());

                    // 上报状态
                    if (!configReported) {
                        // The flag is set before reporting, so "02" is sent once until a config
                        // failure resets it.
                        configReported = true;
                        reportStatus("02");
                    }

                    // 初始化广告平台分组
                    if (platformGroups == null) {
                        platformGroups = new PlatformGroups(config);
                    }

                    ExpressNativeAdProcessor processor = processors.get(blockId);

                    // A new processor captures the config and platform list current at this moment
                    // and keeps them for every later request on this block.
                    if (processor == null) {
                        processor = new ExpressNativeAdProcessor(blockId, config, platformGroups.getPlatforms(blockId));
                        processors.put(blockId, processor);
                    }

                    processor.loadAd(activity, sourceRequest);
                } else {
                    // config  返回，但是config无效
                    Logger.warn(TAG, "Network config already return, but it is invalid.");
                    // The request travels as the second event parameter so that handleMessage can
                    // find its listener; 5001 marks a returned but unusable config.
                    AdEvent event = new AdEvent(2,
                            new AdError(5001,""), sourceRequest);

                    Message message = messageHandler.obtainMessage(MSG_CONFIG_RESULT);
                    message.obj = event;
                    message.sendToTarget();
                }
            }

            /**
             * 配置错误。
             * @param errCode 错误码
             * @param errMessage 错误信息
             */
            @Override
            public void onFailure(int errCode,String errMessage) {
                Logger.info(TAG, "Failed to load config, the current thread : " + Thread.currentThread().getName());
                // Cleared so that the next valid config reports "02" again.
                configReported = false;
                AdEvent event = new AdEvent(2,
                        new AdError(errCode, errMessage), sourceRequest);
                Message message = messageHandler.obtainMessage(MSG_CONFIG_RESULT);
                message.obj = event;
                message.sendToTarget();
            }
        });
    }


    /**
     * 尝试连接服务器
     * 请优先调用此方法
     *
     * @param activity 上下文
     */
    public void init(AdPosition position, Activity activity) {
        Logger.info(TAG, "version:4.6.2.0 productName:ValretixExpressNativeAd");
        Logger.info(TAG, "----------ValretixExpressNativeAd INIT----------");
        // Stored on every call, even after initialization; a later call for the same position
        // replaces the earlier reference, and the weak reference does not keep the activity alive.
        activityRefs.put(position, new WeakReference<>(activity));
            // initialized is never reset in this class, so the reports and configLoader.load() run
            // only on the first init call.
            if (!initialized) {
                Logger.debug(TAG, "Ad platforms: " + ExpressNativeCacheKey.getInstance().getPlatformNames());
                initialized = true;

                // 上报状态
                reportStatus("15");
                configReported = false;
                reportStatus("01");
                // 请求配置文件
                configLoader.load();
        }
    }

    /**
     * Ad load result message handler
     *
     * @param msg Message object
     */
    @Override
    public void handleMessage(Message msg) {
        AdEventListener listener ;
        // Only config results are handled; messages with any other what value are ignored.
        if (msg.what == MSG_CONFIG_RESULT) {
            AdEvent event = (AdEvent)msg.obj;
            if (event != null && event.getParams() != null) {
                Object[] data = event.getParams();
                // Events without an AdSlot2 at index 1 are dropped silently, since there is no
                // listener to reach.
                if (data.length >1 && (data[1] instanceof AdSlot2)) {
                    AdSlot2 request = (AdSlot2)data[1];
                    // The request slot is cleared before delivery, so the listener receives the
                    // error event with null at index 1.
                    data[1] = null;
                    if (request.getEventListener() != null ) {
                        listener = request.getEventListener();
                        listener.onEvent(event);
                    }
                }
            }

        }
    }
}
