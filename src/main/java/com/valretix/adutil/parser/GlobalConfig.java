package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The globalConfig of the typed config, with the fields its manager corrects and stamps: mode
 * (0 or 1), refresh interval in ms, update time and ad type.
 */
public class GlobalConfig extends AggregationConfigParser.GlobalConfig {

    private int mode;
    private long interval;
    private long updateTime;
    private int adType;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        mode = json.optInt("mode", 1);
        interval = json.optLong("interval");
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * 0 means preload on Wi-Fi only.
     */
    public int getNetworkLimit() {
        return supportNetworkType;
    }

    public int getTime() {
        return templateShowTime;
    }

    public String getHtmlUrl() {
        return templateUrl;
    }

    /**
     * @param target a JSONObject to fill, or anything else for a new one
     */
    public JSONObject toJson(Object target) {
        JSONObject json = target instanceof JSONObject ? (JSONObject) target : new JSONObject();
        try {
            json.put("lifeCycle", lifeCycle);
            json.put("supportNetworkType", supportNetworkType);
            json.put("templateShowTime", templateShowTime);
            json.put("templateUrl", templateUrl);
            json.put("mode", mode);
            json.put("interval", interval);
            json.put("updateTime", updateTime);
            json.put("adType", adType);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which these fields cannot hold
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson(null).toString();
    }
}
