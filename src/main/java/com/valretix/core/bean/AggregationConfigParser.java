/*
 * Turns the aggregation config response text into plain objects with public fields. decode reads
 * ret and msg from the root, then RealConfig.parse walks "data" and hands each nested JSON object
 * to the parse method of its own class. Every read goes through opt calls with defaults, so
 * missing keys, wrong types or stray array items in the nested data never make decoding fail; only
 * the root parse can throw. An absent string becomes null through the shared optString helper, an
 * absent number takes its opt default, and an absent array leaves its list null.
 */
package com.valretix.core.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The aggregation config response: ret, msg and the decoded data. The nested classes mirror the
 * JSON of "data" field by field; they are Serializable so DiskCache can keep a RealConfig.
 */
public class AggregationConfigParser {

    public int ret;
    public String msg;
    public RealConfig data;

    /**
     * @return the decoded response, or null when json is not a JSON object
     */
    public static AggregationConfigParser decode(String json) {
        try {
            JSONObject root = new JSONObject(json);
            AggregationConfigParser parser = new AggregationConfigParser();
            // optInt gives 0 when "ret" is missing or can't be read as a number, so a missing code
            // looks the same as a literal 0.
            parser.ret = root.optInt("ret");
            parser.msg = root.optString("msg");
            JSONObject data = root.optJSONObject("data");
            // A missing "data", or one that is not an object, still returns a parser with data
            // null; for example {"ret":0,"msg":"ok"} decodes to ret 0, msg "ok", data null, so
            // callers must check data themselves.
            if (data != null) {
                parser.data = new RealConfig();
                parser.data.parse(data);
            }
            return parser;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The isNull check is true both for a missing key and for a JSON null, so both yield Java
     * null; without it, org.json would turn a JSON null into the text "null".
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Each field stays null when its key is absent, so readers of a RealConfig must null-check
     * every part, including one restored from disk.
     */
    public static class RealConfig implements Serializable {
        public GlobalConfig globalConfig;
        public ServerInfo serverInfo;
        public List<AppBlockInfo> appBlockIdList;
        public List<AppBlockConfig> thirdBlockList;
        public List<ThirdPartyAppInfo> thirdPartyAppInfo;

        void parse(JSONObject json) {
            JSONObject global = json.optJSONObject("globalConfig");
            if (global != null) {
                globalConfig = new GlobalConfig();
                globalConfig.parse(global);
            }
            JSONObject server = json.optJSONObject("serverInfo");
            if (server != null) {
                serverInfo = new ServerInfo();
                serverInfo.parse(server);
            }
            // Items that are not JSON objects are skipped and the rest keep their order; a present
            // but empty array gives an empty list, while a missing array leaves the field null.
            JSONArray array = json.optJSONArray("appBlockIdList");
            if (array != null) {
                appBlockIdList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        AppBlockInfo info = new AppBlockInfo();
                        info.parse(array.optJSONObject(i));
                        appBlockIdList.add(info);
                    }
                }
            }
            // Same pattern as appBlockIdList: only object entries become AppBlockConfig items, in
            // array order.
            array = json.optJSONArray("thirdBlockList");
            if (array != null) {
                thirdBlockList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        AppBlockConfig config = new AppBlockConfig();
                        config.parse(array.optJSONObject(i));
                        thirdBlockList.add(config);
                    }
                }
            }
            array = json.optJSONArray("thirdPartyAppInfo");
            if (array != null) {
                thirdPartyAppInfo = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        ThirdPartyAppInfo info = new ThirdPartyAppInfo();
                        info.parse(array.optJSONObject(i));
                        thirdPartyAppInfo.add(info);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "RealConfig{globalConfig=" + globalConfig + ", serverInfo=" + serverInfo
                    + ", appBlockIdList=" + appBlockIdList + ", thirdBlockList=" + thirdBlockList
                    + ", thirdPartyAppInfo=" + thirdPartyAppInfo + "}";
        }
    }

    public static class AppBlockInfo implements Serializable {
        public String ourBlockId;
        public double rate;
        public int showLimitNumber;
        public String showLimit;

        public void parse(JSONObject json) {
            ourBlockId = optString(json, "ourBlockId");
            // The default rate here is 1, while BlockConfig's is 0: a block entry without "rate"
            // reads as 1.0, and a platform slot without it reads as 0.0.
            rate = json.optDouble("rate", 1);
            // optInt gives 0 when the key is absent, so a missing show limit count is
            // indistinguishable from an explicit 0.
            showLimitNumber = json.optInt("showLimitNumber");
            showLimit = optString(json, "showLimit");
        }

        @Override
        public String toString() {
            return "{ourBlockId=" + ourBlockId + ", rate=" + rate + ", showLimit=" + showLimit + "}";
        }
    }

    public static class ThirdPartyAppInfo implements Serializable {
        public String thirdPartyName;
        public String thirdPartyAppkey;
        public String thirdPartyAppsecret;

        public void parse(JSONObject json) {
            thirdPartyName = optString(json, "thirdPartyName");
            thirdPartyAppkey = optString(json, "thirdPartyAppkey");
            thirdPartyAppsecret = optString(json, "thirdPartyAppsecret");
        }

        @Override
        public String toString() {
            // Only the name and app key go into the text; thirdPartyAppsecret is left out of it.
            return "{thirdPartyName=" + thirdPartyName + ", thirdPartyAppkey=" + thirdPartyAppkey + "}";
        }
    }

    public static class AppBlockConfig implements Serializable {
        public String blockId;
        public String blockIdName;
        public List<BlockConfig> prioritConfig;
        public List<BlockConfig> generalConfigs;

        void parse(JSONObject json) {
            blockId = optString(json, "blockId");
            blockIdName = optString(json, "blockIdName");
            // Both lists are built by the same parseList; only the flag differs, marking each
            // entry as coming from "prioritConfig" (true) or "generalConfigs" (false).
            prioritConfig = parseList(json.optJSONArray("prioritConfig"), true);
            generalConfigs = parseList(json.optJSONArray("generalConfigs"), false);
        }

        /**
         * Returns null for a missing array, not an empty list, so callers can tell the two cases
         * apart.
         */
        private static List<BlockConfig> parseList(JSONArray array, boolean prior) {
            if (array == null) {
                return null;
            }
            List<BlockConfig> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    BlockConfig config = new BlockConfig();
                    config.parse(array.optJSONObject(i));
                    // Set after parse because BlockConfig.parse never reads or resets this flag;
                    // it records which list the entry came from.
                    config.isPriorConfig = prior;
                    list.add(config);
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return "{blockId=" + blockId + ", prioritConfig=" + prioritConfig
                    + ", generalConfigs=" + generalConfigs + "}";
        }
    }

    /**
     * One platform slot of a block. appKey and appSecret are filled at run time from the
     * platform's ThirdPartyAppInfo.
     */
    public static class BlockConfig implements Serializable {
        public String thirdPartyName;
        public String thirdPartyBlockId;
        public int showNumber;
        public int index;
        public double rate;
        public String extraInfos;
        public String adsVersion;
        public String appKey;
        public String appSecret;
        public boolean isPriorConfig;

        public void parse(JSONObject json) {
            thirdPartyName = optString(json, "thirdPartyName");
            thirdPartyBlockId = optString(json, "thirdPartyBlockId");
            showNumber = json.optInt("showNumber");
            // A slot without "index" gets 0, the same value as an explicit index 0.
            index = json.optInt("index");
            rate = json.optDouble("rate", 0);
            extraInfos = optString(json, "extraInfos");
            adsVersion = optString(json, "adsVersion");
        }

        @Override
        public String toString() {
            return "{thirdPartyName=" + thirdPartyName + ", thirdPartyBlockId=" + thirdPartyBlockId
                    + ", showNumber=" + showNumber + ", index=" + index + ", rate=" + rate + "}";
        }
    }

    /**
     * lifeCycle is in milliseconds; lastModifiedTime is stamped when the config is saved.
     * supportNetworkType 0 means Wi-Fi only.
     */
    public static class GlobalConfig implements Serializable {
        public long lifeCycle;
        /**
         * parse never reads this field, so it stays 0 after decode until something sets it.
         */
        public long lastModifiedTime;
        public int supportNetworkType;
        public int templateShowTime;
        public String templateUrl;

        public void parse(JSONObject json) {
            lifeCycle = json.optLong("lifeCycle");
            // The default is 1, so a config that omits the key is not treated as Wi-Fi only, which
            // needs an explicit 0.
            supportNetworkType = json.optInt("supportNetworkType", 1);
            templateShowTime = json.optInt("templateShowTime");
            templateUrl = optString(json, "templateUrl");
        }

        @Override
        public String toString() {
            return "{lifeCycle=" + lifeCycle + ", supportNetworkType=" + supportNetworkType
                    + ", templateShowTime=" + templateShowTime + ", templateUrl=" + templateUrl + "}";
        }
    }

    public static class ServerInfo implements Serializable {
        public String bidId;
        public int userType;
        public String configId;
        public String packageName;

        public void parse(JSONObject json) {
            bidId = optString(json, "bidId");
            // A missing "userType" reads as 0, the same as an explicit 0.
            userType = json.optInt("userType");
            configId = optString(json, "configId");
            packageName = optString(json, "packageName");
        }

        @Override
        public String toString() {
            return "{bidId=" + bidId + ", userType=" + userType + ", configId=" + configId
                    + ", packageName=" + packageName + "}";
        }
    }
}
