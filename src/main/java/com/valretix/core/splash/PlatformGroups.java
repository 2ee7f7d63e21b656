/*
 * Builds, once at construction, the set of usable express-native platforms for each ad block in
 * the ConfigContainer, sharing one platform object per platform id across blocks. Prior platforms
 * are resolved first, then general ones. A general id that is already resolved reuses that object
 * and enables its prior generic config. Platforms that cannot be obtained, or whose SDK is not
 * included, are recorded per block in unavailableIds instead of joining the block's set.
 * getPlatforms maps a block's ids back to those shared objects.
 */
package com.valretix.core.splash;

import com.valretix.common.utils.StringUtils;
import com.valretix.core.cache.ExpressNativeCacheKey;
import com.valretix.core.config.AdBlock;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.PlatformConfig;
import com.valretix.platform.nativead.AbstractExpressNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 每个blockId和一个平台集合对应
 */
public class PlatformGroups {
    /**
     * 运营后台配置的平台id与实现类的映射
     */
    private Map<String, AbstractExpressNativePlatform> platformsById;
    /**
     * 每个blockid对应的平台id集合
     */
    private Map<String, Set<String>> groupPlatformIds;
    /**
     * 维护那些没有依赖广告平台sdk的platformid
     */
    private Map<String, Set<String>> unavailableIds = new HashMap<>();

    PlatformGroups(ConfigContainer configContainer) {
        platformsById = new HashMap<>(4);
        groupPlatformIds = new HashMap<>(4);

        // Every block gets a set, even an empty one. A repeated block id replaces the earlier
        // block's set.
        for (AdBlock block : configContainer.getBlockList()) {
            Set<String> blockSet = new HashSet<>();
            groupPlatformIds.put(block.getBlockId(), blockSet);
            List<PlatformConfig> priorPlatforms = block.getPriorPlatforms();
            if (priorPlatforms != null && priorPlatforms.size() > 0) {
                for (PlatformConfig config : priorPlatforms) {
                    AbstractExpressNativePlatform platform = ExpressNativeCacheKey.getInstance().getPlatform(config);

                    //获取不到或者没有依赖成功直接跳过，该平台在该广告位无效
                    if (platform == null || !platform.isSDKIncluded()) {
                        // The per-block set of unavailable ids is created lazily, on the block's
                        // first unusable platform.
                        Set<String> unavailable = unavailableIds.get(block.getBlockId());
                        if (unavailable == null) {
                            unavailable = new HashSet<>();
                            unavailableIds.put(block.getBlockId(), unavailable);
                        }
                        if (platform != null) {
                            // Here the platform's own id is recorded; the general loop records
                            // the config id instead.
                            unavailable.add(platform.getPlatformId());
                        }
                        continue;
                    }
                    // The map is keyed by the config's platform id, which is also the id stored in
                    // the block's set. A later block configuring the same id overwrites the mapped
                    // object.
                    platformsById.put(config.getPlatformId(), platform);
                    blockSet.add(config.getPlatformId());
                }
            }
            List<PlatformConfig> generalPlatforms = block.getGeneralPlatforms();
            if (generalPlatforms != null && generalPlatforms.size() > 0) {
                for (PlatformConfig config : generalPlatforms) {
                    // An id already mapped, possibly by an earlier block, turns on the prior
                    // generic config and joins this block's set.
                    if(platformsById.containsKey(config.getPlatformId()) && platformsById.get(config.getPlatformId()) != null){
                        platformsById.get(config.getPlatformId()).setPriorGenericConfigEnable();
                        blockSet.add(config.getPlatformId());
                        continue;
                    }
                    // Reached only for ids not yet mapped, so the platform is fetched from
                    // ExpressNativeCacheKey just as in the prior loop.
                    AbstractExpressNativePlatform platform = ExpressNativeCacheKey.getInstance().getPlatform(config);
                    //获取不到或者没有依赖成功直接跳过，该平台在该广告位无效
                    if (platform == null || !platform.isSDKIncluded()) {
                        Set<String> unavailable = unavailableIds.get(block.getBlockId());
                        if (unavailable == null) {
                            unavailable = new HashSet<>();
                            unavailableIds.put(block.getBlockId(), unavailable);
                        }
                        unavailable.add(config.getPlatformId());
                        continue;
                    }
                    platformsById.put(config.getPlatformId(), platform);
                    blockSet.add(config.getPlatformId());
                }
            }
        }
    }

    /**
     * 获得当前广告位对应的平台集合
     *
     * @param blockId 广告位id
     * @return 平台集合
     */
    public List<AbstractExpressNativePlatform> getPlatforms(String blockId) {
        // A null or empty id, an unknown block, or a block with no usable platforms all yield an
        // empty immutable list.
        if (!StringUtils.isEmpty(blockId)) {
            Set<String> blockPlatformSet = groupPlatformIds.get(blockId);
            if (blockPlatformSet != null && blockPlatformSet.size() > 0) {
                List<AbstractExpressNativePlatform> blockPlatforms = new ArrayList<>();
                // The order follows HashSet iteration, not the configured prior and general order.
                for (String id : blockPlatformSet) {
                    blockPlatforms.add(platformsById.get(id));
                }
                return blockPlatforms;
            }
        }
        return Collections.emptyList();
    }

}
