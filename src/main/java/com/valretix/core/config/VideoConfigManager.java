/*
 * Holds the parsed video ad configuration in memory and answers per-block questions from it. The
 * setters receive the pieces of a parsed response. The global config is normalized, timestamped
 * and cached before it is stored. The server info is kept from the first non-null call, and each
 * of the three block maps is built from the first non-empty list and left unchanged after that.
 * setThirdBlockList also registers each third-party block and its per-platform entries with
 * BlockRegistry. canShow compares BlockRegistry's show counts with the app block limits, and
 * isPositionHit draws against an app block's rate.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class VideoConfigManager.
 *
 * @ClassName: VideoConfigManager
 * @Description: 视频广告配置信息管理器
 */
public class VideoConfigManager extends BaseConfigManager {

    private static final String TAG = "ValretixAds_VideoConfigManager"; // 日志标签
    /**
     * Only the first non-null ServerInfo is stored here, and getPriorityConfig returns it.
     */
    private ServerInfo strategyConfig; //策略配置
    /**
     * This map is keyed by block ID and stays null until setAppBlockIdList first receives a
     * non-empty list.
     */
    private Map<String, AdBlock> appBlockInfos; // 本服配置信息Map
    private Map<String, BlockConfig> thirdInfos; // 第三方配置信息Map
    private Map<String, ThirdBlockConfig> thirdBlockInfos; // 第三方新聚合广告配置信息Map
    private GlobalConfig globalConfig; // 全局配置
    private AdData adData; // 广告配置数据
    private String extra = "";

    /**
     * Checks if is hit by probability.
     *
     * @param probability the probability
     * @return true, if is hit by probability
     * @Title: isHitByProbability
     * @Description: 限定一个基于概率的是否触发检查.
     */
    private static boolean isHitByProbability(double probability) {
        boolean result = false;
        if (probability == 1) {
            return true;
        }

        if (probability <= 0 && probability > 1) {
            return false;
        }
        // For example, a rate of 0.2 becomes 20, so draws 0 to 19 hit, about one time in five.
        // Fractions below a whole percent are truncated, and a rate of 0 or below never hits.
        int baseNumber = (int) (probability * 100); // 以100为基数
        Random random = new Random();
        int randomNumber = random.nextInt(100); //所以随机数的区间为[0, 99]
        if (randomNumber < baseNumber) {
            result = true;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.valretix.core.config.BaseConfigManager#getAdData()
     */
    @Override
    public AdData getAdData() {
        return adData;
    }

    /* (non-Javadoc)
     * @see com.valretix.core.config.BaseConfigManager#setAdData(com.valretix.adutil.parser.AdData)
     */
    @Override
    public void setAdData(AdData adData) {
        // A null argument leaves the previously stored data in place.
        if (adData == null) {
            return;
        }
        this.adData = adData;
    }

    /* (non-Javadoc)
     * @see com.valretix.core.config.BaseConfigManager#setGlobalConfig(com.valretix.adutil.parser.GlobalConfig)
     */
    @Override
    public void setGlobalConfig(GlobalConfig newGlobalConfig) {
        if (newGlobalConfig == null) {
            return;
        }
        newGlobalConfig.setAdType(AdType.VIDEO);
        // Any mode other than 0 or 1 falls back to 1.
        int mode = newGlobalConfig.getMode();
        if (mode < 0 || mode > 1) {
            newGlobalConfig.setMode(1);
        }
        // The interval is raised to at least 1800000 ms, which is 30 minutes. For example, 600000
        // becomes 1800000, while 3600000 is kept.
        if (newGlobalConfig.getInterval() < 1800000L) {
            newGlobalConfig.setInterval(1800000L);
        }
        // The config is stamped with the time it was accepted and cached as JSON under
        // video_global_config before it replaces the in-memory copy.
        newGlobalConfig.setUpdateTime(System.currentTimeMillis());
        //保存一份数据本地 方便后续取用
        CacheUtils.put("video_global_config", newGlobalConfig.toJson(null).toString());
        Logger.debug(TAG, "new globalConfig-->" + newGlobalConfig.toString());
        this.globalConfig = newGlobalConfig;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return;
        }
        // Later ServerInfo objects are ignored once one has been stored.
        if (strategyConfig == null) {
            strategyConfig = serverInfo;
        }
    }

    /* (non-Javadoc)
     * @see com.valretix.core.config.BaseConfigManager#setAppBlockIdList(java.util.List)
     */
    @Override
    public void setAppBlockIdList(List<AdBlock> newAppBlockInfos) {
        if (newAppBlockInfos.isEmpty()) {
            return;
        }
        // The map is built only from the first non-empty list. Entries with an empty block ID are
        // skipped, and if an ID repeats, the later entry wins.
        if (appBlockInfos == null) {
            appBlockInfos = new HashMap<>();
            for (AdBlock appBlockInfo : newAppBlockInfos) {
                if (!TextUtils.isEmpty(appBlockInfo.getBlockId())) {
                    appBlockInfos.put(appBlockInfo.getBlockId(), appBlockInfo);
                }
            }
            Logger.debug(TAG, "AppBlockInfoMap-->" + appBlockInfos.toString());
        }
    }

    public boolean canShow(String blockId) {
        if (TextUtils.isEmpty(blockId)) {
            Logger.warn(TAG, "blockId is null");
            return false;
        }

        ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
        Logger.debug(TAG, "showLimit-->" + showLimit);
        // If there is no show record or there are no app blocks, the block cannot be shown.
        if (showLimit == null || appBlockInfos == null || appBlockInfos.isEmpty()) {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
        AdBlock appBlockInfo = appBlockInfos.get(blockId);
        if (null != appBlockInfo) {
            try {
                Logger.verbose(TAG, "This block impressions: " + showLimit.getCount() + ", display limit：" + appBlockInfo.getShowLimit());
                // The limit is a string, and "0" means unlimited. Any other value is parsed and
                // compared with the count: for example, limit "5" allows counts 0 to 4. A value
                // that is not a number is printed, and the method ends in false.
                if ("0".equals(appBlockInfo.getShowLimit())) {
                    return true;
                }
                if (showLimit.getCount() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
        return false;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public void setThirdPartyAppInfo(List<BlockConfig> newThirdInfos) {
        if (newThirdInfos.isEmpty()) {
            return;
        }
        if (thirdInfos == null) {
            // The map is keyed by platform name, and entries with an empty name are skipped.
            thirdInfos = new ConcurrentHashMap<>(); //只会添加一次第三方配置信息
            for (BlockConfig thirdInfo : newThirdInfos) {
                if (!TextUtils.isEmpty(thirdInfo.getName())) {
                    thirdInfos.put(thirdInfo.getName(), thirdInfo);
                }
            }
            Logger.debug(TAG, "ThirdInfoMap-->" + thirdInfos.toString());
        }
    }

    /**
     * 检查指定广告位是否命中概率
     *
     * @param position the position code
     * @return true, if is position hit
     * @Title: isPositionHit
     * @Description: 根据广告位Id, 获取对应广告位的配置数据, 依据配置数据配置的概率进行一次命中概率检查.
     * 若数据格式有问题, 直接返回false.
     */
    public boolean isPositionHit(String position) {

        if (TextUtils.isEmpty(position) || appBlockInfos == null || appBlockInfos.isEmpty()) {
            Logger.info(TAG, "The position[" + position + "]'s block info is empty in probability check.");
            return false;
        }
        AdBlock appBlockInfo = appBlockInfos.get(position);

        // The position must map to an app block with a non-empty block ID before that block's rate
        // is used.
        if (appBlockInfo == null || TextUtils.isEmpty(appBlockInfo.getBlockId())) {
            return false;
        }
        boolean result = isHitByProbability(appBlockInfo.getRate());
        if (!result) {
            Logger.info(TAG, "The position[" + position + "] is not hit in probability check.");
        }
        return result;
    }

    @Override
    public Map<String, AdBlock> getAppBlockInfoMap() {
        return appBlockInfos;
    }

    @Override
    public void setThirdBlockList(List<ThirdBlockConfig> newThirdPartyBlockInfos) {
        if (newThirdPartyBlockInfos.isEmpty()) {
            Logger.verbose(TAG, "Return: thirdPartyBlockInfos is empty");
            return;
        }
        if (thirdBlockInfos == null) {
            thirdBlockInfos = new ConcurrentHashMap<>(); //只会添加一次第三方配置信息
            for (ThirdBlockConfig thirdPartyBlock : newThirdPartyBlockInfos) {
                if (!TextUtils.isEmpty(thirdPartyBlock.getBlockId())) {
                    thirdBlockInfos.put(thirdPartyBlock.getBlockId(), thirdPartyBlock);
                }
                // Registration runs for every block in the list, including blocks left out of the
                // map above because their ID is empty.
                BlockRegistry.register(thirdPartyBlock.getBlockId());
                List<ThirdBlockConfig.PriorityConfig> priorityConfigs = thirdPartyBlock.getPriorityConfigs();
                if (priorityConfigs != null && !priorityConfigs.isEmpty()) {
                    for (ThirdBlockConfig.PriorityConfig priorityConfig : priorityConfigs) {
                        if (priorityConfig == null) {
                            continue;
                        }
                        // Priority entries are registered under "video" + name + "priorit", for
                        // example name "ow" gives "videoowpriorit". Null entries are skipped.
                        BlockRegistry.register("video" + priorityConfig.getPlatformName() + "priorit");
                    }
                }
                List<ThirdBlockConfig.ItemConfig> itemConfigs = thirdPartyBlock.getItemConfigs();
                if (itemConfigs != null && !itemConfigs.isEmpty()) {
                    for (ThirdBlockConfig.ItemConfig config : itemConfigs) {
                        if (config == null) {
                            continue;
                        }
                        // Item entries are registered under "video" + name, for example name "ow"
                        // gives "videoow".
                        BlockRegistry.register("video" + config.getPlatformName());
                    }
                }
            }
            Logger.debug(TAG, "third blockInfoMap-->" + thirdBlockInfos.toString());
        }

    }

    @Override
    public Map<String, BlockConfig> getThirdInfoMap() {
        // These getters return the stored maps themselves, each null until its setter has received
        // a non-empty list.
        return thirdInfos;
    }

    @Override
    public Map<String, ThirdBlockConfig> getBlockInfoMap() {
        return thirdBlockInfos;
    }

    @Override
    public ServerInfo getPriorityConfig() {
        // Returns the ServerInfo kept by setServerInfo, or null if none has been set.
        return strategyConfig;
    }

    public String getExtra() {
        // Returns the extra field, which is assigned only in its declaration.
        return extra;
    }

}
