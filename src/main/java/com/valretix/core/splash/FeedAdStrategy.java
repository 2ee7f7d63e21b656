/*
 * Loads feed ads for each block. It fetches an aggregation config, turns it into per-block lists
 * of third-party traffic, then asks each platform adapter for ads and reports either the first
 * result or a combined error to the caller's listener. Callers run init first, which starts the
 * config request. loadAd then serves a cached result, loads the block at once when the config is
 * ready, or waits on a worker thread until config loading ends. Config and adapter callbacks post
 * their outcomes as messages to the main-looper handler, and handleMessage applies state changes
 * and calls the listeners there.
 */
package com.valretix.core.splash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.api.AdSlotConfig;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.MessageHandler;
import com.valretix.core.bean.AdRequest;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.cache.FeedCacheKey;
import com.valretix.core.config.ConfigManager;
import com.valretix.platform.adapter.AdAdapter;
import com.valretix.platform.events.PlatformKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedAdStrategy implements MessageHandler.MessageListener {
    private static final String TAG = "ValretixAds_FeedAdStrategy"; // 日志TAG

    private static final long CONFIG_TIMEOUT_MS = 5000; // 获取网络配置超时时间,毫秒
    private static final long LOAD_TIMEOUT_MS = 7000;

    /**
     * Codes 256 to 259 drive the config request lifecycle and 512 to 514 drive per-block loading.
     * All are posted to handler and dispatched in handleMessage.
     */
    private static final int MSG_REQUEST_CONFIG = 256; // 获取网络配置请求
    private static final int MSG_CONFIG_SUCCESS = 257; // 获取网络配置成功
    private static final int MSG_CONFIG_FAILURE = 258; // 获取网络配置失败
    private static final int MSG_CONFIG_TIMEOUT = 259; // 获取网络配置超时
    private static final int MSG_LOAD_BLOCK = 512; // 加载广告位
    private static final int MSG_PRELOAD_SUCCESS = 513; // 广告预加载成功消息
    private static final int MSG_PRELOAD_FAILURE = 514;// 广告预加载失败消息

    /**
     * requestConfig moves the state from INIT to LOADING, and handleMessage then moves it to READY
     * or FAILED. A config success that arrives after the timeout has fired can still move FAILED
     * to READY, because the cancelled timeout no longer guards it.
     */
    private static final int STATE_INIT = 0; // 初始化状态
    private static final int STATE_LOADING = 1; //正在加载网络配置
    private static final int STATE_READY = 2; // 网络配置已经成功加载
    private static final int STATE_FAILED = 3; // 网络配置加载失败
    private static final int MAX_PRELOAD_COUNT = 10;

    /**
     * Bundle keys for the data carried from the callbacks and worker thread to handleMessage.
     */
    private static final String KEY_BLOCK_ID = "__Block_Id__";
    private static final String KEY_PLATFORM_NAME = "__Platform_Name__";
    private static final String KEY_ERROR_CODE = "__Error_Code__";
    private static final String KEY_ERROR_MSG = "__Error_Msg__";

    /**
     * Volatile together with the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private static volatile FeedAdStrategy instance;
    /**
     * Guards only the one-time platform list log and the "15" event in init. The context is
     * replaced on every init call.
     */
    private boolean initialized = false; // 是否初始化过
    private Context context;
    private Handler handler;
    /**
     * Atomic because ConfigLoadTask reads it on its own thread while requestConfig and
     * handleMessage write it.
     */
    private AtomicInteger state = new AtomicInteger(STATE_INIT);

    // 网络配置解析之后成功的配置信息
    private AggregationConfigParser.RealConfig config;

    // 加载网络配置失败的错误码和错误信息,
    // 即当前整体和全局状态
    private int errorCode = -1;
    /**
     * ConfigLoadTask reads both when state is FAILED and sends them to the block's listener. 5004
     * marks a timeout, and the codes 5005 and 5006 stop that task from asking for the config
     * again.
     */
    private String errorMsg = "Unknown error!";

    // 广告位列表,key为我们的广告位ID,value为广告位信息
    private Map<String, AggregationConfigParser.AppBlockInfo> appBlocks = new LinkedHashMap<String, AggregationConfigParser.AppBlockInfo>();
    // 第三方应用列表,key为第三方平台名,value为第三方平台的应用信息
    private Map<String, AggregationConfigParser.ThirdPartyAppInfo> thirdPartyApps = new HashMap<String, AggregationConfigParser.ThirdPartyAppInfo>();

    // 广告位流量层级列表,key是我们的广告位ID,value是我们广告位对应的第三方广告流量配置
    private Map<String, List<AggregationConfigParser.BlockConfig>> blockConfigs = new HashMap<String, List<AggregationConfigParser.BlockConfig>>();

    // 广告平台列表,key是平台ID,value是广告平台实例
    private Map<String, AdAdapter> adapters = new HashMap<String, AdAdapter>();
    // 每个广告位针对我们该功能的第三方广告平台列表信息
    private Map<String, Set<String>> blockPlatformIds = new HashMap<String, Set<String>>();

    // 每个广告位是否正在加载
    private HashMap<String, Boolean> loadingBlocks = new HashMap<String, Boolean>();

    // 存放每个第三方平台请求到的广告数据,key为广告位ID
    private Map<String, ResultCache> pendingResults = new ConcurrentHashMap<String, ResultCache>();

    // 保存每个广告位的广告的一些配置信息
    private Map<String, AdSlotConfig> slotConfigs = new ConcurrentHashMap<String, AdSlotConfig>();

    // 保存每个广告位广告加载的回调监听器
    private Map<String, AdLoadListener> listeners = new ConcurrentHashMap<String, AdLoadListener>();
    // 保存每个广告位广告加载请求发出的数量,该数量在广告加载失败时减一
    private Map<String, AtomicInteger> pendingCounts = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Error text collected per block by appendStatus since the last resetBlock. It becomes the
     * message of the listener's onError once the outstanding count is 0.
     */
    private Map<String, StringBuilder> statusBuilders = new ConcurrentHashMap<String, StringBuilder>();

    /**
     * Used only to log how long the config request took, in handleMessage and in the timeout task.
     */
    private long startTime; // 开始请求网络配置时间
    private long lastRequestTime = 0;
    /**
     * Pending timeout for the current config request. It is set to null once it fires or a config
     * callback arrives.
     */
    private Runnable configTimeoutTask;
    /**
     * Guards pendingCounts, statusBuilders and the result handling in handleMessage, because
     * adapter error callbacks may change counts from any thread.
     */
    private Object lock = new Object();

    private FeedAdStrategy() {
        // Handler on the main looper with this instance as its listener, so the messages posted
        // below are handled on the main thread.
        handler = new MessageHandler(Looper.getMainLooper(), this);
    }

    public static FeedAdStrategy getInstance() {
        if (null == instance) {
            synchronized (FeedAdStrategy.class) {
                if (null == instance) {
                    instance = new FeedAdStrategy();
                }
            }
        }
        return instance;
    }

    /**
     * 加载广告位
     *
     * @param blockId
     */
    private void loadBlock(String blockId) {
        // resetBlock clears the error text and sets the outstanding count to 0 first, so each
        // early failure below reaches the listener as soon as it is handled. For example, with no
        // connection the listener gets onError(3002, {"null":Network disconnect}), because no
        // platform name is set.
        Logger.info(TAG, "准备加载广告: " + blockId);
        // 每次请求时重设相应的状态
        resetBlock(blockId);
        // 判断这个广告位ID是否在网络配置支持的列表中
        if (isBlockConfigured(blockId)) {
            // 判断当前网络是否可用
            if (!NetworkUtil.isNetworkAvailable(context)) {
                // Error 3002 means there is no connection at all. It is checked before the network
                // type.
                Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
                Bundle bundle = msg.getData();
                bundle.putString(KEY_BLOCK_ID, blockId);
                bundle.putInt(KEY_ERROR_CODE, 3002);
                bundle.putString(KEY_ERROR_MSG, "Network disconnect");
                msg.sendToTarget();
                return;
            }
            // 判断当前网络是否跟服务器协商的网络类型一致,
            // supportNetworkType为0时仅支持wifi
            if (0 == config.globalConfig.supportNetworkType) {
                // Any other value of supportNetworkType skips this check. With 0, a mobile
                // connection fails with 3003.
                if (NetworkUtil.getNetworkType(context) != NetworkUtil.NetworkType.NETWORK_WIFI) {
                    Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
                    Bundle bundle = msg.getData();
                    bundle.putString(KEY_BLOCK_ID, blockId);
                    bundle.putInt(KEY_ERROR_CODE, 3003);
                    bundle.putString(KEY_ERROR_MSG, "Network type mismatch.");
                    msg.sendToTarget();
                    return;
                }
            }
            // 查找这个广告位标识在第三方平台广告对应的流量列表
            List<AggregationConfigParser.BlockConfig> blocks = blockConfigs.get(blockId);
            // A configured block with no usable traffic fails with 2005, as an unknown block does.
            if (blocks != null && blocks.size() > 0) {
                // 该广告位开始采用多个第三方广告平台轮询加载
                loadingBlocks.put(blockId, true);
                // Setting the loading flag before any request lets the first MSG_PRELOAD_SUCCESS
                // reach the listener and sends later ones to pendingResults.
                loadPlatforms(blockId, blocks);
            } else {
                sendError(blockId, null, 2005, "No traffic is configured at block " + blockId + ".");
            }
        } else { // 该广告位不支持, 没有第三方广告平台流量配置
            Logger.info(TAG, "没有找到该广告位信息：" + blockId);
            // Code 2005 also covers an empty block ID and a missing config, since
            // isBlockConfigured returns false for both.
            Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
            Bundle bundle = msg.getData();
            bundle.putString(KEY_BLOCK_ID, blockId);
            bundle.putInt(KEY_ERROR_CODE, 2005);
            bundle.putString(KEY_ERROR_MSG, "Block id error(No found or mismatch).");
            msg.sendToTarget();
        }
    }

    /**
     * 加载每个第三方平台流量广告
     *
     * @param blockId
     * @param platforms
     */
    private void loadPlatforms(String blockId, List<AggregationConfigParser.BlockConfig> platforms) {
        // 遍历该广告位的第三方平台列表
        for (AggregationConfigParser.BlockConfig config : platforms) {
            // 每个第三方平台在每个广告位可以流量ID可能不一致,需要每个第三方平台不同广告位销毁时销毁,这里我们需要重新拼装出一个唯一ID
            String platformId = PlatformKeys.buildKey(config.thirdPartyName, config.appKey, config.thirdPartyBlockId);
            // 获取该流量在该广告位针对我们预加载功能预加载的实例
            AdAdapter adapter = adapters.get(platformId);
            // Adapters are created once and kept in adapters. The block's set in blockPlatformIds
            // records each adapter ID created for it.
            if (null == adapter) {
                adapter = FeedCacheKey.getInstance().createPlatform(config);
                if (adapter != null) {
                    adapters.put(adapter.getId(), adapter);
                    Set<String> platformIds = blockPlatformIds.get(blockId);
                    if (null == platformIds) {
                        platformIds = new HashSet<String>();
                        blockPlatformIds.put(blockId, platformIds);
                    }
                    platformIds.add(adapter.getId());
                }
            }
            // 加载该广告位该类第三方平台实例广告数据
            if (adapter != null) {
                // Status 2, or status 1 with isReady false, returns from the whole method, so
                // platforms later in the list are not asked either. Any other status starts a
                // request.
                int status = adapter.getStatus();
                if (status != 2) {
                    if (status != 1 || adapter.isReady()) {
                        // The count rises once per request sent and falls only in onError. For
                        // example, two platforms give 2: one failure leaves 1 and only appends
                        // text, and the second failure makes 0 and calls onError. A success leaves
                        // the count above 0, so later failures of that load only append text.
                        synchronized (lock) {
                            // 数量加1
                            AtomicInteger counter = pendingCounts.get(blockId);
                            // Relies on resetBlock having stored a counter for blockId.
                            // loadPlatforms is reached only through loadBlock, which calls
                            // resetBlock first.
                            counter.incrementAndGet();
                            pendingCounts.put(blockId, counter);
                        }
                        AdRequest request = new AdRequest();
                        request.setSlotConfig(slotConfigs.get(blockId)); // 广告位配置信息,(应用传入的广告位想配置信息)
                        request.setAdType(8);
                        request.setBlockId(blockId); // 我们服务器配置广告位ID信息
                        // 发送广告加载请求,加载结果通过回调发送到主线程处理
                        adapter.loadAd(context, request, new AdLoadListener() {
                            @Override
                            public void onError(int reason, String message) {
                                // May run on whichever thread the adapter calls back on, hence the
                                // lock. The decrement comes before sendError, so handleMessage
                                // sees the lowered count.
                                synchronized (lock) {
                                    AtomicInteger counter = pendingCounts.get(blockId);
                                    counter.decrementAndGet();
                                    pendingCounts.put(blockId, counter);
                                }
                                sendError(blockId, config.thirdPartyName, reason, message);
                            }

                            @Override
                            public void onSuccess(List<FeedAd> data) {
                                // A success does not lower the count, which keeps later failures
                                // of the same load from reaching onError.
                                sendSuccess(blockId, config.thirdPartyName, data);
                            }
                        });
                    } else { // 已经处在加载状态,不用再加载
                        Logger.info(TAG, "Platform " + config.thirdPartyName + " is loading or loaded ready.");
                        return;
                    }
                } else { // 不再继续for循环
                    Logger.info(TAG, "Platform " + config.thirdPartyName + " is loading or loaded ready.");
                    return;
                }
            } else { // 无法创建该第三方平台实例
                // A creation failure is not counted, so it reaches the listener at once as 2006
                // when no request is outstanding at handling time.
                sendError(blockId, config.thirdPartyName, 2006, "Can not create the instance of platform " + config.thirdPartyName);
            }
        }

    }

    /**
     * 判断当前广告位ID是否不为null且在获取网络配置列表中
     *
     * @param blockId
     * @return
     */
    private boolean isBlockConfigured(String blockId) {
        // 先判断传递过来的广告为ID是否为null
        if (!TextUtils.isEmpty(blockId)) {
            // 判断网络配置是否为空
            if (config != null) {
                // 遍历配置中的广告位信息列表,判断传递过来的广告位ID是否和网络配置中的广告位ID列表有匹配
                for (AggregationConfigParser.AppBlockInfo b : config.appBlockIdList) {
                    // Matches against the raw config list rather than blockConfigs, so a listed
                    // block without usable traffic still passes here.
                    if (blockId.equals(b.ourBlockId)) return true;
                }
            }
        }

        // Also false for an empty ID or a null config.
        return false;
    }

    /**
     * 配置尚未获取成功时,在新线程中等待配置加载结束后再请求加载广告
     *
     * @param blockId
     */
    private void scheduleLoad(String blockId) {
        // A new thread per call. ConfigLoadTask waits on state and posts the outcome back to the
        // handler.
        new Thread(new ConfigLoadTask(blockId)).start();
    }

    /**
     * 是否获取配置成功标识
     *
     * @return
     */
    private boolean isConfigReady() {
        // A parsed config left in place after a failed parse does not count, since state is then
        // FAILED.
        return state.get() == STATE_READY && config != null;
    }

    /**
     * 向服务器请求网络配置
     */
    private void requestConfig() {
        // 设置状态为正在获取网络配置中间状态
        state.set(STATE_LOADING);

        reportEvent("01");
        // startTime is set before the timeout is armed, so the logged durations measure from this
        // request.
        startTime = System.currentTimeMillis();

        startConfigTimeout();
        // Either callback cancels the timeout and then posts the outcome. The state change itself
        // happens in handleMessage, so ConfigLoadTask keeps waiting until that message is handled.
        ConfigManager.getInstance().loadConfig(8, new ConfigCallback() {
            @Override
            public void onSuccess(Object... objects) {
                // 取消超时任务的回调
                handler.removeCallbacks(configTimeoutTask);
                configTimeoutTask = null;
                // 取出从网络配置列表
                config = (AggregationConfigParser.RealConfig) objects[0];
                // 解析网络配置
                int ret = parseConfig();
                // 如果解析配置成功,发送成功的消息到主线程UI去处理
                if (ret == 1000) {
                    reportEvent("02");
                    handler.sendEmptyMessage(MSG_CONFIG_SUCCESS);
                } else {
                    // The parse codes 500102, 500103 and 500104 become the error code. config
                    // stays assigned, but state will become FAILED.
                    Message msg = handler.obtainMessage(MSG_CONFIG_FAILURE);
                    Bundle bundle = msg.getData();
                    bundle.putInt(KEY_ERROR_CODE, ret);
                    bundle.putString(KEY_ERROR_MSG, "Invalid config.");
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                handler.removeCallbacks(configTimeoutTask);
                configTimeoutTask = null;

                Message msg = handler.obtainMessage(MSG_CONFIG_FAILURE);
                Bundle bundle = msg.getData();
                bundle.putInt(KEY_ERROR_CODE, code);
                bundle.putString(KEY_ERROR_MSG, message);
                handler.sendMessage(msg);
            }
        });


    }

    /**
     * 每次加载广告位时重置的内部状态
     *
     * @param blockId
     */
    private void resetBlock(String blockId) {
        // Under lock because adapter error callbacks change the same counter. The StringBuilder is
        // cleared in place, and a new counter is stored when the block has none.
        synchronized (lock) {
            // 错误信息清除
            StringBuilder statusBuilder = statusBuilders.get(blockId);
            if (statusBuilder != null) {
                statusBuilder.setLength(0);
                statusBuilders.put(blockId, statusBuilder);
            }
            // 每次请求后等待返回结果的个数
            AtomicInteger counter = pendingCounts.get(blockId);
            if (counter != null) {
                counter.set(0);
            } else {
                counter = new AtomicInteger();
            }
            pendingCounts.put(blockId, counter);
        }
    }

    /**
     * 开始计时获取网络配置的时间
     */
    private synchronized void startConfigTimeout() {
        // On firing, the handler sets state to FAILED with code 5004 after CONFIG_TIMEOUT_MS (5000
        // ms). The timeout of an earlier request still in flight is replaced, not left running.
        handler.removeCallbacks(configTimeoutTask);
        configTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.e("tag_valretix", "获取网络配置超时: 总持续时间" + (System.currentTimeMillis() - startTime) + "ms");
                handler.obtainMessage(MSG_CONFIG_TIMEOUT).sendToTarget();
                // Clears the field so that config callbacks arriving after the timeout have no
                // runnable to cancel.
                handler.removeCallbacks(configTimeoutTask);
                configTimeoutTask = null;
            }
        };

        handler.postDelayed(configTimeoutTask, CONFIG_TIMEOUT_MS);
    }

    /**
     * 解析网络配置
     *
     * @return
     */
    private int parseConfig() {
        // Returns 1000 on success, or 500102, 500103 or 500104 for the first table that comes out
        // empty. A package name mismatch is only logged.
        String packagename = context.getPackageName();
        if (!packagename.equals(config.serverInfo.packageName)) {
            Logger.warn(TAG, "The package name is mismatch. The current app "
                    + packagename + " and the server " + config.serverInfo.packageName);
        }
        // 保存每个广告位
        appBlocks.clear();
        // appBlocks is a LinkedHashMap, so blocks keep the config's order. A repeated ourBlockId
        // keeps the later entry in the earlier position.
        for (AggregationConfigParser.AppBlockInfo block : config.appBlockIdList) {
            if (!TextUtils.isEmpty(block.ourBlockId)) {
                appBlocks.put(block.ourBlockId, block);
            }
        }
        if (appBlocks.size() == 0) {
            Logger.error(TAG, "The valid ads block list is empty.");
            return 500102;
        }
        // 保存第三方应用信息
        thirdPartyApps.clear();
        // Only platforms with both a name and an app key are kept. A repeated name keeps the later
        // entry.
        for (AggregationConfigParser.ThirdPartyAppInfo thirdParty : config.thirdPartyAppInfo) {
            if (!TextUtils.isEmpty(thirdParty.thirdPartyName) && !TextUtils.isEmpty(thirdParty.thirdPartyAppkey)) {
                thirdPartyApps.put(thirdParty.thirdPartyName, thirdParty);
            } else {
                Logger.error(TAG, "Invalid third-party config. PlatformName=" + thirdParty.thirdPartyName + ", AppKey=" + thirdParty.thirdPartyAppkey);
            }
        }
        if (thirdPartyApps.size() == 0) {
            Logger.error(TAG, "The valid third-party ads config list is empty.");
            return 500103;
        }
        // 遍历所有正确的广告位列表
        Iterator<Map.Entry<String, AggregationConfigParser.AppBlockInfo>> it = appBlocks.entrySet().iterator();
        blockConfigs.clear();
        while (it.hasNext()) {
            Map.Entry<String, AggregationConfigParser.AppBlockInfo> entry = it.next();
            String key = entry.getKey();
            // flow stays null unless some thirdBlockList entry for this block yields no usable
            // traffic.
            AggregationConfigParser.AppBlockConfig flow = null;
            // 遍历应用配置流量列表
            for (AggregationConfigParser.AppBlockConfig f : config.thirdBlockList) {
                // 只处理支持该功能模块配置且为该功能模块广告位
                if (f != null && key.equals(f.blockId)) {
                    // Priority traffic is added before general traffic, so loadPlatforms requests
                    // it first. For example, priority [A] and general [B, C] give [A, B, C].
                    List<AggregationConfigParser.BlockConfig> traffics = new ArrayList<>();
                    // 要求:
                    // 1.BlockConfig中thirdPartyName不能为空且该第三方平台应用信息存在

                    // 添加广告位对应的第三方针对具体功能模块的广告流量(优先流量)
                    if (f.prioritConfig != null && f.prioritConfig.size() > 0) {
                        for (AggregationConfigParser.BlockConfig pf : f.prioritConfig) {
                            // 判断第三方名称不能为null且该名称的第三方在有效的第三方应用列表中
                            if (!TextUtils.isEmpty(pf.thirdPartyName)) {
                                if (thirdPartyApps.containsKey(pf.thirdPartyName)) {
                                    // 通过平台名称获取对应的该第三方的广告平台信息(包含appKey, appSecret等)
                                    AggregationConfigParser.ThirdPartyAppInfo info = thirdPartyApps.get(pf.thirdPartyName);
                                    if (info != null) {
                                        // Writes the platform's key and secret into the config's
                                        // own BlockConfig object, which PlatformKeys.buildKey
                                        // later reads as config.appKey.
                                        pf.appKey = info.thirdPartyAppkey;
                                        pf.appSecret = info.thirdPartyAppsecret;
                                        traffics.add(pf);
                                    }
                                }
                            }
                        }
                    }
                    // 添加广告位对应第三方具体功能模块的广告流量(通用流量)
                    if (f.generalConfigs != null && f.generalConfigs.size() > 0) {
                        for (AggregationConfigParser.BlockConfig gf : f.generalConfigs) {
                            // 判断第三方名称不为空且该名称的第三方在有效的第三方应用列表中
                            if (!TextUtils.isEmpty(gf.thirdPartyName)) {
                                if (thirdPartyApps.containsKey(gf.thirdPartyName)) {
                                    AggregationConfigParser.ThirdPartyAppInfo info = thirdPartyApps.get(gf.thirdPartyName);
                                    if (info != null) {
                                        gf.appKey = info.thirdPartyAppkey;
                                        gf.appSecret = info.thirdPartyAppsecret;
                                        traffics.add(gf);
                                    }
                                }
                            }
                        }
                    }
                    if (traffics.size() == 0) {
                        Logger.error(TAG, "No traffic is configured at block " + key + ".\n");
                    }
                    if (!traffics.isEmpty()) {
                        // 填加此次广告位ID对应的第三方广告平台流量列表
                        blockConfigs.put(key, traffics);
                        // Continues only to the next thirdBlockList entry. A later entry with the
                        // same blockId and usable traffic replaces this list.
                        continue;
                    }
                    // 记录可用流量列表为空的广告位配置
                    flow = f;
                }
            }
            // 没有记录到流量为空的广告位配置时, 清空该广告位信息
            if (flow == null) {
                // Runs for blocks with no matching thirdBlockList entry and for blocks whose
                // matching entries all had traffic.
                entry.setValue(null);
            }
        }
        // 500104 is returned when no block ended with any traffic, even though blocks and
        // platforms parsed.
        if (blockConfigs.size() == 0) {
            Logger.error(TAG, "The ads traffic config table is empty.");
            return 500104;
        }
        return 1000;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        // The context is used for network checks, the package name in parseConfig and adapter
        // loads.
        this.context = context;
        if (!initialized) {
            Logger.info(TAG, "Feed ads platform list : " + FeedCacheKey.getInstance().getPlatformNames());
            reportEvent("15");
            initialized = true;
        }

        // 每次初始化的时候都判断一下网络配置是否获取成功
        if (!isConfigReady()) {
            // Runs whenever state is not READY, including while LOADING, which starts another
            // request whose timeout replaces the earlier one.
            requestConfig();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_CONFIG: // 请求网络配置
                requestConfig();
                break;
            case MSG_CONFIG_SUCCESS: // 获取网配配置成功,设置此时的网络状态位置为配置状态
                Logger.info(TAG, "拉取网络配置成功，总耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                // Only this message sets READY, and it is sent only after parseConfig returned
                // 1000.
                state.set(STATE_READY);
                break;
            case MSG_CONFIG_FAILURE: // 网络获取配置失败
                Logger.error(TAG, "拉取网络配置失败，总耗时:" + (System.currentTimeMillis() - startTime) + "ms\n");
                errorCode = msg.getData().getInt(KEY_ERROR_CODE);
                errorMsg = msg.getData().getString(KEY_ERROR_MSG);
                Logger.error(TAG, "错误码: " + errorCode + ", 错误信息: " + errorMsg);
                state.set(STATE_FAILED);
                break;
            case MSG_CONFIG_TIMEOUT: // 网络配置超时
                Logger.error(TAG, "拉取网络配置超时，总耗时:" + (System.currentTimeMillis() - startTime) + "ms\n");
                // After this, ConfigLoadTask asks for the config again, as it does for any code
                // other than 5005 and 5006.
                errorCode = 5004;
                errorMsg = "Load config timeout.";
                state.set(STATE_FAILED);
                break;
            case MSG_LOAD_BLOCK: // 加载广告位
                // Posted by ConfigLoadTask once the config is READY.
                loadBlock(msg.getData().getString(KEY_BLOCK_ID));
                break;
            case MSG_PRELOAD_SUCCESS: // 一个第三方预加载成功,回调相应的成功数据,SDK中的回调
                synchronized (lock) {
                    String blockId = msg.getData().getString(KEY_BLOCK_ID);
                    String platformName = msg.getData().getString(KEY_PLATFORM_NAME);
                    // msg.obj carries the list itself. If it is null and first, the listener
                    // receives null.
                    List<FeedAd> data = (List<FeedAd>) msg.obj;
                    Logger.error(TAG, "Platform " + platformName + " load success : " + (data == null ? 0 : data.size()));
                    // 这个广告位是否加载中标识，为false说明结果已经回调过了, 缓存本次数据
                    Boolean loadingFlag = loadingBlocks.get(blockId);
                    // A false flag means this load already delivered a result, so the data is kept
                    // per platform for the next loadAd. A null flag is treated like true.
                    if (loadingFlag != null && !loadingFlag) {
                        Logger.warn(TAG, "加载结果已经回调了,返回。");
                        ResultCache cache = pendingResults.get(blockId);
                        if (null == cache) {
                            cache = new ResultCache(blockId);
                        }
                        // ResultCache.put drops null or empty data, and a second result from the
                        // same platform replaces the first.
                        cache.put(platformName, new PlatformResult(platformName, data));
                        pendingResults.put(blockId, cache);
                        return;
                    }
                    // Clearing the flag first sends every later success of this load to the cache.
                    loadingBlocks.put(blockId, false);
                    AdLoadListener listener = listeners.get(blockId);
                    if (null != listener) {
                        listener.onSuccess(data);
                    }
                    break;
                }
            case MSG_PRELOAD_FAILURE: // 预加载失败,记录一下预加载失败信息
                synchronized (lock) {
                    String blockId = msg.getData().getString(KEY_BLOCK_ID);
                    int code = msg.getData().getInt(KEY_ERROR_CODE);
                    String message = msg.getData().getString(KEY_ERROR_MSG);
                    String platform = msg.getData().getString(KEY_PLATFORM_NAME);
                    Logger.error(TAG, "Platform " + platform + " preload fail : code=" + code + ", msg=" + message);
                    // 是否全部失败
                    AtomicInteger counter = pendingCounts.get(blockId);
                    // The count is read when the message is handled, not when it was sent. A null
                    // counter reports at once.
                    if (counter == null || counter.get() == 0) {
                        // The report joins every failure text since resetBlock, for example
                        // {"a":timeout}{"b":no fill}.
                        String report = appendStatus(blockId, message, platform);
                        AdLoadListener listener = listeners.get(blockId);
                        if (null != listener) {
                            listener.onError(code, report);
                        }
                    } else {
                        appendStatus(blockId, message, platform);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载广告
     *
     * @param adSlotConfig
     * @param listener
     */
    public void loadAd(AdSlotConfig adSlotConfig, AdLoadListener listener) {
        lastRequestTime = System.currentTimeMillis();
        // blockId and listener must be non-null, because ConcurrentHashMap rejects null keys and
        // values with NullPointerException.
        String blockId = adSlotConfig.getBlockId(); // 广告位ID
        // 保存本次广告请求的配置信息和广告加载回调监听器listener
        slotConfigs.put(blockId, adSlotConfig);
        // Replaces any earlier listener for the block, so a load still running reports to the
        // newest one.
        listeners.put(blockId, listener);
        // 获取该广告位历史请求的广告数据
        ResultCache cache = pendingResults.get(blockId);
        // A cached result skips the config and network checks. Marking the block as loading lets
        // handleMessage deliver it instead of caching it again.
        if (cache != null && cache.hasResults()) {
            PlatformResult result = cache.poll();
            // poll returns PlatformResult.EMPTY rather than null when nothing usable is left, and
            // isEmpty catches it.
            if (result != null && !result.isEmpty()) { // 缓存中存在数据
                loadingBlocks.put(blockId, true);
                sendSuccess(blockId, result.platformName, result.data);
                return;
            }
        }
        if (isConfigReady()) { // 本地缓存中有网络配置信息,去该广告位标识加载广告
            loadBlock(blockId);
        } else { // 本地中没有网络信息配置,等待网络配置加载结束
            scheduleLoad(blockId);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
    }

    /**
     * Runs off the main thread for one block and turns the config outcome into a message for
     * handleMessage.
     */
    class ConfigLoadTask implements Runnable {
        private String blockId;

        public ConfigLoadTask(String blockId) {
            this.blockId = blockId;
        }

        @Override
        public void run() {
            // Spins without sleeping while state is LOADING. The main thread ends the wait by
            // handling a config success, failure or timeout message.
            try {
                // 等待网络配置加载结束
                while (state.get() == STATE_LOADING) {
                    // Loading network config.
                }
                // 网络配置请求失败
                if (state.get() == STATE_FAILED) {
                    // Delivered like other failures, so it reaches the listener only when the
                    // block has no requests still counted.
                    Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
                    Bundle bundle = msg.getData();
                    bundle.putString(KEY_BLOCK_ID, blockId);
                    bundle.putInt(KEY_ERROR_CODE, errorCode);
                    bundle.putString(KEY_ERROR_MSG, errorMsg);
                    msg.sendToTarget();

                    // 错误码不是5005或5006时重新请求网络配置
                    if (errorCode != 5005
                            && errorCode != 5006) {
                        // The new request runs through handleMessage on the main thread. This
                        // block is not retried here, so the caller calls loadAd again.
                        handler.obtainMessage(MSG_REQUEST_CONFIG).sendToTarget();
                    }
                } else if (state.get() == STATE_READY) { // 网络已经成功获取配置,去加载广告
                    // Goes through the handler so that loadBlock runs on the main thread. If state
                    // is still INIT, neither branch runs and no message is sent.
                    Message msg = handler.obtainMessage(MSG_LOAD_BLOCK);
                    msg.getData().putString(KEY_BLOCK_ID, blockId);
                    msg.sendToTarget();
                }
            } catch (Throwable e) {
                // Any throwable during the wait or message building becomes a -1 failure for the
                // block.
                Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
                Bundle bundle = msg.getData();
                bundle.putString(KEY_BLOCK_ID, blockId);
                bundle.putInt(KEY_ERROR_CODE, -1);
                bundle.putString(KEY_ERROR_MSG, "Unknown error!");
                msg.sendToTarget();
            }
        }
    }

    /**
     * One platform's ad list. isEmpty is true for null or empty data.
     */
    static class PlatformResult {
        /**
         * Returned by ResultCache.poll when nothing is left. Its data is null, so it always reads
         * as empty.
         */
        public static PlatformResult EMPTY = new PlatformResult("EMPTY", null);

        private String platformName;
        private List<FeedAd> data;

        public PlatformResult(String platformName, List<FeedAd> data) {
            this.platformName = platformName;
            this.data = data;
        }

        public boolean isEmpty() {
            return data == null || data.size() == 0;
        }
    }

    /**
     * Spare results for one block, keyed by platform name in a TreeMap so poll hands them out in
     * name order. The methods are synchronized because loadAd and handleMessage may call them from
     * different threads.
     */
    static class ResultCache {
        private String blockId;
        private Map<String, PlatformResult> results;

        public ResultCache(String blockId) {
            this.blockId = blockId;
            results = new TreeMap<String, PlatformResult>();
        }

        public synchronized void put(String platformName, PlatformResult result) {
            if (!TextUtils.isEmpty(platformName) && result != null && !result.isEmpty()) {
                results.put(platformName, result);
            }
        }

        public synchronized boolean hasResults() {
            return results.size() > 0;
        }

        /**
         * Removes and returns the first non-empty entry by name. For example, entries for "b" and
         * "a" return "a" first.
         */
        public synchronized PlatformResult poll() {
            Iterator<Map.Entry<String, PlatformResult>> it = results.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PlatformResult> entry = it.next();
                PlatformResult value = entry.getValue();
                if (null != value && !value.isEmpty()) {
                    it.remove();
                    return value;
                }
            }
            return PlatformResult.EMPTY;
        }
    }

    /**
     * 追加平台错误信息到该广告位的状态字符串
     *
     * @param blockId
     * @param message
     * @param platformName
     * @return
     */
    private String appendStatus(String blockId, String message, String platformName) {
        // Takes no lock itself. handleMessage calls it inside its synchronized block.
        StringBuilder statusBuilder = statusBuilders.get(blockId);
        if (statusBuilder == null) {
            statusBuilder = new StringBuilder();
        }
        // For example, platform "x" with message "timeout" appends {"x":timeout}, and a second
        // failure appends another fragment right after it.
        statusBuilder.append("{\"").append(platformName).append("\":").append(message).append("}");
        statusBuilders.put(blockId, statusBuilder);
        return statusBuilder.toString();
    }

    private void reportEvent(String eventType) {
        AdEventReporter2.AdEvent adEvent = new AdEventReporter2.AdEvent()
                .setEventType(eventType);
        AdEventReporter2.getInstance().reportDrawAd(adEvent);
    }

    /**
     * platform is null for block-level errors and then appears as "null" in the status text.
     */
    private void sendError(String blockId, String platform, int code, String message) {
        Message msg = handler.obtainMessage(MSG_PRELOAD_FAILURE);
        msg.getData().putInt(KEY_ERROR_CODE, code);
        msg.getData().putString(KEY_ERROR_MSG, message);
        msg.getData().putString(KEY_BLOCK_ID, blockId);
        msg.getData().putString(KEY_PLATFORM_NAME, platform);
        msg.sendToTarget();
    }

    /**
     * The list goes in msg.obj rather than the Bundle, so handleMessage receives the same object.
     */
    private void sendSuccess(String blockId, String platform, List<FeedAd> data) {
        Message msg = handler.obtainMessage(MSG_PRELOAD_SUCCESS);
        msg.getData().putString(KEY_BLOCK_ID, blockId);
        msg.getData().putString(KEY_PLATFORM_NAME, platform);
        msg.obj = data;
        msg.sendToTarget();
    }
}
