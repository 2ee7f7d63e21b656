/*
 * Builds, from a config container, the native ad platform instances each block may use, keyed by
 * platform ID, and records per block the platform IDs that could not be used. The constructor does
 * all the work once, and getPlatforms maps a block's ID set back to instances. Instances are
 * shared across blocks by platform ID, so general traffic in one block can reuse an instance made
 * for another.
 */
package com.valretix.core.splash;

import com.valretix.common.utils.StringUtils;
import com.valretix.core.cache.FixedNativeCacheKey;
import com.valretix.core.config.AdBlock;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.PlatformConfig;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativePlatformIndex {
    private Map<String, Set<String>> blockPlatformIds = new HashMap<String, Set<String>>(4);
    private Map<String, AbstractFixedNativePlatform> platformMap = new HashMap<String, AbstractFixedNativePlatform>(4);
    // 每个广告位不可用的平台ID
    private Map<String, Set<String>> unavailableIds = new HashMap<String, Set<String>>();

    /**
     * For each block in list order, priority platforms are handled before general ones.
     */
    NativePlatformIndex(ConfigContainer configContainer) {
        for (AdBlock adBlock : configContainer.getBlockList()) {
            Set<String> platformIds = new HashSet<String>();
            blockPlatformIds.put(adBlock.getBlockId(), platformIds);
            // 保存优先流量信息到平台列表
            List<PlatformConfig> priorPlatforms = adBlock.getPriorPlatforms();
            if (priorPlatforms != null && priorPlatforms.size() > 0) {
                // 查找该广告位优先流量平台
                for (PlatformConfig platformConfig : priorPlatforms) {
                    AbstractFixedNativePlatform platform = FixedNativeCacheKey.getInstance()
                            .createPlatform(platformConfig);
                    // A platform counts only when it was created and reports its SDK as included.
                    // A priority entry whose ID is already mapped gets a new instance that
                    // replaces the old one in platformMap.
                    if (platform != null && platform.isSDKIncluded()) {
                        platformMap.put(platformConfig.getPlatformId(), platform);
                        platformIds.add(platformConfig.getPlatformId());
                    } else {
                        Set<String> unavailablePlatformIds = unavailableIds.get(adBlock.getBlockId());
                        if (null == unavailablePlatformIds) {
                            unavailablePlatformIds = new HashSet<String>();
                            unavailableIds.put(adBlock.getBlockId(), unavailablePlatformIds);
                        }
                        // A null instance adds no ID here, though the block's set has already been
                        // created.
                        if (null != platform) {
                            unavailablePlatformIds.add(platform.getPlatformId());
                        }
                    }
                }
            }
            // 保存通用流量信息到平台列表
            List<PlatformConfig> genericPlatformConfigs = adBlock.getGeneralPlatforms();
            if (genericPlatformConfigs != null && genericPlatformConfigs.size() > 0) {
                for (PlatformConfig platformConfig : genericPlatformConfigs) {
                    // Matches an ID created by any block so far, including an earlier block. That
                    // ID is then added to this block's set as well.
                    if (platformMap.containsKey(platformConfig.getPlatformId())) {
                        // 该平台已存在, 开启其通用流量
                        platformMap.get(platformConfig.getPlatformId()).setPriorGenericConfigEnable();
                        platformIds.add(platformConfig.getPlatformId());
                    } else {
                        AbstractFixedNativePlatform platform = FixedNativeCacheKey.getInstance()
                                .createPlatform(platformConfig);
                        if (platform != null && platform.isSDKIncluded()) {
                            platformMap.put(platformConfig.getPlatformId(), platform);
                            platformIds.add(platformConfig.getPlatformId());
                        } else {
                            Set<String> unavailablePlatformIds = unavailableIds.get(adBlock.getBlockId());
                            if (null == unavailablePlatformIds) {
                                unavailablePlatformIds = new HashSet<String>();
                                unavailableIds.put(adBlock.getBlockId(), unavailablePlatformIds);
                            }
                            // Unlike the priority branch, this takes the ID from the config, so a
                            // failed creation is recorded too.
                            unavailablePlatformIds.add(platformConfig.getPlatformId());
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns an immutable empty list for an empty ID, an unknown block or a block with no usable
     * platforms. Otherwise it returns one instance per ID in HashSet iteration order, which need
     * not match the config order.
     */
    public List<AbstractFixedNativePlatform> getPlatforms(String blockId) {
        if (StringUtils.isEmpty(blockId)) {
            return Collections.emptyList();
        }
        Set<String> ids = blockPlatformIds.get(blockId);
        if (ids == null || ids.size() <= 0) {
            return Collections.emptyList();
        }
        List<AbstractFixedNativePlatform> platforms = new ArrayList<AbstractFixedNativePlatform>();
        for (String id : ids) {
            platforms.add(platformMap.get(id));
        }
        return platforms;
    }
}
