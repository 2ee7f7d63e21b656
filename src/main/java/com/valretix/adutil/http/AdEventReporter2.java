/*
 * Turns ad lifecycle events for several ad formats into log lines, stats entries and a JSON report
 * posted over HTTP. Callers get the single instance from getInstance and call init with a context
 * and app key, which caches device and app values that sendEvent later reads. Each reportX method
 * stamps an ad type and dspType 2 on the event, writes a readable line through AdChecker, copies
 * bidId, userType and configId from that format's current server config, and, for show events
 * (05), attaches a platform summary before calling sendEvent. sendEvent forwards to StatsReporter,
 * numbers show, click and 17xx error events per ad type, and posts the payload.
 */
package com.valretix.adutil.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.ValretixAdsConfig;
import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.common.utils.AppUtils;
import com.valretix.common.utils.ChannelUtils;
import com.valretix.common.utils.DeviceUtils;
import com.valretix.common.utils.StringUtils;
import com.valretix.core.AdType;
import com.valretix.core.banner.BannerAdStrategy;
import com.valretix.core.banner.config.BannerConfigContainer;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.splash.ExpressNativeAdStrategy;
import com.valretix.core.splash.FixedNativeAdStrategy;
import com.valretix.core.splash.InterstitialAdStrategy;
import com.valretix.core.splash.NativeAdStrategy;
import com.valretix.core.splash.VideoAdStrategy;
import com.valretix.core.stats.StatsReporter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：ValretixAds Ad event V2 reporter
 * 按不同的广告类型分别统计
 * - [eventSort]: 展示、点击和错误事件的自增序号
 */
public class AdEventReporter2 {

    /**
     * Created lazily by getInstance. release sets it back to null, so the next getInstance builds
     * a new object with empty counters and none of the values cached by init.
     */
    private static AdEventReporter2 instance;
    /**
     * Per-ad-type sequence counters keyed by adType: counts05 for show events, counts06 for click
     * events, and counts17 for any event code starting with "17". Each value is the last eventSort
     * sent for that type.
     */
    private SparseIntArray counts05, counts06, counts17;
    /**
     * Maps an adType code to the label that logEvent puts in its messages; it is not used in the
     * HTTP payload.
     */
    private SparseArray<String> statusLabels;

    /**
     * Starts with empty counters and registers labels for the eight ad type codes that the report
     * methods stamp on events.
     */
    private AdEventReporter2() {
        counts05 = new SparseIntArray();
        counts06 = new SparseIntArray();
        counts17 = new SparseIntArray(); // 错误事件

        statusLabels = new SparseArray<>();
        statusLabels.append(7, "横幅"); // 横幅广告
        statusLabels.append(5, "原生(1.0)"); // 原生广告
        statusLabels.append(4, "开屏"); // 开屏广告
        statusLabels.append(1, "激励视频"); // 激励视频
        statusLabels.append(2, "插页"); // 插屏广告
        statusLabels.append(8, "信息流"); // 信息流广告
        statusLabels.append(10, "自渲染原生"); // 自渲染原生广告
        statusLabels.append(11, "模板原生"); // 模板原生广告
    }

    /**
     * Double-checked lock: the null check runs again inside the lock so two threads racing on
     * first use still create only one instance.
     */
    public static AdEventReporter2 getInstance() {
        if (instance == null) {
            synchronized (AdEventReporter2.class) {
                if (instance == null) {
                    instance = new AdEventReporter2();
                }
            }
        }
        return instance;
    }

    /**
     * 事件日志
     *
     * @param event the event info
     */
    private void logEvent(AdEvent event) {
        // A null event produces no log line; the report methods have already returned early on
        // null.
        if (event == null) {
            return;
        }
        // SparseArray.get returns null for an adType that is not among the eight registered keys,
        // and that null then appears in the concatenated message text.
        String adTag = statusLabels.get(event.getAdType());

        String platform = event.getDspId();
        // adDesc joins the dsp id and the label, so dspId "x" on an event of type 2 gives "x"
        // followed by the interstitial label.
        String adDesc = platform + adTag;

        // Only the codes listed here produce a log line; 09 to 12, 18, 41 to 44 and 1700 match no
        // case and are skipped silently.
        switch (event.getEventType()) {
            case EventCode.CODE_15:
                // The initialization message names only the ad format label, not the dsp id,
                // because this event is about the format as a whole.
                AdChecker.getInstance().log("构造：" + adTag + "广告SDK开始初始化");
                break;
            case EventCode.CODE_01:
                // Config request events carry no ad description, since they are not tied to one
                // platform.
                AdChecker.getInstance().log("配置：开始请求");
                break;

            case EventCode.CODE_02:
                AdChecker.getInstance().log("配置：请求成功");
                break;

            case EventCode.CODE_03:
                AdChecker.getInstance().log("加载：" + adDesc + "开始加载");
                break;

            case EventCode.CODE_04:
                AdChecker.getInstance().log("加载：" + adDesc + "加载成功");
                break;

            case EventCode.CODE_14:
                AdChecker.getInstance().log("展示：" + adDesc + "准备展示");
                break;

            case EventCode.CODE_05:
                AdChecker.getInstance().log("展示：" + adDesc + "成功展示");
                break;

            case EventCode.CODE_06:
                AdChecker.getInstance().log("展示：" + adDesc + "被点击");
                break;

            case EventCode.CODE_07:
                AdChecker.getInstance().log("展示：" + adDesc + "被关闭");
                break;

            case EventCode.CODE_08:
                AdChecker.getInstance().log("展示：" + adDesc + "发放奖励");
                break;

            case EventCode.CODE_16:
                AdChecker.getInstance().log("展示：" + adDesc + "跳过");
                break;

            // Error messages are fixed text and do not name the ad format or platform.
            case EventCode.CODE_1701:
                AdChecker.getInstance().log("错误：参数错误");
                break;

            case EventCode.CODE_1702:
                AdChecker.getInstance().log("错误：没有缓存就绪的平台");
                break;

            case EventCode.CODE_1703:
                AdChecker.getInstance().log("错误：无符合条件的网络环境");
                break;

            case EventCode.CODE_1704:
                AdChecker.getInstance().log("错误：广告位展示次数上限");
                break;

            case EventCode.CODE_1705:
                AdChecker.getInstance().log("错误：广告位概率随机未通过");
                break;

            case EventCode.CODE_1706:
                AdChecker.getInstance().log("错误：广告商展示次数上限");
                break;
        }

    }

    /**
     * Builds a flat string map for StatsReporter. It takes appKey and appVersion from the event
     * itself, not from the values cached by init, so a caller that leaves them unset sends nulls
     * here.
     */
    private void reportStats(AdEvent event) {
        Map<String, String> params = new HashMap<>();
        params.put("event_name", event.getEventType());
        params.put("app_key", event.getAppKey());
        params.put("app_version", event.getAppVersion());
        // The int ad type is turned into a string by concatenation, for example 5 becomes "5".
        params.put("ad_type", "" + event.getAdType());

        // block_id is added only for load, load-success, prepare, show, click, close and reward
        // events; config, init, skip and error events are reported without it.
        switch (event.getEventType()) {
            case EventCode.CODE_03:
            case EventCode.CODE_04:
            case EventCode.CODE_05:
            case EventCode.CODE_06:
            case EventCode.CODE_07:
            case EventCode.CODE_08:
            case EventCode.CODE_14:
                params.put("block_id", event.getBlockId());
                break;
        }

        // The stats entry is named after the event code, so each code becomes its own stats event.
        StatsReporter.getInstance().report(event.getEventType(), params);
    }

    /* 上下文环境等 */

    /**
     * Application Context
     */
    private Context appContext;

    /**
     * App Key
     */
    private String appKeyValue;

    /**
     * 设备信息
     */
    private String deviceBrand, deviceModel, deviceImei, deviceImsi, deviceUuid;

    /**
     * App版本
     */
    private String appVersionName;

    /* Client constants */
    private static final int DEFAULT_SOURCE = 1;
    /**
     * Key names for the JSON payload built in sendEvent; each field is written under the string
     * given here.
     */
    private static final String PROVIDER_ID = "providerId";
    private static final String BID_ID = "bidId";
    private static final String OUT_BID_ID = "outBidId";
    private static final String DSP_ID = "dspId";
    private static final String AD_ID = "adId";
    private static final String BLOCK_ID = "blockId";
    private static final String APP_KEY = "appKey";
    private static final String AD_TYPE = "adType";
    private static final String EVENT_TYPE = "eventType";
    private static final String BRAND = "brand";
    private static final String MODEL = "model";
    private static final String IMEI = "imei";
    private static final String IMSI = "imsi";
    private static final String NET_TYPE = "netType";
    private static final String OPERATOR = "operator";
    private static final String PLATFORM = "platform";
    private static final String RESOLUTION = "resolution";
    private static final String UUID = "uuid";
    private static final String APP_VERSION = "appVersion";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String PRICE = "price";
    private static final String CURRENCY = "currency";
    private static final String CHARGE_TYPE = "chargeType";
    private static final String DSP_VERSION = "dspVersion";
    private static final String SSP_TYPE = "sspType";
    private static final String CID = "cid";
    private static final String ORIGINALITY_ID = "originalityId";
    private static final String AD_SUB_TYPE = "adSubType";
    private static final String USED_TIME = "usedTime";
    private static final String VIEW_HEIGHT = "vh";
    private static final String POINT_X = "pointX";
    private static final String POINT_Y = "pointY";
    private static final String SESSION_ID = "sessionId";
    private static final String EVENT_SORT = "eventSort";
    private static final String EVENT_TIME = "eventTime";
    private static final String CLIENT_TIME = "clientTime";
    private static final String EVENT_VALUE = "eventValue";
    // 策略配置-用户分组
    private static final String USER_TYPE = "userType";
    // 配置信息ID
    private static final String CONFIG_ID = "configId";
    /**
     * Channel id cached by init; sendEvent sends it as cid, or leaves the key out when it is
     * empty.
     */
    private String deviceCid;


    /**
     * Ignores a null context or an empty app key and leaves any values from an earlier call in
     * place. Otherwise it reads each device and app value once; later changes are not seen until
     * init runs again.
     */
    public void init(Context context, String appKey) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            return;
        }

        // Keeps the application context, so the long-lived singleton holds no reference to a
        // shorter-lived context passed by the caller.
        appContext = context.getApplicationContext();
        appKeyValue = appKey;

        deviceBrand = Build.BRAND;
        // The brand is sanitized first, and if that leaves it empty it becomes "UNKNOWN", so the
        // payload always carries some brand text.
        deviceBrand = StringUtils.sanitize(deviceBrand);
        if (TextUtils.isEmpty(deviceBrand)) {
            deviceBrand = "UNKNOWN";
        }

        deviceModel = Build.MODEL;
        deviceModel = StringUtils.sanitize(deviceModel);
        if (TextUtils.isEmpty(deviceModel)) {
            deviceModel = "UNKNOWN";
        }

        // These identifiers may come back empty. sendEvent then passes null for them, and
        // JSONObject.put with a null value removes the key, so the field is left out of the
        // payload.
        deviceImei = StringUtils.getImei(appContext);
        deviceImsi = StringUtils.getImsi(appContext);
        deviceUuid = StringUtils.getUuid(appContext);
        appVersionName = AppUtils.getVersionName(appContext);
        deviceCid = ChannelUtils.getChannelId(appContext);
    }

    /**
     * An empty user id is ignored; otherwise the id is handed straight to HttpHelper.reportDspUrl
     * and nothing is stored here.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        HttpHelper.getInstance().reportDspUrl(userId);
    }

    /* 广告相关 */

    public void clearCounters() {
        // Clearing the counters makes the next show, click or error event of every ad type go out
        // with eventSort 1 again.
        if (counts05 != null) {
            counts05.clear();
        }
        if (counts06 != null) {
            counts06.clear();
        }
        if (counts17 != null) {
            counts17.clear();
        }
    }

    /**
     * Reward video: the ad type must be set before logEvent, because the log label is looked up by
     * adType. The config comes from ConfigManager.getRealConfig for the same type.
     */
    public void reportRewardVideo(AdEvent event) {
        if (event == null) {
            return;
        }

        // The setters chain because setDspType returns the event. The dspType value 2 is what
        // sendEvent later sends under the sspType key.
        event.setDspType(2).setAdType(AdType.VIDEO);

        // Logging runs before the config values are copied in, so the log line relies only on
        // fields the caller set, such as dspId.
        logEvent(event);

        // When there is no config or serverInfo, bidId, userType and configId keep whatever the
        // caller set. sendEvent then sends "-1" for an empty bidId, drops configId, and sends
        // userType 0 by default.
        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(AdType.VIDEO);
        if (config != null && config.serverInfo != null) {
            event.setBidId(config.serverInfo.bidId);
            event.setUserType(config.serverInfo.userType);
            event.setConfigId(config.serverInfo.configId);
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            // For show events the video platform ready state replaces any eventValue the caller
            // set; other event types keep the caller's value.
            String status = VideoAdStrategy.getInstance().getPlatformReadyState();
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * Interstitial events use ad type 2. Their config comes from the AdConfigManager processor for
     * that type rather than from ConfigManager.
     */
    public void reportInterstitial(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(2);

        logEvent(event);

        // The processor is requested with a null block id, so every interstitial block gets the
        // same priority config. The native path passes the event's block id instead.
        InterstitialConfigManager interstitialController = (InterstitialConfigManager) AdConfigManager.getInstance().getProcessor(2, null);
        if (interstitialController != null) {
            ServerInfo serverInfo = interstitialController.getPriorityConfig();
            if (serverInfo != null) {
                event.setBidId(serverInfo.getBidId());
                event.setUserType(serverInfo.getUserType());
                event.setConfigId(serverInfo.getConfigId());
            }
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            // On a show event the value becomes the ready platforms summary for this block, as
            // returned by the interstitial strategy.
            String status = InterstitialAdStrategy.getInstance().getReadyPlatformsJson(event.getBlockId());
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * Splash events use ad type 4 and take their config from ConfigManager. Unlike video, no
     * platform summary is attached on show, so eventValue stays as the caller set it.
     */
    public void reportSplash(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(4);

        logEvent(event);

        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(4);
        if (config != null && config.serverInfo != null) {
            event.setBidId(config.serverInfo.bidId);
            event.setUserType(config.serverInfo.userType);
            event.setConfigId(config.serverInfo.configId);
        }

        sendEvent(event);
    }

    /**
     * Native events use ad type 5. Config and platform summary are both looked up per block id.
     */
    public void reportNativeAd(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(5);

        logEvent(event);

        // Here the block id picks the processor, so different native blocks can report different
        // bidId and configId values.
        NativeConfigManager nativeProcessor = (NativeConfigManager) AdConfigManager.getInstance()
                .getProcessor(5, event.getBlockId());

        if (nativeProcessor != null) {
            ServerInfo serverInfo = nativeProcessor.getPriorityConfig();
            if (serverInfo != null) {
                event.setBidId(serverInfo.getBidId());
                event.setUserType(serverInfo.getUserType());
                event.setConfigId(serverInfo.getConfigId());
            }
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            String status = NativeAdStrategy.getInstance().getPlatformsJson(event.getBlockId());
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * Banner events use AdType.BANNER and follow the same processor path as interstitial,
     * including a null block id for the config lookup.
     */
    public void reportBanner(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(AdType.BANNER);

        logEvent(event);

        BannerConfigContainer bannerConfigContainer = (BannerConfigContainer) AdConfigManager.getInstance().getProcessor(AdType.BANNER, null);

        if (bannerConfigContainer != null) {
            ServerInfo serverInfo = bannerConfigContainer.getPriorityConfig();
            if (serverInfo != null) {
                event.setBidId(serverInfo.getBidId());
                event.setUserType(serverInfo.getUserType());
                event.setConfigId(serverInfo.getConfigId());
            }
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            String status = BannerAdStrategy.getInstance().getReadyPlatformsJson(event.getBlockId());
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * Draw events use ad type 8 and get config from ConfigManager. No eventValue is added for show
     * events.
     */
    public void reportDrawAd(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(8);

        logEvent(event);

        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(8);
        if (config != null && config.serverInfo != null) {
            event.setBidId(config.serverInfo.bidId);
            event.setUserType(config.serverInfo.userType);
            event.setConfigId(config.serverInfo.configId);
        }

        sendEvent(event);
    }

    /**
     * Self-rendered native events use ad type 10. On a show event the cached platform names for
     * the block come from FixedNativeAdStrategy.
     */
    public void reportSelfRenderAd(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(10);

        logEvent(event);

        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(10);
        if (config != null) {
            AggregationConfigParser.ServerInfo serverInfo = config.serverInfo;
            if (serverInfo != null) {
                event.setBidId(serverInfo.bidId);
                event.setUserType(serverInfo.userType);
                event.setConfigId(serverInfo.configId);
            }
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            String status = FixedNativeAdStrategy.getInstance().getCachedPlatformNames(event.getBlockId());
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * Template native events use ad type 11. On a show event the cached platform names for the
     * block come from ExpressNativeAdStrategy.
     */
    public void reportTemplateAd(AdEvent event) {
        if (event == null) {
            return;
        }

        event.setDspType(2).setAdType(11);

        logEvent(event);

        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(11);
        if (config != null) {
            AggregationConfigParser.ServerInfo serverInfo = config.serverInfo;
            if (serverInfo != null) {
                event.setBidId(serverInfo.bidId);
                event.setUserType(serverInfo.userType);
                event.setConfigId(serverInfo.configId);
            }
        }

        // 成功展示 - 平台状态
        if (EventCode.CODE_05.equals(event.getEventType())) {
            String status = ExpressNativeAdStrategy.getInstance().getCachedPlatformNames(event.getBlockId());
            event.setEventValue(status);
        }

        sendEvent(event);
    }

    /**
     * 组装事件参数并上报到 adx/v1/reportAdx
     *
     * @param event the ad event
     */
    public void sendEvent(AdEvent event) {
        // The stats entry is sent first, so it still goes out even if building the JSON payload
        // below fails.
        reportStats(event);

        JSONObject params = new JSONObject();
        try {
            // Empty string fields are replaced with the sentinel "-1" so their keys are always
            // present. The app key comes from init, not from the event.
            params.put(PROVIDER_ID, "1");
            params.put(BID_ID, TextUtils.isEmpty(event.bidId) ? "-1" : event.bidId);
            params.put(OUT_BID_ID, TextUtils.isEmpty(event.outBidId) ? "-1" : event.outBidId);
            params.put(DSP_ID, TextUtils.isEmpty(event.dspId) ? "-1" : event.dspId);
            params.put(AD_ID, TextUtils.isEmpty(event.adId) ? "-1" : event.adId);
            params.put(BLOCK_ID, TextUtils.isEmpty(event.blockId) ? "-1" : event.blockId);
            params.put(APP_KEY, TextUtils.isEmpty(appKeyValue) ? "-1" : appKeyValue);
            // adType is sent as the raw int, which is -1 unless a report method or the caller set
            // it.
            params.put(AD_TYPE, event.adType);
            params.put(EVENT_TYPE, TextUtils.isEmpty(event.eventType) ? "-1" : event.eventType);

            params.put(BRAND, TextUtils.isEmpty(deviceBrand) ? "-1" : deviceBrand);
            params.put(MODEL, TextUtils.isEmpty(deviceModel) ? "-1" : deviceModel);
            // A null value removes the key in JSONObject, so missing IMEI, IMSI, UUID, app
            // version, cid and configId are left out instead of being sent as "-1".
            params.put(IMEI, TextUtils.isEmpty(deviceImei) ? null : deviceImei);
            params.put(IMSI, TextUtils.isEmpty(deviceImsi) ? null : deviceImsi);
            params.put(NET_TYPE, DeviceUtils.getNetworkType(appContext));
            params.put(OPERATOR, DeviceUtils.getOperator(appContext));
            params.put(PLATFORM, 1);
            // getResolution is read as a two-element array; for example {1080, 1920} becomes
            // "1080*1920".
            int[] res = DeviceUtils.getResolution(appContext);
            String sRes = String.valueOf(res[0]) + "*" + res[1];
            params.put(RESOLUTION, sRes);
            params.put(UUID, TextUtils.isEmpty(deviceUuid) ? null : deviceUuid);
            params.put(APP_VERSION, TextUtils.isEmpty(appVersionName) ? null : appVersionName);
            params.put(SDK_VERSION, "4.6.2.0");

            // price defaults to 0, while currency and chargeType default to -1 when the caller
            // never set them.
            params.put(PRICE, event.price);
            params.put(CURRENCY, event.currency);
            params.put(CHARGE_TYPE, event.chargeType);
            params.put(DSP_VERSION, TextUtils.isEmpty(event.dspVersion) ? "-1" : event.dspVersion);
            // The int dspType (2 from every report method) is what goes under the sspType key.
            params.put(SSP_TYPE, event.dspType);
            params.put(CID, TextUtils.isEmpty(deviceCid) ? null : deviceCid);
            params.put(ORIGINALITY_ID, TextUtils.isEmpty(event.originalityId) ? "-1" : event.originalityId);

            // usedTime defaults to 0, and pointX and pointY default to -1 for events that have no
            // tap position.
            params.put(USED_TIME, event.usedTime);
            params.put(POINT_X, event.pointX);
            params.put(POINT_Y, event.pointY);

            // An empty session id falls back to AdType.DEFAULT_SESSION_ID.
            params.put(SESSION_ID, TextUtils.isEmpty(event.getSessionId()) ? AdType.DEFAULT_SESSION_ID : event.getSessionId());

            // 展示/点击/错误事件按广告类型自增序号
            if (event.eventType.equals(EventCode.CODE_05)) {
                // Counting, for example, for adType 5: the first show sends eventSort 1 and the
                // second sends 2, while clicks count on their own from 1. Every code starting with
                // "17", including 1700, shares a single error counter per type, so 1701 followed
                // by 1704 sends 1 then 2. Other codes carry no eventSort.
                int size = 1;
                // A type that has not been counted yet starts at 1; after that, each event stores
                // and sends the previous value plus one.
                if (counts05.indexOfKey(event.adType) >= 0) {
                    size = 1 + counts05.get(event.adType);
                }
                counts05.put(event.adType, size);
                params.put(EVENT_SORT, size);
            } else if (event.eventType.equals(EventCode.CODE_06)) {
                int size = 1;
                if (counts06.indexOfKey(event.adType) >= 0) {
                    size = 1 + counts06.get(event.adType);
                }
                counts06.put(event.adType, size);
                params.put(EVENT_SORT, size);
            } else if (event.eventType.startsWith("17")) {
                // 错误事件
                int size = 1;
                if (counts17.indexOfKey(event.adType) >= 0) {
                    size = 1 + counts17.get(event.adType);
                }
                counts17.put(event.adType, size);
                params.put(EVENT_SORT, size);
            }

            // 事件时长（毫秒），广告类型为0的构造事件赋值为0
            if (EventCode.CODE_15.equals(event.getEventType()) && event.getAdType() == 0) {
                // An initialization event (15) with adType 0 reports eventTime 0 instead of
                // elapsed time; a caller reaches this only by calling sendEvent directly with type
                // 0.
                params.put(EVENT_TIME, 0);
            } else {
                // A positive eventTime from the caller is kept. Otherwise it is the milliseconds
                // since AdType.START_TIME cast to int: a start 2500 ms earlier gives 2500.
                params.put(EVENT_TIME, event.getEventTime() > 0 ? event.getEventTime() : (int) (System.currentTimeMillis() - AdType.START_TIME));
            }

            // 客户端传递的时间戳的单位为秒，加上时间偏移AdType.TIME_OFFSET
            int clientTime = (int) ((System.currentTimeMillis() + AdType.TIME_OFFSET) / 1000);
            // Seconds after adding the offset: 12,345,678 ms plus an offset of 0 gives 12,345.
            params.put(CLIENT_TIME, clientTime);
            // An empty eventValue is sent as "-1", so formats that attach no platform summary
            // still carry the key.
            params.put(EVENT_VALUE, TextUtils.isEmpty(event.getEventValue()) ? "-1" : event.getEventValue());
            // userType defaults to 0 when no config supplied one.
            params.put(USER_TYPE, event.userType);
            params.put(CONFIG_ID, TextUtils.isEmpty(event.configId) ? null : event.getConfigId());

            // The endpoint is built from the configured base URL plus the reportAdx path.
            String url = ValretixAdsConfig.BASE_URL + "adx/v1/reportAdx";

            // The payload goes to HttpHelper as a serialized JSON string; how it is sent is up to
            // HttpHelper.
            HttpHelper.getInstance().reportEvent(url, params.toString());
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number, such as a NaN price. In that case the
            // event is not posted, but the stats entry sent above has already gone out.
            e.printStackTrace();
        }
    }

    /**
     * Only the static reference is cleared. Code still holding the old object keeps using its
     * fields and counters, and the next getInstance returns a new instance that has not been
     * through init.
     */
    public void release() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Event codes are strings compared with equals. Codes from 1700 upward also share the error
     * counter because sendEvent matches them by the "17" prefix.
     */
    public static class EventCode {
        // 配置请求开始
        public static final String CODE_01 = "01";
        // 配置返回成功
        public static final String CODE_02 = "02";
        // 广告开始加载
        public static final String CODE_03 = "03";
        // 广告加载成功
        public static final String CODE_04 = "04";
        // 广告已展示
        public static final String CODE_05 = "05";
        // 点击广告
        public static final String CODE_06 = "06";
        // 广告被关闭
        public static final String CODE_07 = "07";
        // 发放奖励
        public static final String CODE_08 = "08";

        /**
         * Codes 09 to 12, and the ones further down with no switch case, go through sendEvent with
         * no log line, no block_id in stats and no eventSort.
         */
        public static final String CODE_09 = "09";

        public static final String CODE_10 = "10";

        public static final String CODE_11 = "11";

        public static final String CODE_12 = "12";
        // 准备展示
        public static final String CODE_14 = "14";
        // 广告SDK开始初始化
        public static final String CODE_15 = "15";
        // 跳过
        public static final String CODE_16 = "16";

        public static final String CODE_18 = "18";

        public static final String CODE_41 = "41";

        public static final String CODE_42 = "42";

        public static final String CODE_43 = "43";

        public static final String CODE_44 = "44";

        /**
         * 1700 starts with "17", so it advances the error counter even though logEvent writes
         * nothing for it.
         */
        public static final String CODE_1700 = "1700";
        // 参数错误
        public static final String CODE_1701 = "1701";
        // 没有缓存就绪的平台
        public static final String CODE_1702 = "1702";
        // 无符合条件的网络环境
        public static final String CODE_1703 = "1703";
        // 广告位展示次数上限
        public static final String CODE_1704 = "1704";
        // 广告位概率随机未通过
        public static final String CODE_1705 = "1705";
        // 广告商展示次数上限
        public static final String CODE_1706 = "1706";
    }

    /**
     * A mutable holder for one event. Most setters return the event for chaining, but the ones
     * returning void, such as setPointX or setEventValue, end a chain. Int fields set to -1 mean a
     * value was never set.
     */
    public static class AdEvent {
        private int providerType = -1;
        private String bidId;
        private String outBidId;
        private String dspId;
        private String adId;
        private String blockId;
        private String scene;
        private String appKey;
        private String bundleId;
        private String channel;
        private String adSource;
        private String adPosition;
        private String eventType;
        private String extra;
        private String appVersion;
        private String adTag;
        /**
         * Stays -1 until a report method or the caller sets it; the counters and log labels are
         * both keyed by it.
         */
        private int adType = -1;
        private int width = -1;
        private int height = -1;
        private int orientation = -1;
        /**
         * Defaults to 0; JSONObject rejects it when it is NaN or infinite.
         */
        private float price;
        private int currency = -1;
        private int chargeType = -1;
        private String dspVersion;
        private String sspType;
        /**
         * Every report method sets it to 2 before sending.
         */
        private int dspType = -1;
        private String originalityId;
        private int usedTime;
        private int viewHeight;
        /**
         * -1 marks that no tap position was recorded; it is sent as-is.
         */
        private int pointX = -1;
        private int pointY = -1;
        private int sequence = 0;
        /**
         * 0 means "not set", and sendEvent then computes the elapsed time itself.
         */
        private int eventTime = 0;
        private int eventDuration = 0;
        /**
         * Report methods overwrite this on show events for video, interstitial, native, banner,
         * self-render and template ads.
         */
        private String eventValue;
        private String sessionId;
        private String configId;
        /**
         * A primitive field, so it is 0 unless config or the caller sets it.
         */
        private int userType;


        public String getOriginalityId() {
            return originalityId;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        public int getUsedTime() {
            return usedTime;
        }

        public int getPointX() {
            return pointX;
        }

        public int getPointY() {
            return pointY;
        }


        public String getSessionId() {
            return sessionId;
        }

        public int getSequence() {
            return sequence;
        }

        public int getEventTime() {
            return eventTime;
        }

        public int getEventDuration() {
            return eventDuration;
        }


        public String getEventValue() {
            return eventValue;
        }

        public int getUserType() {
            return userType;
        }

        public String getConfigId() {
            return configId;
        }


        public int getProviderType() {
            return providerType;
        }

        public AdEvent setProviderType(int providerType) {
            this.providerType = providerType;
            return this;
        }

        public AdEvent setBidId(String bidId) {
            this.bidId = bidId;
            return this;
        }

        public String getBidId() {
            return bidId;
        }

        public String getOutBidId() {
            return outBidId;
        }

        public AdEvent setOutBidId(String outBidId) {
            this.outBidId = outBidId;
            return this;
        }

        public String getDspId() {
            return dspId;
        }

        public AdEvent setDspId(String dspId) {
            this.dspId = dspId;
            return this;
        }

        public String getAdId() {
            return adId;
        }

        public AdEvent setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public String getBlockId() {
            return blockId;
        }

        public AdEvent setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public String getScene() {
            return scene;
        }

        public AdEvent setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public String getAppKey() {
            return appKey;
        }

        public AdEvent setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public String getBundleId() {
            return bundleId;
        }

        public AdEvent setBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public String getChannel() {
            return channel;
        }

        public AdEvent setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public String getAdSource() {
            return adSource;
        }

        public AdEvent setAdSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public String getAdPosition() {
            return adPosition;
        }

        public AdEvent setAdPosition(String adPosition) {
            this.adPosition = adPosition;
            return this;
        }

        public String getEventType() {
            return eventType;
        }

        public AdEvent setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public String getExtra() {
            return extra;
        }

        public AdEvent setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public AdEvent setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public String getAdTag() {
            return adTag;
        }

        public AdEvent setAdTag(String adTag) {
            this.adTag = adTag;
            return this;
        }

        public int getAdType() {
            return adType;
        }

        public AdEvent setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public AdEvent setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public AdEvent setHeight(int height) {
            this.height = height;
            return this;
        }

        public int getOrientation() {
            return orientation;
        }

        public AdEvent setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }
        public float getPrice() {
            return price;
        }

        public AdEvent setPrice(float price) {
            this.price = price;
            return this;
        }

        public int getCurrency() {
            return currency;
        }

        public AdEvent setCurrency(int currency) {
            this.currency = currency;
            return this;
        }

        public int getChargeType() {
            return chargeType;
        }

        public AdEvent setChargeType(int chargeType) {
            this.chargeType = chargeType;
            return this;
        }

        public String getDspVersion() {
            return dspVersion;
        }

        public AdEvent setDspVersion(String dspVersion) {
            this.dspVersion = dspVersion;
            return this;
        }

        public int getDspType() {
            return dspType;
        }

        public AdEvent setDspType(int dspType) {
            this.dspType = dspType;
            return this;
        }

        public String getSspType() {
            return sspType;
        }

        public AdEvent setSspType(String sspType) {
            this.sspType = sspType;
            return this;
        }

        public AdEvent setOriginalityId(String originalityId) {
            this.originalityId = originalityId;
            return this;
        }

        public AdEvent setUsedTime(int usedTime) {
            this.usedTime = usedTime;
            return this;
        }

        /**
         * Returns void, so it cannot be used inside a setter chain.
         */
        public void setViewHeight(int viewHeight) {
            this.viewHeight = viewHeight;
        }

        public void setPointX(int pointX) {
            this.pointX = pointX;
        }

        public void setPointY(int pointY) {
            this.pointY = pointY;
        }

        /**
         * Returns the event, so it can be chained; an empty value is replaced by the default
         * session id when sent.
         */
        public AdEvent setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        /**
         * Only a value above 0 is used by sendEvent; 0 or a negative value makes it compute the
         * time.
         */
        public AdEvent setEventTime(int eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public void setEventDuration(int eventDuration) {
            this.eventDuration = eventDuration;
        }

        /**
         * Called by the report methods after the config values are copied in, so it runs last and
         * wins over any earlier value.
         */
        public void setEventValue(String eventValue) {
            this.eventValue = eventValue;
        }

        public void setUserType(int userType) {
            this.userType = userType;
        }

        /**
         * An empty value is left out of the payload, because sendEvent passes null and JSONObject
         * then drops the key.
         */
        public void setConfigId(String configId) {
            this.configId = configId;
        }
    }
}
