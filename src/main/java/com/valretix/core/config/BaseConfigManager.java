package com.valretix.core.config;

import com.valretix.adutil.parser.AdBlock;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;

import java.util.List;
import java.util.Map;

/**
 * Holds one ad type's typed config, filled by AdConfigManager through the set methods (one per
 * top-level key of the config data). Each map is keyed by block id (app blocks, block infos) or
 * platform name (third infos). Every method has an empty default, so a type with no config of
 * its own needs no code.
 */
public abstract class BaseConfigManager {

    public AdData getAdData() {
        return null;
    }

    public void setAdData(AdData adData) {
    }

    public void setGlobalConfig(GlobalConfig globalConfig) {
    }

    public GlobalConfig getGlobalConfig() {
        return null;
    }

    public void setServerInfo(ServerInfo serverInfo) {
    }

    public ServerInfo getPriorityConfig() {
        return null;
    }

    public void setAppBlockIdList(List<AdBlock> appBlockIdList) {
    }

    public Map<String, AdBlock> getAppBlockInfoMap() {
        return null;
    }

    public void setThirdPartyAppInfo(List<BlockConfig> thirdPartyAppInfo) {
    }

    public Map<String, BlockConfig> getThirdInfoMap() {
        return null;
    }

    public void setThirdBlockList(List<ThirdBlockConfig> thirdBlockList) {
    }

    public Map<String, ThirdBlockConfig> getBlockInfoMap() {
        return null;
    }
}
