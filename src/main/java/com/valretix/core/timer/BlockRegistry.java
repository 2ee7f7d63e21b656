package com.valretix.core.timer;

import com.valretix.adutil.parser.ShowLimit;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory impression counters keyed by block id or platform key. Lookups create a missing
 * counter, so a key nobody registered reads 0.
 */
public final class BlockRegistry {

    private static final ConcurrentHashMap<String, ShowLimit> LIMITS = new ConcurrentHashMap<>();

    private BlockRegistry() {
    }

    public static void register(String key) {
        getShowLimit(key);
    }

    public static ShowLimit getShowLimit(String key) {
        String k = key == null ? "" : key;
        ShowLimit limit = LIMITS.get(k);
        if (limit == null) {
            ShowLimit created = new ShowLimit();
            limit = LIMITS.putIfAbsent(k, created);
            if (limit == null) {
                limit = created;
            }
        }
        return limit;
    }

    public static void recordImpression(String key) {
        getShowLimit(key).increase();
    }
}
