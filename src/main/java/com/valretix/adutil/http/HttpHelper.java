/*
 * Sends this SDK's network traffic through one shared HttpClient. Ad requests are JSON bodies
 * built from app, device, user and extra fields, signed with an AUTHORIZATION header, and posted
 * to an integration or a DSP endpoint chosen by netType. Replies come back on asynchronous
 * callbacks and are checked for HTTP 200 and a "ret" of 0. They are then cached under per-ad-type
 * keys through CacheUtils and handed to a ConfigLoadListener or ConfigCallback. Other requests
 * send report events, resume file downloads into a ".tmp" file with a Range header and rename it
 * when done, and read the server's Date header to set AdType.TIME_OFFSET.
 */
package com.valretix.adutil.http;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.parser.AdBlock;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.common.http.HttpClient;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.body.RequestBody;
import com.valretix.common.http.core.callback.ResponseCallback;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.request.Request;
import com.valretix.common.http.request.header.Headers;
import com.valretix.common.utils.AppUtils;
import com.valretix.common.utils.CacheUtils;
import com.valretix.common.utils.ChannelUtils;
import com.valretix.common.utils.DeviceUtils;
import com.valretix.common.utils.IdUtils;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.MacUtils;
import com.valretix.common.utils.SignUtils;
import com.valretix.common.utils.StringUtils;
import com.valretix.common.utils.UserUtils;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. The brand, model and user-agent fields are filled on first use and
 * reused by every later request, so all callers share one device snapshot per process.
 */
public class HttpHelper {

    /**
     * Tag passed to every Logger call in this class, so all of its output can be filtered
     * together.
     */
    private static final String TAG = "ValretixAds_HttpHelper";

    /**
     * Created once in the constructor and shared by every request, report and download this class
     * sends.
     */
    private HttpClient httpClient;
    /**
     * Starts at 0 and is only changed when the lowercased brand matches one of the cases in
     * buildDeviceInfo. Any other brand keeps sending 0.
     */
    private int brandId = 0;
    private String brand;
    private String model;
    /**
     * Starts empty and is filled only when buildDeviceInfo runs on the main thread. Requests built
     * on other threads before that send an empty "ua".
     */
    private String userAgent = "";

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile HttpHelper instance;

    /**
     * Used twice: as "providerId" in every request body and as the first part of the signed token
     * in buildAuthHeader.
     */
    private static final String PROVIDER_ID = "1";
    /**
     * Cache keys for integration config, one per ad type. cacheData and clearCacheByType map the
     * same ad type numbers to these keys, so both switches must change together.
     */
    public static final String SPLASH_DATA = "splash_data";
    public static final String VIDEO_DATA = "video_data";
    public static final String INTERSTITIAL_DATA = "interstitial_data";
    public static final String NATIVE_DATA = "native_data";
    public static final String BANNER_DATA = "banner_data";

    /**
     * Cache keys for DSP data. For native ads, cacheDspData appends the block id to the key, so
     * each native block has its own entry.
     */
    public static final String DSP_VIDEO_DATA = "dsp_video_data";
    public static final String DSP_INTERSTITIAL_DATA = "dsp_interstitial_data";
    public static final String DSP_SPLASH_DATA = "dsp_splash_data";
    public static final String DSP_NATIVE_DATA = "dsp_native_data";
    public static final String DSP_BANNER_DATA = "dsp_banner_data";
    /**
     * Header name and temp-file suffix used by rangeDownload. A file is downloaded into filePath +
     * ".tmp" and only renamed to filePath once the body has been read fully.
     */
    public static final String RANGE = "Range";
    public static final String TMP_SUFFIX = ".tmp";

    private HttpHelper() {
        httpClient = new HttpClient();
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two clients.
     */
    public static HttpHelper getInstance() {
        if (instance == null) {
            synchronized (HttpHelper.class) {
                if (instance == null) {
                    instance = new HttpHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the same request body that fetchAdConfig builds inline, and is used by
     * fetchAggregationConfig. Device info is rebuilt on each call, so values such as network type
     * and screen direction reflect the moment of the request.
     */
    private RequestBody buildAdRequestEntity(String appKey, String blockId, int adPlatformType,
                                             String adList) {
        Map<String, Object> post = new HashMap<>();
        post.put("providerId", PROVIDER_ID);
        post.put("adType", adPlatformType);
        post.put("imp", buildImpArray(blockId));
        post.put("app", buildAppJson(appKey));
        post.put("device", buildDeviceJson());
        post.put("user", buildUserJson());
        post.put("extra", buildExtraJson(adList));
        post.put("isTest", 0);
        String postData = mapToJson(post);
        return new RequestBody(postData);
    }

    /**
     * netType 2 posts to ".../adx/v2/intergration" and parses the reply as integration config. Any
     * other value, for example 1, posts to ".../adx/v2/dsp" and caches the raw reply per block.
     * The URL comes from buildApiUrl with the same test, so the endpoint and the handler always
     * match.
     */
    public void fetchAdConfig(int netType, int adPlatformType, final String appKey, String blockId,
                              String adList, final ConfigLoadListener callback) {
        String url = buildApiUrl(netType);
        Map<String, Object> post = new HashMap<>();
        post.put("providerId", PROVIDER_ID);
        post.put("adType", adPlatformType);
        post.put("imp", buildImpArray(blockId));
        post.put("app", buildAppJson(appKey));
        post.put("device", buildDeviceJson());
        post.put("user", buildUserJson());
        post.put("extra", buildExtraJson(adList));
        post.put("isTest", 0);
        String postData = mapToJson(post);
        Logger.verbose(TAG, "[API=" + netType + "][type=" + adPlatformType + "] get config url-->" + url);
        Logger.verbose(TAG, "[API=" + netType + "][type=" + adPlatformType + "] get config entity-->" + postData);

        // The auth header carries a timestamp in seconds, so it is built fresh for each request
        // rather than stored.
        Request request = new Request.Builder().url(url).method(Connection.Method.POST).headers(buildAuthHeader())//添加Authorization
                .body(new RequestBody(postData)).build();
        // Must stay in step with the netType test in buildApiUrl. A different split would send a
        // body to one endpoint and parse the reply as the other kind.
        if (netType == 2) {
            requestConfig(adPlatformType, request, callback);
        } else {
            requestConfigByUrl(adPlatformType, blockId, request, callback);
        }
    }

    /**
     * Three outcomes end in onConfigFailed: a 200 with an empty body gives CONFIG_ERROR, while any
     * non-200 code and any transport exception give REQUEST_CONFIG_FAILED. Only a 200 with a
     * non-empty body reaches handleConfigResponse. Every call on callback is null-checked, so a
     * null listener only loses the result.
     */
    private void requestConfig(final int adType, Request request, final ConfigLoadListener callback) {
        execute(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                int status = response.getCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String body = response.getBody();
                    // TextUtils.isEmpty treats a null body and "" alike, so both take the
                    // CONFIG_ERROR path.
                    if (TextUtils.isEmpty(body)) {
                        Logger.error(TAG, "reponse body --> null");
                        if (callback != null) {
                            callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                        return;
                    }
                    Logger.debug(TAG, "[type=" + adType + "] get ad config response-->" + body);
                    handleConfigResponse(adType, body, callback);
                } else {
                    Logger.error(TAG, "response code not 200, code-->" + status);
                    if (callback != null) {
                        callback.onConfigFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The short message goes to error level and the full stack trace only to debug
                // level, so low log levels show the failure without its trace.
                Logger.error(TAG, "INTERNAL ERROR：Please check your Internet Environment");
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                }
                Logger.debug(TAG, Logger.getStackTraceString(e));
            }
        });
    }

    /**
     * 请求 DSP 配置
     */
    private void requestConfigByUrl(final int adType, final String blockId, Request request, final ConfigLoadListener callback) {
        // Same status and empty-body handling as requestConfig. The difference is that blockId is
        // carried along so handleAdDataResponse can store native replies per block.
        execute(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                int status = response.getCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String body = response.getBody();
                    if (TextUtils.isEmpty(body)) {
                        Logger.error(TAG, "reponse body --> null");
                        if (callback != null) {
                            callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                        return;
                    }
                    Logger.debug(TAG, "[type=" + adType + "] get ad config response-->" + body);
                    // Hands the raw body on to handleAdDataResponse; unlike the integration path,
                    // this reply is not turned into config objects.
                    handleAdDataResponse(adType, blockId, body, callback);
                } else {
                    Logger.error(TAG, "response code not 200, code-->" + status);
                    if (callback != null) {
                        callback.onConfigFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error(TAG, "INTERNAL ERROR：Please check your Internet Environment");
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                }
                Logger.debug(TAG, Logger.getStackTraceString(e));
            }
        });

    }

    /**
     * 解析配置，输出：回调回去上层使用
     */
    private void handleConfigResponse(int adType, String body, ConfigLoadListener callback) {
        // Steps in order: reject a nonzero "ret", reject a missing "data" object, cache "data",
        // apply devMode, parse, pass the server path to AdChecker, then call onConfigLoaded. Each
        // early exit calls onConfigFailed with CONFIG_ERROR exactly once.
        try {
            JSONObject responseJson = new JSONObject(body);
            int ret = responseJson.optInt("ret");
            // optInt returns 0 when "ret" is missing or not a number, so a reply without "ret" is
            // treated as success and goes on to the "data" check.
            if (ret != 0) {
                Logger.error(TAG, "response key \"ret\" Not equal 0");
                // 如果不为0，则上报异常
                ret = responseJson.optInt("ret");
                // Every nonzero "ret" is reported to AdChecker together with the ad type before
                // the listener is told.
                AdChecker.getInstance().report("\u5f02\u5e38", ret, adType);
                // Only these four codes also drop the cached config for this ad type. For any
                // other nonzero code the previous cached copy stays in CacheUtils.
                if (ret == 3002 || ret == 3003 || ret == 3004 || ret == 3005) {
                    clearCacheByType(adType);
                }
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // optJSONObject returns null both when "data" is absent and when it is not a JSON
            // object, so both cases fail the same way.
            JSONObject data = responseJson.optJSONObject("data");
            if (null == data) {
                Logger.error(TAG, "response key \"data\" is empty");
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // The raw "data" string is cached before parsing. Ad types outside 1, 2, 4, 5 and 7
            // are not cached, but they are still parsed and delivered below.
            cacheData(adType, data);
            // devMode can only be switched on here. A later reply without "YES" leaves
            // ValretixAdsConfig.devMode, the overlay and the log level as they are.
            if ("YES".equals(responseJson.optString("devMode"))) {
                ValretixAdsConfig.devMode = true;
                AdChecker.getInstance().openOverlay();
                ValretixAdsConfig.setLogLevel((short) 0);
            }
            // reportServerInfo runs before onConfigLoaded, so AdChecker already has the server
            // path when the listener sees the config.
            Map<String, Object> configs = parseConfigData(data);
            reportServerInfo(configs);
            if (callback != null) {
                callback.onConfigLoaded(adType, configs);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "response not valid json：\n" + Logger.getStackTraceString(e));
            if (callback != null) {
                callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
            }
        }
    }


    /**
     * 处理 DSP 配置的请求结果
     */
    private void handleAdDataResponse(int adType, String blockId, String body, ConfigLoadListener callback) {
        // Works like handleConfigResponse with three differences: a nonzero "ret" never clears any
        // cache, the data is cached per block through cacheDspData, and the listener gets the raw
        // "data" JSONObject under the key "AdData" instead of parsed config objects.
        try {
            JSONObject responseJson = new JSONObject(body);
            int ret = responseJson.optInt("ret");
            if (ret != 0) {
                Logger.error(TAG, "response key \"ret\" Not equal 0");
                // 如果不为0，则上报异常
                ret = responseJson.optInt("ret");
                AdChecker.getInstance().report("\u5f02\u5e38", ret, adType);
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            JSONObject data = responseJson.optJSONObject("data");
            if (null == data) {
                Logger.error(TAG, "response key \"data\" is empty");
                if (callback != null) {
                    callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // Cached before the devMode check, so a stored copy exists by the time the listener
            // runs.
            cacheDspData(adType, blockId, data);
            if ("YES".equals(responseJson.optString("devMode"))) {
                ValretixAdsConfig.devMode = true;
                AdChecker.getInstance().openOverlay();
                ValretixAdsConfig.setLogLevel((short) 0);
            }
            // The map holds a single entry, "AdData", whose value is the JSONObject itself rather
            // than a string.
            Map<String, Object> configs = new HashMap<>();
            configs.put("AdData", data);
            if (callback != null) {
                callback.onConfigLoaded(adType, configs);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "response not valid json：\n" + Logger.getStackTraceString(e));
            if (callback != null) {
                callback.onConfigFailed(adType, ValretixAdsError.CONFIG_ERROR);
            }
        }
    }

    /**
     * 根据广告类型缓存 adx 返回的数据
     */
    private void cacheDspData(int adType, String blockId, JSONObject data) {
        // Ad type 5 appends the block id, so blockId "abc" gives the key "dsp_native_dataabc".
        // Through string concatenation a null blockId gives "dsp_native_datanull". Every other
        // listed type has one key, which the next reply of that type overwrites. Unlisted types
        // are not cached.
        String key;
        switch (adType) {
            case 1:
                key = DSP_VIDEO_DATA;
                break;
            case 2:
                key = DSP_INTERSTITIAL_DATA;
                break;
            case 4:
                key = DSP_SPLASH_DATA;
                break;
            case 5:
                key = DSP_NATIVE_DATA + blockId;
                break;
            case 7:
                key = DSP_BANNER_DATA;
                break;
            default:
                return;
        }
        CacheUtils.put(key, data.toString());
    }

    /**
     * 根据广告类型缓存
     */
    private void cacheData(int adType, JSONObject data) {
        // Stores the JSON text of "data" under a fixed key per ad type, overwriting any earlier
        // copy. Unlisted ad types return without caching.
        String key;
        switch (adType) {
            case 4:
                key = SPLASH_DATA;
                break;
            case 1:
                key = VIDEO_DATA;
                break;
            case 2:
                key = INTERSTITIAL_DATA;
                break;
            case 5:
                key = NATIVE_DATA;
                break;
            case 7:
                key = BANNER_DATA;
                break;
            default:
                return;
        }
        // 缓存配置数据
        CacheUtils.put(key, data.toString());
    }

    /**
     * Removes the entry cacheData would have written for the same ad type. An unlisted ad type
     * does nothing.
     */
    private void clearCacheByType(int adType) {
        String key;
        switch (adType) {
            case 4:
                key = SPLASH_DATA;
                break;
            case 1:
                key = VIDEO_DATA;
                break;
            case 2:
                key = INTERSTITIAL_DATA;
                break;
            case 5:
                key = NATIVE_DATA;
                break;
            case 7:
                key = BANNER_DATA;
                break;
            default:
                return;
        }
        CacheUtils.remove(key);
    }

    /**
     * Copies each map entry into a JSONObject. Entries come in HashMap order, which does not
     * matter for a JSON object. If a put throws, the entries added so far are still serialized and
     * sent.
     */
    private String mapToJson(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            for (Map.Entry entry : entries) {
                // Appending "" turns the raw Map.Entry key, typed Object here, into the String
                // that JSONObject.put needs.
                jsonObject.put(entry.getKey() + "", entry.getValue());
            }
        } catch (JSONException e) {
            Logger.error(TAG, "json data error for post");
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * A null or empty blockId gives an empty array, so "imp" is still sent, as [].
     */
    private JSONArray buildImpArray(String blockId) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(blockId)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("blockId", blockId);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private JSONObject buildDeviceJson() {
        return buildDeviceInfo(AdType.context);
    }

    /**
     * Brand and model are read from Build only while their fields are empty, then reused. The
     * brand is lowercased after StringUtils.sanitize so the cases below can match. Example:
     * Build.BRAND "Samsung" becomes "samsung" and brandId becomes 4. Only brandId is sent; the
     * brand string itself is not put in the JSON.
     */
    private JSONObject buildDeviceInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(brand)) {
            brand = Build.BRAND;
            brand = StringUtils.sanitize(brand);
            brand = brand.toLowerCase();
        }
        // A brand that sanitizes to empty is stored as "UNKNOWN", which skips the lookup and
        // leaves brandId as it was.
        if (TextUtils.isEmpty(brand)) {
            brand = "UNKNOWN";
        } else {
            // A brand not listed here falls to default and keeps brandId at its current value, 0
            // unless an earlier call set it.
            switch (brand) {
                case "google":
                    brandId = 13;
                    break;
                case "samsung":
                    brandId = 4;
                    break;
                case "huawei":
                    brandId = 6;
                    break;
                case "xiaomi":
                    brandId = 8;
                    break;
                case "oppo":
                    brandId = 5;
                    break;
                case "vivo":
                    brandId = 7;
                    break;
                case "lenovo":
                    brandId = 10;
                    break;
                case "lg":
                    brandId = 12;
                    break;
                case "gionee":
                    brandId = 9;
                    break;
                case "sony":
                    brandId = 14;
                    break;
                case "tcl":
                    brandId = 11;
                    break;
                default:
                    break;
            }
        }
        // The model is read once. It becomes "UNKNOWN" only when StringUtils.sanitize returns
        // exactly "".
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            model = StringUtils.sanitize(model);
            if ("".equals(model)) {
                model = "UNKNOWN";
            }
        }
        try {
            // The user agent is fetched only on the main thread. On any other thread the cached
            // value is sent, which is "" until some main-thread call has filled it.
            if (Looper.getMainLooper() == Looper.myLooper()) {// 仅在主线程获取 UA
                if (TextUtils.isEmpty(userAgent)) {
                    userAgent = DeviceUtils.getUserAgent(context);
                }
            }
            // A JSONException from any put jumps to the catch, so the fields after it are left out
            // and the partly filled object is still returned.
            jsonObject.put("ua", userAgent);
            jsonObject.put("brand", brandId);
            jsonObject.put("model", model);
            jsonObject.put("platform", 1);
            jsonObject.put("version", Build.VERSION.RELEASE);
            // The two array entries are joined with "*", so {1080, 1920} is sent as "1080*1920".
            int[] pixels = DeviceUtils.getResolution(context);
            jsonObject.put("resolution", pixels[0] + "*" + pixels[1]);
            jsonObject.put("operator", DeviceUtils.getOperator(context));
            jsonObject.put("net", DeviceUtils.getNetworkType(context));
            // "-1" is sent unless the app holds READ_PHONE_STATE, in which case DeviceUtils
            // supplies the id.
            String deviceId = "-1";
            if (StringUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                deviceId = DeviceUtils.getDeviceId(context);
            }
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("imsi", StringUtils.getImsi(context));
            jsonObject.put("andriodId", DeviceUtils.getAndroidId(context));
            jsonObject.put("mac", MacUtils.getMacAddress(context));
            jsonObject.put("screenDirection", DeviceUtils.getScreenDirection(context));
            jsonObject.put("screenSize", DeviceUtils.getScreenSize(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * All values come from the static AdType.context, so that context must be set before any
     * request is built. getPackageName on a null context would throw.
     */
    private JSONObject buildAppJson(String appKey) {
        JSONObject appJson = new JSONObject();
        try {
            appJson.put("appKey", appKey);
            appJson.put("name", AppUtils.getAppName(AdType.context));
            appJson.put("bundle", AdType.context.getPackageName());
            appJson.put("version", AppUtils.getVersionName(AdType.context));
            appJson.put("channelId", ChannelUtils.getChannelId(AdType.context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appJson;
    }

    /**
     * Holds only the id from IdUtils for the static context. A JSONException leaves an empty
     * object, which is still sent.
     */
    private JSONObject buildUserJson() {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", IdUtils.getUserId(AdType.context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userJson;
    }

    /**
     * adList is passed through unchanged. isNewUser comes from UserUtils for the static context.
     */
    private JSONObject buildExtraJson(String adList) {
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.put("adList", adList);
            extraJson.put("sdkVersion", "4.6.2.0");
            extraJson.put("isNewUser", UserUtils.isNewUser(AdType.context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraJson;
    }

    /**
     * Appends a fixed path to ValretixAdsConfig.BASE_URL: 2 selects "adx/v2/intergration", and
     * every other value selects "adx/v2/dsp". BASE_URL therefore has to end with a path separator.
     */
    private String buildApiUrl(int netType) {
        StringBuilder urlBuilder = new StringBuilder();
        if (netType == 2) {
            urlBuilder.append(ValretixAdsConfig.BASE_URL).append("adx/v2/intergration");
        } else {
            urlBuilder.append(ValretixAdsConfig.BASE_URL).append("adx/v2/dsp");
        }
        return urlBuilder.toString();
    }

    /**
     * Turns the "data" object into a map with up to five keys. Each list key is added only when at
     * least one of its entries is a JSON object, and non-object entries are skipped. A "data" with
     * none of these fields gives an empty map, not null.
     */
    public static Map<String, Object> parseConfigData(JSONObject data) {
        Map<String, Object> dataMap = new HashMap<>();
        JSONArray appBlockIdArray = data.optJSONArray("appBlockIdList");
        if (null != appBlockIdArray && appBlockIdArray.length() > 0) {
            List<AdBlock> appBlockIdList = new ArrayList<>();
            for (int i = 0, len = appBlockIdArray.length(); i < len; i++) {
                JSONObject appBlockIdJson = appBlockIdArray.optJSONObject(i);
                if (null != appBlockIdJson) {
                    AdBlock adBlock = new AdBlock();
                    adBlock.parse(appBlockIdJson);
                    appBlockIdList.add(adBlock);
                }
            }
            if (!appBlockIdList.isEmpty()) {
                dataMap.put("appBlockIdList", appBlockIdList);
            }
        }
        JSONArray thirdPartyArray = data.optJSONArray("thirdPartyAppInfo");
        if (null != thirdPartyArray && thirdPartyArray.length() > 0) {
            List<BlockConfig> thirdPartyList = new ArrayList<>();
            for (int i = 0, len = thirdPartyArray.length(); i < len; i++) {
                JSONObject thirdPartyJson = thirdPartyArray.optJSONObject(i);
                if (null != thirdPartyJson) {
                    BlockConfig config = new BlockConfig();
                    config.parse(thirdPartyJson);
                    thirdPartyList.add(config);
                }
            }
            if (!thirdPartyList.isEmpty()) {
                dataMap.put("thirdPartyAppInfo", thirdPartyList);
            }
        }
        JSONArray thirdBlockArray = data.optJSONArray("thirdBlockList");
        if (null != thirdBlockArray && thirdBlockArray.length() > 0) {
            List<ThirdBlockConfig> thirdBlockList = new ArrayList<>();
            for (int i = 0, len = thirdBlockArray.length(); i < len; i++) {
                JSONObject thirdBlockJson = thirdBlockArray.optJSONObject(i);
                if (null != thirdBlockJson) {
                    ThirdBlockConfig config = new ThirdBlockConfig();
                    config.parse(thirdBlockJson);
                    thirdBlockList.add(config);
                }
            }
            if (!thirdBlockList.isEmpty()) {
                dataMap.put("thirdBlockList", thirdBlockList);
            }
        }
        // globalConfig and serverInfo are single objects; each is parsed and stored only when
        // present as a JSON object.
        JSONObject globalObj = data.optJSONObject("globalConfig");
        if (null != globalObj) {
            GlobalConfig global = new GlobalConfig();
            global.parse(globalObj);
            dataMap.put("globalConfig", global);
        }
        JSONObject serverInfoObj = data.optJSONObject("serverInfo");
        if (null != serverInfoObj) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.parse(serverInfoObj);
            dataMap.put("serverInfo", serverInfo);
        }
        return dataMap;
    }

    /**
     * Enqueues the request, so the callback runs later and this method returns at once.
     */
    private void execute(Request request, ResponseCallback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * The token is "providerId,seconds,signature", where the signature comes from SignUtils.sign
     * over the provider id and seconds joined with no separator. Example: at time 1700 seconds the
     * token is "1,1700," + sign("11700"). The token is Base64-encoded into the header value.
     */
    private Headers buildAuthHeader() {
        long time = System.currentTimeMillis() / 1000;
        String token = PROVIDER_ID + "," + time + ","
                + SignUtils.sign(PROVIDER_ID + time);
        String authHeader = Base64.encodeToString(token.getBytes(), Base64.DEFAULT);
        Headers headers = new Headers();
        headers.add("AUTHORIZATION", authHeader);
        return headers;
    }

    /**
     * Fires a GET and only logs the result. Bodies are logged only when under 2048 bytes. Failures
     * are logged at debug level with no retry and nothing is returned to the caller.
     */
    public void reportDspUrl(String url) {
        Logger.debug(TAG, "dsp report url-->" + url);
        httpClient.get(url).enqueue(new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    int code = response.getCode();
                    String body = response.getBody();
                    if (code == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(body)) {
                        // The 2048 limit is measured in bytes of the body in the platform default
                        // charset, not in characters.
                        if (body.getBytes().length < 2048) {
                            Logger.debug(TAG, "dsp report response-->" + body);
                        } else {
                            Logger.warn(TAG, "dsp response too large!!!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally closes the response whether the body was logged, skipped or
                    // threw.
                    response.close();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Logger.debug(TAG, Logger.getStackTraceString(e));
            }
        });
    }

    /**
     * Posts extraData as the body with the same signed auth header as config requests. The outcome
     * is only logged; the caller learns nothing.
     */
    void reportEvent(String url, String extraData) {
        Logger.debug(TAG, "report url-->" + url);
        Logger.debug(TAG, "report entity-->" + extraData);
        RequestBody requestBody = new RequestBody(extraData);
        Request request = new Request.Builder().url(url).method(Connection.Method.POST).headers(buildAuthHeader())
                .body(requestBody).build();
        httpClient.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                int code = response.getCode();
                // The null check guards the first getBody call; the body is read again for the
                // size test and the log line.
                if (code == HttpURLConnection.HTTP_OK && response.getBody() != null) {
                    if (response.getBody().getBytes().length < 2048) {
                        Logger.debug(TAG, "report response-->" + response.getBody());
                    } else {
                        Logger.warn(TAG, "response too large!!!");
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Logger.debug(TAG, Logger.getStackTraceString(e));
            }
        });
    }

    /**
     * 拉取网络聚合配置。
     */
    public void fetchAggregationConfig(String appKey, String blockId, final int adType,
                                       String adList, final ConfigCallback callback) {
        // Always uses the integration endpoint (netType 2), whatever the ad type. The body comes
        // from buildAdRequestEntity, so it carries the same fields as fetchAdConfig.
        String url = buildApiUrl(2);
        Logger.verbose(TAG, "[type=" + adType + "] get config url-->" + url);
        final RequestBody requestBody = buildAdRequestEntity(appKey, blockId, adType, adList);
        Logger.verbose(TAG, "[type=" + adType + "] get config entity-->" + requestBody.getContent());
        Request request = new Request.Builder()
                .url(url)
                .method(Connection.Method.POST)
                .headers(buildAuthHeader())
                .body(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                handleAggregationResponse(response, adType, callback);
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures are reported to AdChecker as 300101 before the callback gets
                // the same code.
                AdChecker.getInstance().report("\u5f02\u5e38", 300101, adType);
                Logger.error(TAG, "[type=" + adType + "] INTERNAL ERROR：Please check your Internet Environment. ErrorMsg=" + e);
                if (null != callback) {
                    callback.onFailure(300101, "HTTP request error.");
                }
            }
        });
    }

    /**
     * 处理网络聚合配置的请求结果。
     */
    private void handleAggregationResponse(Response response, int adType, ConfigCallback callback) {
        // Maps each outcome to one code that is reported to AdChecker and passed to onFailure:
        // non-200 gives 300102, an empty body gives 300103, and a body that
        // AggregationConfigParser.decode cannot turn into an object gives 5002. Only a decoded
        // parser reaches onSuccess.
        int status = response.getCode();
        if (status == HttpURLConnection.HTTP_OK) {
            String body = response.getBody();
            Logger.debug(TAG, "[type=" + adType + "] get ad config response-->" + body);
            if (!TextUtils.isEmpty(body)) {
                // A null from decode is treated as a syntax error in the reply.
                AggregationConfigParser parser = AggregationConfigParser.decode(body);
                if (null != parser) {
                    if (null != callback) {
                        callback.onSuccess(parser);
                    }
                } else {
                    AdChecker.getInstance().report("\u5f02\u5e38", 5002, adType);
                    Logger.error(TAG, "[type=" + adType + "] Failed to parse the network aggregation config.");
                    if (null != callback) {
                        callback.onFailure(5002, "Syntax error in network configuration.");
                    }
                }
            } else {
                AdChecker.getInstance().report("\u5f02\u5e38", 300103, adType);
                Logger.error(TAG, "[type=" + adType + "] get ad config response--> null");
                if (null != callback) {
                    callback.onFailure(300103, "Empty HTTP response.");
                }
            }
        } else {
            AdChecker.getInstance().report("\u5f02\u5e38", 300102, adType);
            Logger.error(TAG, "[type=" + adType + "] response code not 200, code-->" + status);
            if (null != callback) {
                callback.onFailure(300102, "HTTP response error.");
            }
        }
    }

    /**
     * The cast holds because parseConfigData stores only ServerInfo objects under "serverInfo". A
     * config without that key leaves AdChecker's server path unchanged.
     */
    private void reportServerInfo(Map<String, Object> configs) {
        ServerInfo serverInfo = (ServerInfo) configs.get("serverInfo");
        if (serverInfo != null) {
            String serverPath = serverInfo.getServerPath();
            AdChecker.getInstance().setServerPath(serverPath);
        }
    }

    //--------------------------------------- 磁盘缓存 ----------------------------------------------

    /**
     * 下载文件到 filePath 指定的路径下。
     * 以 Range 的形式去下载<code>url</code> 指定的资源。
     * 下载过程中，文件将以 filePath + TMP_SUFFIX 的路径进行本地写入直到下载完成。下载完成后，将会从
     * filePath + TMP_SUFFIX 向 filePath 路径进行文件的重命名。
     *
     * @param url      静态资源的全路径地址
     * @param filePath 文件本地地址
     * @param callback 下载回调
     */
    public void rangeDownload(final String url, final String filePath, final DownloadCallback callback) {
        // 没有文件下载地址，回调失败
        if (TextUtils.isEmpty(url)) {
            // Checked before any file is touched, so an empty url creates no folder and no temp
            // file.
            if (callback != null) {
                callback.onDownloadFailed("The url to download is empty.");
            }
            return;
        }

        // 本地没有文件路径, 回调失败
        if (TextUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onDownloadFailed("The local path for downloading is unavailable.");
            }
            return;
        }

        // 本地已经有缓存数据，直接回调给上层
        final File mFile = new File(filePath);
        // An existing target file counts as a finished download with no size or content check.
        // Both callbacks run right away on the caller's thread, and no request is sent.
        if (mFile.exists()) {
            if (callback != null) {
                callback.onDownloadStarted();
                callback.onDownloadCompleted();
            }
            return;
        } else {
            Logger.debug(TAG, "Target file path : " + mFile.getAbsolutePath());
            Logger.debug(TAG, "Target file parent folder file : " + mFile.getParentFile());
            // 判断目标文件的父目录是否存在
            File parentFolderFile = mFile.getParentFile();
            // getParentFile returns null for a bare name with no directory part, such as "a.mp4",
            // so such paths are refused.
            if(parentFolderFile == null){
                if (callback != null) {
                    callback.onDownloadFailed("Failed to create target file's parent folder.");
                }
                return;
            }
            // 父目录不存在且创建失败，则直接返回错误，不下载
            if (!parentFolderFile.exists() && !parentFolderFile.mkdirs()) {
                if (callback != null) {
                    callback.onDownloadFailed("Failed to create target file's parent folder.");
                }
                return;
            }
        }

        // 获取到的 tmp 缓存文件的路径，如果 tmp 文件是存在的，说明此前下载没有完成，
        // 那么我们就继续以 Range 的方式去下载到 filePath + TMP_SUFFIX 路径上
        final String cacheFilePath = filePath + TMP_SUFFIX;
        // The temp file sits next to the target, so renameTo at the end stays within the same
        // folder.
        final File cacheFile = new File(cacheFilePath);
        // 用于下载请求 header 中的 Range 参数，默认为 0
        long downloadedSize = 0L;
        if (cacheFile.exists()) {
            // 如果已经存在缓存文件，则需要更新 downloadedSize 的值
            downloadedSize = cacheFile.length();
        }
        // Opening in "rw" mode creates the temp file if it is missing. Every path in the callbacks
        // below, on failure or success, closes rf.
        RandomAccessFile rf;
        try {
            rf = new RandomAccessFile(cacheFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error(TAG, "Download failed, target file not found.");
            if (callback != null) {
                callback.onDownloadFailed("Download failed, target file not found.");
            }
            return;
        }
        try {
            // Seeking to the current length makes new bytes append after those saved earlier. If
            // the seek fails, the Range header asks for the whole file instead.
            rf.seek(downloadedSize);
        } catch (IOException e) {
            e.printStackTrace();
            downloadedSize = 0L;
        }

        Logger.debug(TAG, "Start to download, the source url --> " + url);
        Logger.debug(TAG, "Start to download, the target path-->" + cacheFilePath);
        // onDownloadStarted fires before the request is sent, so a caller can get
        // onDownloadStarted and then onDownloadFailed with no progress calls in between.
        if (callback != null) {
            callback.onDownloadStarted();
        }

        // Range 头设置
        final Headers headers = new Headers().add(RANGE, "bytes=" + downloadedSize + "-");
        // "bytes=N-" asks for everything from byte N to the end. Example: a 1500-byte temp file
        // sends "bytes=1500-"; with no temp file it sends "bytes=0-".
        Request request = new Request.Builder().url(url).headers(headers).build();

        // downloadedSize is reassigned above, so a final copy is needed for the anonymous callback
        // to read it.
        final long startOffset = downloadedSize;

        httpClient.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onResponse(Response response) {

                // This is the length of this response's body. For a 206 it is only the remaining
                // bytes, which is why the saved offset is added to it below.
                final int total = response.getContentLength();

                InputStream stream = response.getInputStream();

                int code = response.getCode();

                Logger.debug(TAG, "rangeDownload response code -->" + code);
                Logger.debug(TAG, "rangeDownload server file length -->" + total);

                // Only 206 (the rest of the file) and 200 (the whole file) carry the file.
                if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                    response.close();
                    try {
                        rf.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // 416: the saved offset lies past the file's end, so the next call starts over.
                    if (code == 416) {
                        cacheFile.delete();
                    }
                    if (callback != null) {
                        callback.onDownloadFailed("Download failed, response code " + code);
                    }
                    return;
                }
                // A 200 reply to the Range request carries the whole file, which is then written
                // over the .tmp bytes from the start.
                final long offset = code == HttpURLConnection.HTTP_PARTIAL ? startOffset : 0L;
                // Example: offset 1500 and total 500 give fileSize 2000. A negative total is kept
                // as it is and reaches the progress callback unchanged.
                final long fileSize = total < 0 ? total : offset + total;
                // Counting starts at the offset, so the progress percentage includes bytes saved
                // in earlier attempts.
                long finished = offset;
                // Data is copied in 4 KB chunks; the last read may fill less of the buffer, which
                // is why readBytes is passed to write.
                byte[] b = new byte[1024 * 4];

                int readBytes;
                double lastPercent = 0D;
                try {
                    // When writing from the start, the temp file is truncated first so bytes from
                    // an older, longer attempt cannot stay after the new end.
                    if (offset == 0L) {
                        rf.setLength(0L);
                        rf.seek(0L);
                    }
                    while ((readBytes = stream.read(b)) != -1) {
                        rf.write(b, 0, readBytes);
                        finished += readBytes;
                        // Example: after 1750 of 2000 bytes the percentage is 87.5. The listener
                        // is called after every chunk.
                        double currentPercent = (double) finished / fileSize * 100D;
                        if (callback != null) {
                            callback.onDownloadProcess(currentPercent, fileSize);
                        }
                        // The jump is measured against the previous chunk, not the last logged
                        // value, so a steady run of small chunks may log nothing.
                        if (currentPercent - lastPercent > 1D) {
                            Logger.debug(TAG, "rangeDownload percent --> " + currentPercent);
                        }
                        lastPercent = currentPercent;
                    }
                } catch (IOException e) {
                    // The temp file is kept with whatever was written, so the next call resumes
                    // from its length.
                    e.printStackTrace();
                    response.close();
                    try {
                        rf.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onDownloadFailed("The request is successful but read is failure.");
                    }
                    return;
                }
                // The response and the file are both closed before the rename, so the temp file is
                // no longer held open when it is moved.
                response.close();

                try {
                    rf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // 下载完成，将下载下来的临时文件移动成目标路径的文件
                File targetFile = new File(filePath);
                // renameTo reports failure by returning false rather than throwing. On false the
                // temp file stays, and the next call resumes from or re-requests past its length.
                if (cacheFile.renameTo(targetFile)) {
                    if (callback != null) {
                        callback.onDownloadCompleted();
                    }
                } else {
                    if (callback != null) {
                        callback.onDownloadFailed("Cache file rename failed.");
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure keeps the temp file, so a later call resumes where this one
                // stopped.
                Logger.verbose(TAG, "Download failed, reason --> " + Logger.getStackTraceString(e));
                try {
                    rf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (callback != null) {
                    callback.onDownloadFailed("Network request failed: " + e.getMessage());
                }
            }

        });

    }

    /**
     * 获取服务端时间
     */
    public void fetchServerDate(){
        // Sends a GET to BASE_URL and uses only the reply's Date header; the status code and body
        // are ignored.
        httpClient.get(ValretixAdsConfig.BASE_URL).enqueue(new ResponseCallback() {

            @Override
            public void onResponse(Response response) {
                try {
                    Map<String, List<String>> headers = response.getHeaders();
                    // A missing header or an unparsable date is caught below, leaving
                    // TIME_OFFSET unchanged.
                    String date = headers.get("Date").get(0);
                    Date serverDate = new Date(date);
                    long serverTime = serverDate.getTime();
                    // The offset is server time minus local time in milliseconds. Example: server
                    // 10:00:05 and local 10:00:00 give 5000. Network delay is not subtracted, so
                    // the offset includes the time the reply took to arrive.
                    AdType.TIME_OFFSET = serverTime - System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // do nothing
            }
        });

    }


}
