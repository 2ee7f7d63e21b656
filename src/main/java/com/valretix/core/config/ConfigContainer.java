/*
 * Turns one RealConfig into ready-to-use ad blocks when the container is built. The constructor
 * runs parseConfig once. If any required part is missing, parsing stops with loaded false, leaving
 * the server config and global settings null and the block map empty. Otherwise each third-party
 * block entry becomes an AdBlock, is registered with BlockRegistry, and gets prior and general
 * platform lists built by joining its entries to the matching third-party app credentials. Blocks
 * are then read by id, or as a list in the order their entries appeared.
 */
package com.valretix.core.config;

import com.valretix.common.utils.Logger;
import com.valretix.common.utils.StringUtils;
import com.valretix.core.bean.AggregationConfigParser.AppBlockConfig;
import com.valretix.core.bean.AggregationConfigParser.AppBlockInfo;
import com.valretix.core.bean.AggregationConfigParser.BlockConfig;
import com.valretix.core.bean.AggregationConfigParser.RealConfig;
import com.valretix.core.bean.AggregationConfigParser.ThirdPartyAppInfo;
import com.valretix.core.timer.BlockRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigContainer {

    /**
     * The log tag carries the container id so that logs from several containers can be told apart.
     */
    private final String tag;
    private ServerConfig serverConfig;
    private GlobalSettings globalSettings;
    private boolean loaded = false;
    private int containerId;
    private RealConfig realConfig;
    /**
     * LinkedHashMap keeps blocks in the order of thirdBlockList, and getBlockList preserves that
     * order.
     */
    private Map<String, AdBlock> blocks;

    public ConfigContainer(int containerId, RealConfig realConfig) {
        tag = "ValretixAds_ConfigContainer#" + containerId;
        this.containerId = containerId;
        this.realConfig = realConfig;
        blocks = new LinkedHashMap<>();
        // parseConfig reads realConfig and fills blocks, so both must be set before this call.
        loaded = parseConfig();
    }

    /**
     * Linear search that returns the first entry whose ourBlockId matches, or null. Calling equals
     * on blockId means a null ourBlockId in the list cannot throw.
     */
    private AppBlockInfo findAppBlockInfo(String blockId, List<AppBlockInfo> blockList) {
        AppBlockInfo appBlockInfo = null;
        for (AppBlockInfo info : blockList) {
            if (blockId.equals(info.ourBlockId)) {
                appBlockInfo = info;
                break;
            }
        }
        return appBlockInfo;
    }

    /**
     * Returns the first entry that has this name and a non-empty app key, or null if none
     * qualifies. An entry with the right name but an empty key is skipped, so a later duplicate
     * that does have a key can still match.
     */
    private ThirdPartyAppInfo findThirdPartyAppInfo(String tpName,
                                                    List<ThirdPartyAppInfo> infoList) {
        ThirdPartyAppInfo appInfo = null;
        for (ThirdPartyAppInfo info : infoList) {
            if (tpName.equals(info.thirdPartyName) && !StringUtils.isEmpty(info.thirdPartyAppkey)) {
                appInfo = info;
                break;
            }
        }
        return appInfo;
    }

    private boolean parseConfig() {
        // All-or-nothing check: any missing part or empty list rejects the whole config before any
        // block is built or registered.
        if (realConfig == null || realConfig.serverInfo == null
                || realConfig.globalConfig == null
                || realConfig.appBlockIdList == null || realConfig.appBlockIdList.isEmpty()
                || realConfig.thirdBlockList == null || realConfig.thirdBlockList.isEmpty()
                || realConfig.thirdPartyAppInfo == null || realConfig.thirdPartyAppInfo.isEmpty()) {
            return false;
        }
        serverConfig = new ServerConfig(realConfig.serverInfo);
        globalSettings = new GlobalSettings(realConfig.globalConfig);
        for (AppBlockConfig config : realConfig.thirdBlockList) {
            // Entries without an id or a name are skipped and are never registered.
            if (StringUtils.isEmpty(config.blockId) || StringUtils.isEmpty(config.blockIdName)) {
                continue;
            }
            // When no app block info matches, the defaults are rate 1 and show limit 0. A match
            // overrides both; for example, an entry with rate 0.5 and limit 3 gives this block 0.5
            // and 3.
            float blockRate = 1;
            int showLimitNumber = 0;
            AppBlockInfo appBlockInfo = findAppBlockInfo(config.blockId, realConfig.appBlockIdList);
            if (appBlockInfo != null) {
                blockRate = (float) appBlockInfo.rate;
                showLimitNumber = appBlockInfo.showLimitNumber;
            }
            AdBlock adBlock = new AdBlock(config.blockId, config.blockIdName,
                                            blockRate, showLimitNumber);
            // A repeated blockId replaces the earlier AdBlock but keeps its first position in the
            // map, and it is registered again.
            blocks.put(config.blockId, adBlock);
            BlockRegistry.register(config.blockId);

            // Prior entries need only a platform name. Their fourth constructor argument is the
            // entry's index, whereas general entries below pass the rate there.
            if (config.prioritConfig != null && config.prioritConfig.size() > 0) {
                for (BlockConfig blockConfig : config.prioritConfig) {
                    if (StringUtils.isEmpty(blockConfig.thirdPartyName)) {
                        continue;
                    }
                    ThirdPartyAppInfo appInfo = findThirdPartyAppInfo(blockConfig.thirdPartyName,
                            realConfig.thirdPartyAppInfo);
                    // An entry whose platform has no usable app key is dropped without a log, so a
                    // block can end up with no platforms at all.
                    if (appInfo != null) {
                        PlatformConfig platformConfig =
                                new PlatformConfig(
                                        blockConfig.thirdPartyName,
                                        blockConfig.thirdPartyBlockId,
                                        blockConfig.showNumber,
                                        blockConfig.index,
                                        blockConfig.extraInfos);
                        platformConfig.setAdsVersion(blockConfig.adsVersion);
                        platformConfig.setAppKey(appInfo.thirdPartyAppkey);
                        platformConfig.setAppSecret(appInfo.thirdPartyAppsecret);
                        platformConfig.setPrior(true);
                        // The list is created on first use, so a block with no accepted prior
                        // entry keeps a null list, which the log below allows for.
                        if (adBlock.getPriorPlatforms() == null) {
                            adBlock.setPriorPlatforms(new ArrayList<>());
                        }
                        adBlock.getPriorPlatforms().add(platformConfig);
                    }
                }
            }
            if (config.generalConfigs != null && config.generalConfigs.size() > 0) {
                for (BlockConfig blockConfig : config.generalConfigs) {
                    // General entries also need a platform block id.
                    if (StringUtils.isEmpty(blockConfig.thirdPartyName)
                            || StringUtils.isEmpty(blockConfig.thirdPartyBlockId)) {
                        continue;
                    }
                    ThirdPartyAppInfo appInfo = findThirdPartyAppInfo(blockConfig.thirdPartyName,
                            realConfig.thirdPartyAppInfo);
                    if (appInfo != null) {
                        PlatformConfig platformConfig =
                                new PlatformConfig(
                                        blockConfig.thirdPartyName,
                                        blockConfig.thirdPartyBlockId,
                                        blockConfig.showNumber,
                                        (float) blockConfig.rate,
                                        blockConfig.extraInfos);
                        platformConfig.setAdsVersion(blockConfig.adsVersion);
                        platformConfig.setAppKey(appInfo.thirdPartyAppkey);
                        platformConfig.setAppSecret(appInfo.thirdPartyAppsecret);
                        if (adBlock.getGeneralPlatforms() == null) {
                            adBlock.setGeneralPlatforms(new ArrayList<>());
                        }
                        adBlock.getGeneralPlatforms().add(platformConfig);
                    }
                }
            }
            Logger.debug(tag, "Block(" + config.blockId + ") has prior ad platform "
                    + (adBlock.getPriorPlatforms() == null ? 0 : adBlock.getPriorPlatforms().size())
                    + ", generic ad platform "
                    + (adBlock.getGeneralPlatforms() == null ? 0 : adBlock.getGeneralPlatforms().size()));
        }
        return true;
    }

    /**
     * Returns null when the id was never parsed or when the config failed to load.
     */
    public AdBlock getBlock(String blockId) {
        return blocks.get(blockId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns a new list on each call, in parse order. Changing that list does not change the
     * container, but the AdBlock objects inside it are shared.
     */
    public List<AdBlock> getBlockList() {
        return new ArrayList<>(blocks.values());
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public GlobalSettings getGlobalSettings() {
        return globalSettings;
    }
}
