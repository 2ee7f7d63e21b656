/*
 * Keeps the interstitial ad configuration handed to it and decides whether an interstitial block
 * may be shown. The overridden setters normalise and persist the global config, keep the first
 * server info, and build lookup maps from block lists, registering block keys with BlockRegistry
 * along the way. canShow compares a block's impression count from BlockRegistry with its
 * configured show limit, and isPositionHit makes a random draw against the block's rate. Each map
 * is built only from the first non-empty list and stays null until then, and the getters return
 * these maps directly rather than copies.
 */
package com.valretix.core.config;

import android.text.TextUtils;
import android.util.Log;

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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 功能：插屏相关配置处理
 */
public class InterstitialConfigManager extends BaseConfigManager {

    private static final String TAG = "ValretixAds_InterstitialConfigManager";

    /**
     * 插屏全局配置
     */
    private GlobalConfig globalConfig;

    /**
     * Holds the first non-null ServerInfo passed to setServerInfo.
     */
    private ServerInfo priorityConfig;

    /**
     * 插屏聚合配置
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
     * Every single call on this map is serialized through Collections.synchronizedMap.
     */
    private Map<String, String> showLimitCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * A rate of 1 always passes. Otherwise the rate is cut to whole percent and passes when a draw
     * from 0 to 99 is below it. For example, 0.3 gives 30, so draws 0 to 29 pass, about 30% of the
     * time. A rate of 0.005 truncates to 0 and never passes, a rate of 1.5 gives 150 and always
     * passes, and a negative rate never passes.
     */
    private static boolean shouldShow(double rate) {
        if (rate == 1) return true;

        if (rate <= 0 && rate > 1) return false;

        int tempRate = (int) (rate * 100);

        Logger.debug(TAG, "block rate ==> " + tempRate);

        int random = new Random().nextInt(100);

        Logger.debug(TAG, "block random ==> " + random);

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
        // Null is ignored, so this never clears the data; clearAdData does that.
        if (adData == null) {
            return;
        }
        this.adData = adData;
    }

    /**
     * 功能：设置插屏全局配置
     */
    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (globalConfig == null) {
            return;
        }
        // Changes the caller's object in place before storing and caching it.
        globalConfig.setAdType(AdType.CONFIG_TYPE);
        int mode = globalConfig.getMode();
        // Any mode outside 0..1 is forced to 1.
        if (mode < 0 || mode > 1) {
            globalConfig.setMode(1);
        }

        long window = globalConfig.getInterval();
        // Sets a 30-minute floor (1,800,000 ms): for example, 600000 becomes 1800000, while
        // 3600000 is kept.
        if (window < (30 * 60 * 1000)) {
            globalConfig.setInterval(30 * 60 * 1000);
        }

        globalConfig.setUpdateTime(System.currentTimeMillis());
        // Written after normalising, so the cached JSON carries the adjusted mode, interval and
        // update time.
        CacheUtils.put("interstitial_global_config", globalConfig.toJson(null).toString());
        Logger.debug(TAG, "new globalConfig-->" + globalConfig.toString());
        this.globalConfig = globalConfig;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        if (null == serverInfo) return;

        // Only the first non-null value is kept; later calls cannot replace it.
        if (priorityConfig == null) {
            priorityConfig = serverInfo;
        }
    }

    /**
     * 功能：注册配置信息
     */
    @Override
    public void setAppBlockIdList(List<AdBlock> appBlockInfos) {
        // The list must not be null; an empty list leaves any existing map untouched.
        if (appBlockInfos.isEmpty()) {
            return;
        }
        // Built once: lists after the first non-empty one are ignored. Entries with an empty block
        // id are skipped, and a repeated id keeps the last entry.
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
     * 校验blockId是否可以显示
     */
    public boolean canShow(String blockId) {
        if (TextUtils.isEmpty(blockId)) return false;

        // A block is refused unless BlockRegistry has an impression record for it and the app
        // block map holds entries.
        ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
        Logger.debug(TAG, "showLimit-->" + showLimit);
        if (showLimit != null && appBlockInfoMap != null && !appBlockInfoMap.isEmpty()) {
            AdBlock appBlockInfo = appBlockInfoMap.get(blockId);
            boolean result = false;
            try {
                if (appBlockInfo != null) {
                    Logger.info(TAG, "impression: " + showLimit.getCount() + " showLimit：" + appBlockInfo.getShowLimit());

                    // A limit of "0" means no cap and is checked before any parsing.
                    if ("0".equals(appBlockInfo.getShowLimit())) return true;

                    // The block shows while the count is below the limit: limit "3" allows counts
                    // 0 to 2 and refuses at 3. A limit that does not parse, including null, lands
                    // in the catch and gives false.
                    if (showLimit.getCount() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                        result = true;
                    }
                } else {
                    Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return result;
        }else {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
    }

    /**
     * 功能：获取插屏全局配置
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
        // Keyed by name; built once from the first non-empty list, skipping empty names.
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
        // Passes only for a non-empty id that maps to a block with a non-empty block id, and then
        // only when the rate draw hits.
        if (!TextUtils.isEmpty(positionId) && appBlockInfoMap != null && !appBlockInfoMap.isEmpty()) {
            AdBlock appBlockInfo = appBlockInfoMap.get(positionId);
            if (null == appBlockInfo || TextUtils.isEmpty(appBlockInfo.getBlockId())) return false;
            boolean isHit = shouldShow(appBlockInfo.getRate());
            if (isHit) {
                return true;
            } else {
                Logger.error(TAG, "The position[" + positionId + "] is not hit in probability check.");
            }
        }
        return false;
    }

    public String getCachedValue(String key) {
        // A missing key gives an empty string, not null.
        return showLimitCache.containsKey(key) ? showLimitCache.get(key) : "";
    }

    @Override
    public Map<String, AdBlock> getAppBlockInfoMap() {
        // Null until setAppBlockIdList has received a non-empty list.
        return appBlockInfoMap;
    }

    @Override
    public void setThirdBlockList(List<ThirdBlockConfig> blockInfos) {
        if (blockInfos.isEmpty()) {
            return;
        }
        // Built once; entries with an empty block id are left out of the map.
        if (blockInfoMap == null) {
            blockInfoMap = new HashMap<String, ThirdBlockConfig>();
            for (ThirdBlockConfig blockInfo : blockInfos) {
                if (!TextUtils.isEmpty(blockInfo.getBlockId())) {
                    blockInfoMap.put(blockInfo.getBlockId(), blockInfo);
                }

                // Registration happens for every block in the list, whether or not its id went
                // into the map.
                BlockRegistry.register(blockInfo.getBlockId());
                List<ThirdBlockConfig.PriorityConfig> priorityItemList = blockInfo.getPriorityConfigs();
                if (priorityItemList != null && !priorityItemList.isEmpty()) {
                    for (ThirdBlockConfig.PriorityConfig priorityItem : priorityItemList) {
                        if (priorityItem != null) {
                            // Key is "interstitial", the platform name and the literal suffix:
                            // platform "A" gives "interstitialApriorit", and the item loop below
                            // registers "interstitialA".
                            BlockRegistry.register("interstitial" + priorityItem.getPlatformName() + "priorit");
                        }
                    }
                }
                List<ThirdBlockConfig.ItemConfig> bottomItemList = blockInfo.getItemConfigs();
                if (bottomItemList != null && !bottomItemList.isEmpty()) {
                    for (ThirdBlockConfig.ItemConfig bottomItem : bottomItemList) {
                        if (bottomItem != null) {
                            BlockRegistry.register("interstitial" + bottomItem.getPlatformName());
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

    public void clearAdData() {
        // Afterwards getAdData returns null until setAdData is called again.
        if (adData != null) {
            adData = null;
        }
    }

}
