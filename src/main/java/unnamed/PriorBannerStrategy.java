/*
 * Picks a banner platform by configured priority. loadConfigs records each Prior-type config's
 * priority under a key built from its block id and platform key, and selectPlatform returns the
 * requested platform whose id has the highest recorded priority.
 */
package unnamed;

import com.valretix.common.utils.Logger;
import com.valretix.core.banner.config.BannerConfig;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.core.banner.strategy.base.BannerStrategy;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PriorBannerStrategy implements BannerStrategy {
    private static final String TAG = "ValretixAds_PriorBannerStrategy";
    /**
     * Never cleared, so a later loadConfigs call adds new keys or overwrites existing ones.
     */
    private Map<String, Integer> priorities = new HashMap<>();

    private String buildKey(String blockId, String platformKey) {
        return BaseBannerPlatform.generateId(blockId, platformKey);
    }

    @Override
    public StrategyType getType() {
        return StrategyType.Prior;
    }

    @Override
    public void loadConfigs(Set<BannerConfig> configs) {
        for (BannerConfig config : configs) {
            if (config.getStrategyType() != StrategyType.Prior) {
                Logger.warn(TAG, "Config's type is not Prior");
                continue;
            }

            String blockId = config.getBlockId();
            String platformKey = config.getPlatformKey();

            // A priority of -1 is not stored, so that platform can never be selected.
            if (config.getPriority() != -1) {
                priorities.put(buildKey(blockId, platformKey), config.getPriority());
            }
        }
    }

    @Override
    public BaseBannerPlatform selectPlatform(Set<BaseBannerPlatform> requestedPlatforms) {
        BaseBannerPlatform returnPlatform = null;
        int maxPriority = -1;

        for (BaseBannerPlatform candidate : requestedPlatforms) {
            Integer priority = priorities.get(candidate.getId());
            // The comparison is strictly greater, so a tie keeps the first candidate in the set's
            // iteration order, and priorities of -1 or below never win. Example: priorities {A:2,
            // B:5} with candidates A, B and C return B. If no candidate has a recorded priority,
            // the result is null.
            if (priority != null && priority.intValue() > maxPriority) {
                maxPriority = priority;
                returnPlatform = candidate;
            }
        }

        return returnPlatform;
    }

}
