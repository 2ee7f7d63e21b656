/*
 * Keeps the native ad configuration handed to it and decides whether a native block may be shown,
 * reporting refusals through AdEventReporter2. The overridden setters normalise and persist the
 * global config, keep the first server info, and build lookup maps from block lists, registering
 * block keys with BlockRegistry as they go. canShow checks a block's impression count from
 * BlockRegistry against its show limit and reports event 1704 when the cap is reached.
 * isPositionHit makes a random draw against the block's rate and reports event 1705 on a miss.
 * Maps are built only from the first non-empty list and stay null until then.
 */
package com.valretix.core.config;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.AdBlock;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.CacheUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.timer.BlockRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 功能：原生相关配置
 */
public class NativeConfigManager extends BaseConfigManager {

    private static final String TAG = "ValretixAds_NativeConfigManager";

    /**
     * 原生广告单元Id
     */
    private String adUnitId = "";
    /**
     * 原生 上次的广告位Id
     */
    private String lastBlockId = "";

    /**
     * 原生全局配置
     */
    private GlobalConfig globalConfig;

    /**
     * The first non-null ServerInfo wins; later ones are dropped.
     */
    private ServerInfo priorityConfig;

    /**
     * 原生聚合配置
     */
    private Map<String, BlockConfig> thirdInfoMap;

    /**
     * 聚合配置
     */
    private Map<String, ThirdBlockConfig> blockInfoMap;

    /**
     * 应用广告位配置
     */
    private Map<String, AdBlock> appBlockInfoMap;

    /**
     * 聚合配置（广告单元）
     */
    private AdData adData;

    /**
     * Returns true outright for 1. Otherwise the rate is truncated to whole percent and passes
     * when a draw from 0 to 99 falls below it. For example, 0.25 gives 25, so draws 0 to 24 pass.
     * 0.009 becomes 0 and never passes, 2.0 becomes 200 and always passes, and a negative rate
     * never passes.
     */
    private static boolean shouldShow(double rate) {
        Logger.debug(TAG, "广告位设置概率为: " + rate);
        // 概率为1时直接返回true
        if (rate == 1) return true;

        if (rate <= 0 && rate > 1) return false;

        int tempRate = (int) (rate * 100);
        Logger.debug(TAG, "设置概率数为: " + tempRate);

        int random = new Random().nextInt(100);
        Logger.debug(TAG, "生成随机数为: " + random);

        if (random >= tempRate) {
            return false;
        }

        return true;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    /**
     * 功能：注册聚合配置
     */
    @Override
    public void setAdData(AdData adData) {
        // A null argument is ignored and never clears the data.
        if (adData == null) {
            return;
        }
        this.adData = adData;
    }

    /**
     * 功能：设置原生全局配置
     */
    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (globalConfig == null) {
            return;
        }
        // Mutates the caller's object: tags the ad type and forces a mode outside 0..1 to 1.
        globalConfig.setAdType(AdType.CONFIG_TYPE);
        int mode = globalConfig.getMode();
        if (mode < 0 || mode > 1) {
            globalConfig.setMode(1);
        }
        long window = globalConfig.getInterval();
        // Raises the interval to at least 30 minutes (1,800,000 ms): 900000 becomes 1800000, while
        // 2400000 stays.
        if (window < (30 * 60 * 1000)) {
            globalConfig.setInterval(30 * 60 * 1000);
        }
        globalConfig.setUpdateTime(System.currentTimeMillis());
        // Cached after normalising, so the stored JSON reflects the adjusted fields and fresh
        // update time.
        CacheUtils.put("native_global_config", globalConfig.toJson(null).toString());

        Logger.debug(TAG, "new globalConfig-->" + globalConfig.toString());
        this.globalConfig = globalConfig;
    }

    @Override
    public void setServerInfo(ServerInfo priorityConfig) {
        if (null == priorityConfig) return;

        // Only the first non-null value is stored.
        if (this.priorityConfig == null) {
            this.priorityConfig = priorityConfig;
        }
    }

    /**
     * 功能：注册配置信息
     */
    @Override
    public void setAppBlockIdList(List<AdBlock> appBlockInfos) {
        // The list must not be null; an empty list changes nothing.
        if (appBlockInfos.isEmpty()) {
            return;
        }
        // Built once from the first non-empty list; empty block ids are skipped, and for a
        // repeated id the last entry wins.
        if (appBlockInfoMap == null) {
            appBlockInfoMap = new HashMap<String, AdBlock>();
            for (AdBlock appBlockInfo : appBlockInfos) {
                if (!TextUtils.isEmpty(appBlockInfo.getBlockId())) {
                    appBlockInfoMap.put(appBlockInfo.getBlockId(), appBlockInfo);
                }
            }
            Logger.debug(TAG, "AppBlockInfoMap-->" + appBlockInfoMap.toString());
        }
    }

    /**
     * 判断能否展示广告
     */
    @SuppressLint("LongLogTag")
    public boolean canShow(String blockId) {

        // An empty id is refused with a warning and no event.
        if (TextUtils.isEmpty(blockId)) {
            Logger.warn(TAG, "blockId is null");
            return false;
        }
        ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
        Logger.debug(TAG, "showLimit-->" + showLimit);
        // Without an impression record or a populated app block map the answer is false, with no
        // event.
        if (showLimit != null && appBlockInfoMap != null && !appBlockInfoMap.isEmpty()) {
            AdBlock appBlockInfo = appBlockInfoMap.get(blockId);
            boolean result = false;
            if (appBlockInfo != null) {
                try {
                    Logger.info(TAG, "impression: " + showLimit.getCount() + " showLimit：" + appBlockInfo.getShowLimit());

                    // "0" means no cap and skips parsing.
                    if ("0".equals(appBlockInfo.getShowLimit())) return true;

                    // Shows while the count is below the limit: limit "5" allows counts 0 to 4.
                    if (showLimit.getCount() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                        result = true;
                    }else {
                        // Reaching the cap reports event 1704 for this block before false is
                        // returned.
                        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent()
                                .setBlockId(blockId)
                                .setEventType(AdEventReporter2.EventCode.CODE_1704);
                        AdEventReporter2.getInstance().reportNativeAd(event);
                    }
                } catch (NumberFormatException e) {
                    // A limit that does not parse, including null, leaves result false without an
                    // event.
                    e.printStackTrace();
                }
            }
            return result;
        }
        return false;
    }

    /**
     * 功能：获取原生全局配置
     */
    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * 功能：注册配置信息
     */
    @Override
    public void setThirdPartyAppInfo(List<BlockConfig> thirdInfos) {
        if (thirdInfos.isEmpty()) {
            return;
        }
        // Keyed by name; built once, skipping empty names.
        if (thirdInfoMap == null) {
            thirdInfoMap = new HashMap<String, BlockConfig>();
            for (BlockConfig thirdInfo : thirdInfos) {
                if (!TextUtils.isEmpty(thirdInfo.getName())) {
                    thirdInfoMap.put(thirdInfo.getName(), thirdInfo);
                }
            }
            Logger.debug(TAG, "ThirdInfoMap-->" + thirdInfoMap.toString());
        }
    }

    public boolean isPositionHit(String positionId) {
        // Requires a non-empty id mapped to a block with a non-empty block id; otherwise false
        // without an event.
        if (!TextUtils.isEmpty(positionId) && appBlockInfoMap != null && !appBlockInfoMap.isEmpty()) {
            AdBlock appBlockInfo = appBlockInfoMap.get(positionId);
            if (null == appBlockInfo || TextUtils.isEmpty(appBlockInfo.getBlockId())) return false;
            boolean isHit = shouldShow(appBlockInfo.getRate());
            // Only a miss in the rate draw is reported, as event 1705 with the position id.
            if (!isHit) {
                AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent()
                        .setBlockId(positionId)
                        .setEventType(AdEventReporter2.EventCode.CODE_1705);
                AdEventReporter2.getInstance().reportNativeAd(event);
            }
            return isHit;
        }
        return false;
    }

    @Override
    public Map<String, AdBlock> getAppBlockInfoMap() {
        // The live map, not a copy; null until a non-empty list has been set.
        return appBlockInfoMap;
    }

    public void setAdUnitId(String unitId) {
        // Overwrites any earlier value, null included.
        adUnitId = unitId;
    }

    @Override
    public void setThirdBlockList(List<ThirdBlockConfig> blockInfos) {
        if (blockInfos.isEmpty()) {
            return;
        }
        // Built once; ids left out of the map for being empty are still registered below.
        if (blockInfoMap == null) {
            blockInfoMap = new HashMap<String, ThirdBlockConfig>();
            for (ThirdBlockConfig blockInfo : blockInfos) {
                if (!TextUtils.isEmpty(blockInfo.getBlockId())) {
                    blockInfoMap.put(blockInfo.getBlockId(), blockInfo);
                }

                BlockRegistry.register(blockInfo.getBlockId());
                List<ThirdBlockConfig.PriorityConfig> priorityItemList = blockInfo.getPriorityConfigs();
                if (priorityItemList != null && !priorityItemList.isEmpty()) {
                    for (ThirdBlockConfig.PriorityConfig priorityItem : priorityItemList) {
                        if (priorityItem != null) {
                            // Key is "native", the platform name and the literal suffix: platform
                            // "B" gives "nativeBpriorit", and the item loop registers "nativeB".
                            BlockRegistry.register("native" + priorityItem.getPlatformName() + "priorit");
                        }
                    }
                }
                List<ThirdBlockConfig.ItemConfig> bottomItemList = blockInfo.getItemConfigs();
                if (bottomItemList != null && !bottomItemList.isEmpty()) {
                    for (ThirdBlockConfig.ItemConfig bottomItem : bottomItemList) {
                        if (bottomItem != null) {
                            BlockRegistry.register("native" + bottomItem.getPlatformName());
                        }
                    }
                }
            }
            Logger.debug(TAG, "third blockInfoMap-->" + blockInfoMap.toString());
        }
    }

    @Override
    public Map<String, BlockConfig> getThirdInfoMap() {
        return thirdInfoMap;
    }

    @Override
    public Map<String, ThirdBlockConfig> getBlockInfoMap() {
        return blockInfoMap;
    }

    @Override
    public ServerInfo getPriorityConfig() {
        return priorityConfig;
    }

    public String getAdUnitId() {
        // Empty string until setAdUnitId runs.
        return adUnitId;
    }

    public String getLastBlockId() {
        return lastBlockId;
    }

}
