/*
 * Supplies the aggregation config for each ad type through three layers: an in-memory SparseArray,
 * a disk cache keyed per type, and a network request. loadConfig tries memory, then disk when
 * fromCache is true, then the network. loadSplashConfig answers at once from a valid memory or
 * disk copy and still refreshes from the network afterwards. Server codes 3002 and 3003 are
 * remembered per type in errorCodes, so later loads fail at once with 5005 or 5006 until
 * clearConfig removes them. saveConfig stores network results and stamps the save time that
 * isCacheValid later uses to age cached copies.
 */
package com.valretix.core.config;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.ads.checker.AdChecker;
import com.valretix.adutil.http.AdEventReporter;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.http.HttpHelper;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.bean.AggregationConfigParser.RealConfig;
import com.valretix.core.cache.DiskCache;
import com.valretix.core.cache.ExpressNativeCacheKey;
import com.valretix.core.cache.FeedCacheKey;
import com.valretix.core.cache.FixedNativeCacheKey;
import com.valretix.core.factory.InterstitialCacheKey;
import com.valretix.core.factory.PlatformFactory;
import com.valretix.core.keys.BannerCacheKey;
import com.valretix.core.platform.NativeCacheKey;
import com.valretix.core.platform.VideoCacheKey;

public final class ConfigManager {
    /**
     * The platform lists sent with each request, one per ad type; getAdList maps ad types to them.
     */
    private String splashAdList = PlatformFactory.getInstance().getPlatformNames();
    /**
     * Each list is read once, when the singleton is constructed, and is not refreshed afterwards.
     */
    private String interstitialAdList = InterstitialCacheKey.getInstance().getPlatformNames();
    private String nativeAdList = NativeCacheKey.getInstance().getPlatformNames();
    private String videoAdList = VideoCacheKey.getInstance().getPlatformNames();
    private String bannerAdList = BannerCacheKey.getInstance().getPlatformNames();
    private String feedAdList = FeedCacheKey.getInstance().getPlatformNames();
    private String fixedNativeAdList = FixedNativeCacheKey.getInstance().getPlatformNames();
    private String expressNativeAdList = ExpressNativeCacheKey.getInstance().getPlatformNames();

    public static final String TAG = "ValretixAds_ConfigManager";

    /**
     * Disk cache keys, one per ad type; getConfigKey maps ad types to these keys.
     */
    public static final String KEY_SPLASH_AD_CONFIG = "__aggregation_splash_ad_config__";
    public static final String KEY_INSERT_AD_CONFIG = "__aggregation_insert_ad_config__";
    public static final String KEY_NATIVE_AD_CONFIG = "__aggregation_native_ad_config__";
    public static final String KEY_VIDEO_AD_CONFIG = "__aggregation_video_ad_config__";
    public static final String KEY_BANNER_AD_CONFIG = "__aggregation_banner_ad_config__";
    public static final String KEY_FEED_AD_CONFIG = "__aggregation_feed_ad_config__";
    public static final String KEY_FIXED_NATIVE_AD_CONFIG = "__aggregation_fixed_native_ad_config__";
    public static final String KEY_EXPRESS_NATIVE_AD_CONFIG = "__aggregation_express_native_ad_config__";

    /**
     * The memory layer, keyed by ad type. After a server error an entry may hold null, which
     * getRealConfig returns just as it would for a missing entry.
     */
    private SparseArray<AggregationConfigParser.RealConfig> realConfigs;
    /**
     * Closed-state codes per ad type, only ever 3002 or 3003. A missing key reads as 0, which
     * handleClosedState treats as open.
     */
    private SparseIntArray errorCodes;

    private ConfigManager() {
        realConfigs = new SparseArray<>();
        errorCodes = new SparseIntArray();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 保存广告配置到缓存文件中。
     *
     * @param realConfig       The real config from network.
     * @param adType           ad type.
     * @param cacheInMemory    If you want to cache the ad config into memory.
     */
    private void saveConfig(AggregationConfigParser.RealConfig realConfig, int adType,
                            boolean cacheInMemory) {
        // lifeCycle is in milliseconds and is turned into seconds before it is narrowed to int;
        // for example, 3600000 gives 3600. A null config or a missing globalConfig leaves -1.
        long nowTime = System.currentTimeMillis();
        int lifeCycle = -1;
        if (realConfig != null && realConfig.globalConfig != null) {
            lifeCycle = (int) (realConfig.globalConfig.lifeCycle / 1000);
        }
        // A positive lifetime stamps the save time for isCacheValid. A lifetime that rounds to
        // zero or below, such as 800 ms giving 0, sets the stamp to -1, which isCacheValid always
        // rejects. The -1 check skips a null config, which has nothing to stamp.
        if (lifeCycle > 0) {
            realConfig.globalConfig.lastModifiedTime = nowTime;
        } else if (lifeCycle != -1) {
            realConfig.globalConfig.lastModifiedTime = -1;
        }
        // The server-error paths pass null here, so getRealConfig returns null and the next
        // loadConfig falls through to disk or network.
        if (cacheInMemory) {
            /*
              Cache the ad config into memory...
             */
            realConfigs.put(adType, realConfig);
        }
        Logger.debug(TAG, "[type=" + adType + "] Save network config,"
                + " updateMemoryCache=" + cacheInMemory + ", saveTime=" + lifeCycle + "s.");
        // The config is passed to the disk cache even when it is null; in that case the lifetime
        // is -1.
        DiskCache.getInstance().put(getConfigKey(adType), realConfig, lifeCycle);
    }

    /**
     * fromCache true means the caller was already answered from a cached copy. This request then
     * never calls back and leaves the memory entry alone; it only updates the disk cache and the
     * closed-state codes.
     */
    private void requestSplashConfig(String blockId, final boolean fromCache, final ConfigCallback callback) {
        reportConfigRequest(4);
        String adList = getAdList(4);
        HttpHelper.getInstance().fetchAggregationConfig(AdType.appKey, blockId, 4,
                adList, new ConfigCallback() {
                    @Override
                    public void onSuccess(Object... args) {
                        AggregationConfigParser configParser = (AggregationConfigParser) args[0];
                        if (configParser.ret == 0) {
                            if (configParser.data != null) {
                                Logger.debug(TAG, "[type=4] Load network splash"
                                        + " AD config successfully." + fromCache);
                                // The caller is answered before the save, and saveConfig then sets
                                // lastModifiedTime on the same data object the callback received.
                                if (!fromCache) {
                                    callback.onSuccess(configParser.data);
                                }
                                saveConfig(configParser.data, 4, !fromCache);
                            } else {
                                AdChecker.getInstance().report("\u5f02\u5e38", 500201, 4);
                                Logger.error(TAG, "[type=4] Data returned from "
                                        + "server is empty.");
                                if (!fromCache) {
                                    callback.onFailure(500201,
                                            "Data returned from server is empty.");
                                }
                            }
                        } else {
                            AdChecker.getInstance().report("\u5f02\u5e38", configParser.ret, 4);
                            // Only these two codes mark the type as closed; other errors leave it
                            // open, so the next load tries again.
                            if (configParser.ret == 3002 || configParser.ret == 3003) {
                                errorCodes.put(4, configParser.ret);
                            }

                            // When fromCache is false this replaces the memory entry with null so
                            // it is not reused; the disk cache is given null in both cases.
                            saveConfig(null, 4, !fromCache);
                            Logger.error(TAG, "[type=4] Data error from server."
                                    + " Error code is " + configParser.ret + ", error message is"
                                    + " " + configParser.msg);
                            if (!fromCache) {
                                // Server codes are mapped to caller codes: 3002 to 5005, 3003 to
                                // 5006, and anything else to 500101.
                                if (configParser.ret == 3002) {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onFailure(5005,
                                            "App state is closed.");
                                } else if (configParser.ret == 3003) {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onFailure(5006,
                                            "Block state is closed.");
                                } else {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onFailure(500101,
                                            "Data error from server.");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int actionCode, String msg) {
                        if (!fromCache) {
                            callback.onFailure(actionCode, msg);
                        }
                    }
                });
    }

    /**
     * Both values are in milliseconds. Example: a lifeCycle of 3600000 saved 600000 ms ago gives
     * 600000 <= 3600000, so the copy is valid. A stamp of -1 or 0, or a lifetime of 0, is always
     * invalid.
     */
    private boolean isCacheValid(long lifeCycle, long lastModifiedTime) {
        long nowTime = System.currentTimeMillis();
        return lifeCycle > 0 && lastModifiedTime > 0 && (nowTime - lastModifiedTime <= lifeCycle);
    }

    /**
     * Answers the caller from a cached copy and returns true, so the splash request that follows
     * runs with fromCache set and stays silent.
     */
    private boolean useLocalConfig(ConfigCallback callback, AggregationConfigParser.RealConfig realConfig) {
        Logger.debug(TAG, "[type=4] Local config is effective,"
                + " complete loading config.");
        Logger.debug(TAG, "[type=4] ===> " + realConfig.toString());
        callback.onSuccess(realConfig);
        return true;
    }

    /**
     * @return If true, it indicates that this type of ad has been closed.
     */
    private boolean handleClosedState(int adType, ConfigCallback callback) {
        /*
          Determine whether the ad type is closed.
         */
        if (errorCodes == null) {
            errorCodes = new SparseIntArray();
        }
        // SparseIntArray returns 0 for a type with no entry, so an unrecorded type is open. Once a
        // type is closed, every load reports the failure at once and makes no network request
        // until clearConfig removes the code.
        int code = errorCodes.get(adType);
        if (code == 3002) {
            /*
            应用已关闭。
             */
            if (callback != null) {
                callback.onFailure(5005, "App state is"
                        + " closed.");
            }
            return true;
        } else if (code == 3003) {
            /*
            广告位已关闭。
             */
            if (callback != null) {
                callback.onFailure(5006, "Block state is"
                        + " closed.");
            }
            return true;
        }
        return false;
    }

    /**
     * An unknown type gets an empty platform list.
     */
    private String getAdList(int adType) {
        switch (adType) {
            case 2:
                return interstitialAdList;
            case 5:
                return nativeAdList;
            case AdType.VIDEO:
                return videoAdList;
            case 4:
                return splashAdList;
            case AdType.BANNER:
                return bannerAdList;
            case 8:
                return feedAdList;
            case 10:
                return fixedNativeAdList;
            case 11:
                return expressNativeAdList;
            default:
                return "";
        }
    }

    /**
     * Unlike the splash request, this always reports to the callback and saves with the memory
     * update. On success it answers first and then saves the config with its time stamp. A server
     * error records any closed code, saves null and maps the code. A transport failure forwards
     * its code and message unchanged.
     */
    private void requestNetworkConfig(final int adType, final ConfigCallback callback) {
        reportConfigRequest(adType);
        String adList = getAdList(adType);
        HttpHelper.getInstance().fetchAggregationConfig(AdType.appKey, "", adType, adList,
                new ConfigCallback() {
                    @Override
                    public void onSuccess(Object... args) {
                        AggregationConfigParser configParser = (AggregationConfigParser) args[0];
                        if (configParser.ret == 0) {
                            if (configParser.data != null) {
                                Logger.info(TAG, "[type=" + adType + "] Load network AD config successfully.");
                                callback.onSuccess(configParser.data);
                                saveConfig(configParser.data, adType, true);
                            } else {
                                // An empty data payload is reported as 500201 and nothing is
                                // saved, so the previous memory and disk copies stay as they were.
                                Logger.error(TAG, "[type=" + adType + "] Data returned from server is empty.");
                                callback.onFailure(500201,
                                        "Data returned from server is empty.");
                            }
                        } else {
                            AdChecker.getInstance().report("\u5f02\u5e38", configParser.ret, adType);
                            if (configParser.ret == 3002 || configParser.ret == 3003) {
                                errorCodes.put(adType, configParser.ret);
                            }

                            saveConfig(null, adType, true);
                            Logger.error(TAG, "[type=" + adType + "] Data error from server.,"
                                    + " error code is " + configParser.ret
                                    + ", error message is " + configParser.msg);
                            if (configParser.ret == 3002) {
                                if (callback == null) {
                                    return;
                                }
                                callback.onFailure(5005,
                                        "App state is closed.");
                            } else if (configParser.ret == 3003) {
                                if (callback == null) {
                                    return;
                                }
                                callback.onFailure(5006,
                                        "Block state is closed.");
                            } else {
                                if (callback == null) {
                                    return;
                                }
                                callback.onFailure(500101,
                                        "Data error from server.");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int actionCode, String msg) {
                        callback.onFailure(actionCode, msg);
                    }
                });
    }

    /**
     * Every unknown type shares the key default_config.
     */
    private String getConfigKey(int adType) {
        String key;

        switch (adType) {
            case AdType.VIDEO:
                key = KEY_VIDEO_AD_CONFIG;
                break;

            case 2:
                key = KEY_INSERT_AD_CONFIG;
                break;

            case 5:
                key = KEY_NATIVE_AD_CONFIG;
                break;

            case 4:
                key = KEY_SPLASH_AD_CONFIG;
                break;
            case AdType.BANNER:
                key = KEY_BANNER_AD_CONFIG;
                break;
            case 8:
                key = KEY_FEED_AD_CONFIG;
                break;
            case 10:
                key = KEY_FIXED_NATIVE_AD_CONFIG;
                break;
            case 11:
                key = KEY_EXPRESS_NATIVE_AD_CONFIG;
                break;
            default:
                key = "default_config";
        }

        return key;
    }

    /**
     * Report ad config request event.
     *
     * @param adType The type of ad.
     */
    private void reportConfigRequest(int adType) {
        // The event always uses dsp type 2 and is completed by AdEventReporter.fillEvent before it
        // is sent.
        AdEventReporter2.AdEvent adEvent =
                new AdEventReporter2.AdEvent()
                        .setDspType(2)
                        .setAdType(adType)
                        .setEventType(AdEventReporter2.EventCode.CODE_01);
        AdEventReporter2.getInstance().sendEvent(AdEventReporter.fillEvent(adType, adEvent));
    }

    /**
     * The holder class is initialized, and the instance built, on the first getInstance call;
     * class initialization guarantees this happens once.
     */
    private static final class InstanceHolder {

        static final ConfigManager INSTANCE = new ConfigManager();
    }

    /**
     * Reads the memory layer only. Returns null if the type was never loaded, was cleared, or was
     * set to null after a server error.
     */
    public AggregationConfigParser.RealConfig getRealConfig(int adType) {
        return realConfigs.get(adType);
    }

    /**
     * Pull aggregation ad config of the given type.
     *
     * @param adType   The type of ad.
     * @param callback The callback listener.
     */
    public void loadConfig(int adType, ConfigCallback callback) {
        // Defaults to allowing the disk cache.
        loadConfig(adType, true, callback);
    }

    /**
     * fromCache only decides whether the disk cache is consulted. A complete memory copy is
     * returned either way, with no age check, until clearConfig or a new save replaces it.
     * Complete means global config and server info are present and all three lists are non-empty.
     */
    public void loadConfig(final int adType, final boolean fromCache, final ConfigCallback callback) {
        /*
          Determine whether the ad type is closed.
         */
        if (handleClosedState(adType, callback)) {
            return;
        }

        RealConfig realConfig = getRealConfig(adType);
        if (realConfig == null
                || realConfig.globalConfig == null
                || realConfig.appBlockIdList == null || realConfig.appBlockIdList.size() <= 0
                || realConfig.thirdBlockList == null || realConfig.thirdBlockList.size() <= 0
                || realConfig.thirdPartyAppInfo == null || realConfig.thirdPartyAppInfo.size() <= 0
                || realConfig.serverInfo == null) {
            /*
              Load ad config from file cache.
             */
            if (!fromCache) {
                requestNetworkConfig(adType, callback);
                return;
            }

            // The disk copy must pass the same completeness check and also be within its lifetime.
            // For example, a copy saved with a lifetime that rounded to 0 is stamped -1 and is
            // always fetched again.
            String configKey = getConfigKey(adType);
            realConfig = (RealConfig) DiskCache.getInstance().get(configKey);
            if (realConfig == null
                    || realConfig.globalConfig == null
                    || realConfig.appBlockIdList == null || realConfig.appBlockIdList.size() <= 0
                    || realConfig.thirdBlockList == null || realConfig.thirdBlockList.size() <= 0
                    || realConfig.thirdPartyAppInfo == null || realConfig.thirdPartyAppInfo.size() <= 0
                    || realConfig.serverInfo == null
                    || !isCacheValid(realConfig.globalConfig.lifeCycle,
                    realConfig.globalConfig.lastModifiedTime)) {
                requestNetworkConfig(adType, callback);
                return;
            }

            /*
              Cache the ad config to memory.
             */
            realConfigs.put(adType, realConfig);

            Logger.debug(TAG, "[type=" + adType + "] Local config is effective,"
                    + " complete loading config.");
            Logger.debug(TAG, "[type=" + adType + "] ===> " + realConfig.toString());
            callback.onSuccess(realConfig);
        } else {
            Logger.debug(TAG, "[type=" + adType + "] Local config is effective,"
                    + " complete loading config.");
            Logger.debug(TAG, "[type=" + adType + "] ===> " + realConfig.toString());
            callback.onSuccess(realConfig);
        }
    }

    /**
     * Pull aggregation splash ad config.
     *
     * @param blockId  The block id.
     * @param callback The callback listener.
     */
    public void loadSplashConfig(String blockId, final ConfigCallback callback) {
        /*
          Determine whether the ad type is closed.
         */
        if (handleClosedState(4, callback)) {
            return;
        }

        // Splash uses a looser check than loadConfig: lists may be empty and server info may be
        // missing. However, the memory copy must still be within its lifetime, which loadConfig
        // does not require.
        RealConfig realConfig = getRealConfig(4);
        boolean fromCache = false;
        if (realConfig != null && realConfig.appBlockIdList != null
                && realConfig.thirdBlockList != null
                && realConfig.thirdPartyAppInfo != null
                && realConfig.globalConfig != null) {
            if (isCacheValid(realConfig.globalConfig.lifeCycle,
                    realConfig.globalConfig.lastModifiedTime)) {
                fromCache = useLocalConfig(callback, realConfig);
            }
        }

        // A valid disk copy is put back into memory before the caller is answered.
        if (!fromCache) {
            String configKey = getConfigKey(4);
            realConfig = (RealConfig) DiskCache.getInstance().get(configKey);
            if (realConfig != null && realConfig.appBlockIdList != null
                    && realConfig.thirdBlockList != null
                    && realConfig.thirdPartyAppInfo != null
                    && realConfig.globalConfig != null) {
                if (isCacheValid(realConfig.globalConfig.lifeCycle,
                        realConfig.globalConfig.lastModifiedTime)) {
                    /*
                      Cache the ad config to memory.
                     */
                    realConfigs.put(4, realConfig);

                    fromCache = useLocalConfig(callback, realConfig);
                }
            }
        }

        // Runs in every case. With fromCache false it gives the caller its only answer; with
        // fromCache true it only refreshes the disk cache and the closed-state codes.
        requestSplashConfig(blockId, fromCache, callback);
    }

    /**
     * Removes both the memory copy and the closed-state code for the type, so the next load goes
     * to disk or network again. The disk copy is left in place.
     */
    public void clearConfig(int adType) {
        if (realConfigs != null) {
            realConfigs.remove(adType);
        }

        if (errorCodes != null) {
            int index = errorCodes.indexOfKey(adType);
            if (index >= 0) {
                errorCodes.removeAt(index);
            }
        }
    }
}
