package com.valretix.adutil.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A BlockConfig2 read from one thirdBlockList JSON entry (blockId, prioritConfig, generalConfigs).
 */
public class ThirdBlockConfig extends BlockConfig2 {

    public void parse(JSONObject json) {
        blockId = json.optString("blockId", null);
        JSONArray array = json.optJSONArray("prioritConfig");
        if (array != null) {
            priorityConfigs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    PriorityConfig config = new PriorityConfig();
                    config.parse(array.optJSONObject(i));
                    config.isPriorConfig = true;
                    priorityConfigs.add(config);
                }
            }
        }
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
}
