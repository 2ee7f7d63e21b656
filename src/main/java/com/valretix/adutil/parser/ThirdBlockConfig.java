/*
 * Parses one block entry into two platform lists. Objects under prioritConfig become
 * PriorityConfig with isPriorConfig set, and objects under generalConfigs become ItemConfig. Each
 * list stays null when its key is not an array, and elements that are not objects are skipped, so
 * a list may be shorter than its JSON array. PlatformItem reads displayCap, displayInterval and
 * rank on top of the base BlockConfig fields, and the two subclasses only expose the base index
 * and rate under their own names.
 */
package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One thirdBlockList entry of the typed config: a block id with its priority platforms and its
 * weighted (item) platforms, read from the JSON entry (blockId, prioritConfig, generalConfigs).
 */
public class ThirdBlockConfig {

    /**
     * Package-private and set only by parse in the shown code.
     */
    String blockId;
    List<PriorityConfig> priorityConfigs;
    List<ItemConfig> itemConfigs;

    public void parse(JSONObject json) {
        blockId = json.optString("blockId", null);
        JSONArray array = json.optJSONArray("prioritConfig");
        if (array != null) {
            priorityConfigs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for elements that are not objects, and these are
                // skipped; for example [{...}, 5, {...}] yields two configs.
                if (array.optJSONObject(i) != null) {
                    PriorityConfig config = new PriorityConfig();
                    config.parse(array.optJSONObject(i));
                    // Set after parse, so whatever parse leaves in the field is overwritten with
                    // true.
                    config.isPriorConfig = true;
                    priorityConfigs.add(config);
                }
            }
        }
        // The same variable is reused; generalConfigs is read whether or not prioritConfig was
        // present, so either list can be null on its own.
        array = json.optJSONArray("generalConfigs");
        if (array != null) {
            itemConfigs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    ItemConfig config = new ItemConfig();
                    config.parse(array.optJSONObject(i));
                    itemConfigs.add(config);
                }
            }
        }
    }

    public String getBlockId() {
        return blockId;
    }

    public List<PriorityConfig> getPriorityConfigs() {
        return priorityConfigs;
    }

    public List<ItemConfig> getItemConfigs() {
        return itemConfigs;
    }

    @Override
    public String toString() {
        // String concatenation prints a null list as "null".
        return "{blockId=" + blockId + ", priorityConfigs=" + priorityConfigs
                + ", itemConfigs=" + itemConfigs + "}";
    }

    /**
     * A platform unit of a block: platform name, slot (third-party block) id, impression limit
     * and the display settings.
     */
    public abstract static class PlatformItem extends AggregationConfigParser.BlockConfig {
        private int displayCap;
        private int displayInterval;
        private int rank;

        @Override
        public void parse(JSONObject json) {
            // Base fields are read first; each of the three extra keys defaults to 0 when it is
            // absent or not a number.
            super.parse(json);
            displayCap = json.optInt("displayCap");
            displayInterval = json.optInt("displayInterval");
            rank = json.optInt("rank");
        }

        public String getPlatformName() {
            return thirdPartyName;
        }

        public String getSlotId() {
            return thirdPartyBlockId;
        }

        public int getImpressionLimit() {
            return showNumber;
        }

        public int getDisplayCap() {
            return displayCap;
        }

        public int getDisplayInterval() {
            return displayInterval;
        }

        public int getRank() {
            return rank;
        }
    }

    /**
     * A priority platform; lower index is tried first.
     */
    public static class PriorityConfig extends PlatformItem {
        public int getPriority() {
            return index;
        }
    }

    /**
     * A weighted platform, picked by rate.
     */
    public static class ItemConfig extends PlatformItem {
        public double getWeight() {
            return rate;
        }
    }
}
