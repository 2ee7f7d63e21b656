/*
 * Loads the aggregation config for one ad type over the network and hands its parts to a per-type
 * processor kept in a shared map. loadConfig first makes sure a processor exists, reports a
 * request event, then starts the fetch. The listener either installs the parsed config or, when
 * the response is empty, malformed or failed, falls back to a locally cached JSON copy. Both the
 * network path and the cache path install data through setupAggregationConfig, which reports the
 * outcome through the optional ConfigCallback. The class is a lazily created singleton, and its
 * processors map is shared by every caller.
 */
package com.valretix.core.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.http.AdEventReporter;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.http.ConfigLoadListener;
import com.valretix.adutil.http.HttpHelper;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.common.utils.CacheUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.banner.config.BannerConfigContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdConfigManager {

    private static final String TAG = "ValretixAds_AdConfigManager";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AdConfigManager instance;

    /**
     * Processors are keyed by the boxed ad type. Entries are added only by createProcessor and are
     * not removed in this class, so one processor per type lasts as long as the singleton.
     */
    private HashMap<Object, BaseConfigManager> processors = new HashMap<>();

    private AdConfigManager() {
    }

    public static AdConfigManager getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from building two instances.
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Mode 2 sends an event with dsp type 2 and no block id. Any other mode sends dsp type 1 with
     * the block id and lets AdEventReporter.fillEvent complete the event before it is sent.
     * loadConfig only passes mode 2.
     */
    private void reportConfigEvent(int actionMode, int adType, String blockId) {
        if (actionMode == 2) {
            AdEventReporter2.AdEvent adEvent =
                    new AdEventReporter2.AdEvent()
                            .setDspType(2)
                            .setAdType(adType)
                            .setEventType(AdEventReporter2.EventCode.CODE_01);
            AdEventReporter2.getInstance().sendEvent(adEvent);
        } else {
            AdEventReporter2.AdEvent adEvent =
                    new AdEventReporter2.AdEvent()
                            .setDspType(1)
                            .setAdType(adType)
                            .setBlockId(blockId)
                            .setEventType(AdEventReporter2.EventCode.CODE_01);
            adEvent = AdEventReporter.fillEvent(adType, adEvent);
            AdEventReporter2.getInstance().sendEvent(adEvent);
        }
    }

    /**
     * onConfigLoaded handles a delivered result and passes any problem on to onConfigFailed, which
     * is also called directly when the fetch itself fails. The listener's adType parameter shadows
     * the outer one.
     */
    private void fetchNetworkConfig(final int adType, final String appKey, final String blockId,
                                    String adList, final ConfigCallback callback) {
        HttpHelper.getInstance()
                .fetchAdConfig(2, adType, appKey, blockId, adList, new ConfigLoadListener() {
                    @Override
                    public void onConfigLoaded(int adType, Map<String, Object> configs) {
                        // CONFIG_ERROR stays for a null or empty map. It is replaced by
                        // CONFIG_DATA_ERROR only when setup throws, for example with a
                        // ClassCastException from a value of the wrong type.
                        ValretixAdsError error = ValretixAdsError.CONFIG_ERROR;
                        if (null != configs && !configs.isEmpty()) {
                            try {
                                // Setup reports its own success or validation failure through the
                                // callback, so the method returns here; only an exception reaches
                                // the cache fallback below.
                                setupAggregationConfig(adType, configs, callback);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                final String msg = "[type=" + adType + "] Failed to setup the ads config,"
                                        + " error msg: " + e.toString();
                                Logger.error(TAG, msg);
                                error = ValretixAdsError.CONFIG_DATA_ERROR;
                            }
                        }

                        // Reuses the failure path so that a bad network payload still gets the
                        // local cache fallback.
                        onConfigFailed(adType, error);
                    }

                    @Override
                    public void onConfigFailed(int adType, ValretixAdsError error) {
                        Logger.info(TAG, "[type=" + adType + "] Failed to load network ads config,"
                                + " the error message is " + error);

                        // Mode 2 selects the aggregation cache keys, and for that mode the block
                        // id is never part of the key.
                        String cache = readLocalCache(2, adType, blockId);
                        if (!TextUtils.isEmpty(cache)) {
                            try {
                                Map<String, Object> result = HttpHelper.parseConfigData(new JSONObject(cache));
                                // On success this reports through the callback again. The return
                                // after the try keeps the empty-cache failure below from also
                                // firing.
                                setupAggregationConfig(adType, result, callback);
                            } catch (Exception e) {
                                final String msg = "[type=" + adType + "] Failed to setup the ads config,"
                                        + " error msg: " + e.toString();
                                Logger.error(TAG, msg);

                                if (callback == null) {
                                    return;
                                }
                                callback.onFailure(-1, null);
                            }
                            return;
                        } else {
                            Logger.debug(TAG, "[type=" + adType + "] Failed to load ads config,"
                                    + " local cache is empty.");
                        }

                        // Reached only when no cached copy was found.
                        if (callback == null) {
                            return;
                        }
                        callback.onFailure(-1, null);
                    }
                });

    }

    private void setupAggregationConfig(int adType, Map<String, Object> configs, ConfigCallback callback) {
        GlobalConfig globalConfig = null;
        List appBlockIdList = null;
        List thirdPartyAppInfo = null;
        List thirdBlockList = null;
        ServerInfo serverInfo = null;
        // Each value is cast by a fixed key, so a value of another type throws ClassCastException
        // to the caller instead of being ignored.
        if (configs.get("globalConfig") != null) {
            globalConfig = (GlobalConfig) configs.get("globalConfig");
        }
        if (configs.get("appBlockIdList") != null) {
            appBlockIdList = (List) configs.get("appBlockIdList");
        }
        if (configs.get("thirdPartyAppInfo") != null) {
            thirdPartyAppInfo = (List) configs.get("thirdPartyAppInfo");
        }
        if (configs.get("thirdBlockList") != null) {
            thirdBlockList = (List) configs.get("thirdBlockList");
        }
        if (configs.get("serverInfo") != null) {
            serverInfo = (ServerInfo) configs.get("serverInfo");
        }

        // The processor is checked before the data, so an ad type with no processor fails even
        // when its config is complete. Both failures report code -1 with a null message.
        BaseConfigManager processor = getProcessor(adType, "");
        if (null == processor) {
            final String msg = "[type=" + adType + "] The ConfigProcessor is null.";
            Logger.error(TAG, msg);
            if (callback == null) {
                return;
            }
            callback.onFailure(-1, null);
            return;
        }

        // Nothing is set on the processor unless all five parts are present and the three lists
        // are non-empty, so a partial config leaves the processor's previous config in place.
        if (globalConfig == null || appBlockIdList == null || appBlockIdList.isEmpty()
                || thirdPartyAppInfo == null || thirdPartyAppInfo.isEmpty()
                || thirdBlockList == null || thirdBlockList.isEmpty()
                || serverInfo == null) {
            final String msg = "[type=" + adType + "] The aggregation config is error.";
            Logger.error(TAG, msg);
            if (callback == null) {
                return;
            }
            callback.onFailure(-1, null);
            return;
        }

        processor.setGlobalConfig(globalConfig);
        processor.setAppBlockIdList(appBlockIdList);
        processor.setThirdPartyAppInfo(thirdPartyAppInfo);
        processor.setThirdBlockList(thirdBlockList);
        processor.setServerInfo(serverInfo);

        if (callback == null) {
            return;
        }
        callback.onSuccess();
    }

    /**
     * Maps the ad type and mode to a CacheUtils key. Mode 2 uses the fixed aggregation key for the
     * type; other modes use the DSP key, with the block type appended for banner and for type 5.
     * Any type without a case returns an empty string without reading the cache, and the caller
     * treats that as no cached copy.
     */
    private String readLocalCache(int actionMode, int adType, String blockType) {
        String key = "";
        switch (adType) {
            case AdType.VIDEO:
                if (actionMode == 2) {
                    key = HttpHelper.VIDEO_DATA;
                } else {
                    key = HttpHelper.DSP_VIDEO_DATA;
                }
                break;
            case 2:
                if (actionMode == 2) {
                    key = HttpHelper.INTERSTITIAL_DATA;
                } else {
                    key = HttpHelper.DSP_INTERSTITIAL_DATA;
                }
                break;
            case AdType.BANNER:
                if (actionMode == 2) {
                    key = HttpHelper.BANNER_DATA;
                } else {
                    key = HttpHelper.DSP_BANNER_DATA + blockType;
                }
                break;
            case 5:
                if (actionMode == 2) {
                    key = HttpHelper.NATIVE_DATA;
                } else {
                    key = HttpHelper.DSP_NATIVE_DATA + blockType;
                }
                break;
            default:
                return key;
        }

        return CacheUtils.read(key);
    }

    /**
     * Creates a processor for a supported ad type only when none is stored yet, so repeated calls
     * keep the first instance and whatever config was already set on it. Unsupported types store
     * nothing, and getProcessor then returns null for them.
     */
    public void createProcessor(int adType, String blockType) {
        if (!processors.containsKey(adType) && !processors.containsKey(blockType)) {
            switch (adType) {
                case AdType.VIDEO:
                    processors.put(adType, new VideoConfigManager());
                    break;
                case 2:
                    processors.put(adType, new InterstitialConfigManager());
                    break;
                case 4:
                    processors.put(adType, new SplashConfigProcessor());
                    break;
                case 5:
                    processors.put(adType, new NativeConfigManager());
                    break;
                case AdType.BANNER:
                    processors.put(adType, new BannerConfigContainer());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The processor is created before the fetch so that setupAggregationConfig finds it when the
     * response arrives. The request event is reported before the fetch is started.
     */
    public void loadConfig(final int adType, String adList, final ConfigCallback callback) {
        createProcessor(adType, "");
        reportConfigEvent(2, adType, "");
        fetchNetworkConfig(adType, AdType.appKey, "", adList, callback);
    }

    /**
     * Creates the processor on first use and returns null for ad types that createProcessor does
     * not handle.
     */
    public BaseConfigManager getProcessor(int adType, String blockType) {
        if (!processors.containsKey(adType)) {
            createProcessor(adType, blockType);
        }
        return processors.get(adType);
    }
}
