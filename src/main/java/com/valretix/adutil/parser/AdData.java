/*
 * Holds parsed DSP ad data. AdInfo.parse reads one ad's JSON object into its fields, and it builds
 * ExtraInfo and BasicInfo only when their objects are present. Callers must therefore null-check
 * getExtraInfo, getBasicInfo and getImageUrls. In the shown code the nested classes' private
 * fields are set only by that parse and read through getters.
 */
package com.valretix.adutil.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A DSP ad response kept by the typed config managers; AdInfo is one of its ads, whose creatives
 * the AdCacheManager downloads.
 */
public class AdData {

    /**
     * One DSP ad: its type and ids, the creative URLs (extraInfo) and the app icon (basicInfo).
     */
    public static class AdInfo {
        /**
         * Zero when the JSON had no usable adType, since optInt falls back to 0.
         */
        private int adType;
        private String adId;
        private String dspId;
        private String dspName;
        private ExtraInfo extraInfo;
        private BasicInfo basicInfo;

        /**
         * Reads {adType, adId, dspId, dspName, extraInfo:{videoUrl, htmlUrl, imageUrls[],
         * borderUrl}, basicInfo:{iconUrl}}.
         */
        public void parse(JSONObject json) {
            adType = json.optInt("adType");
            // The null fallback keeps absent keys null instead of giving a default string.
            adId = json.optString("adId", null);
            dspId = json.optString("dspId", null);
            dspName = json.optString("dspName", null);
            // When extraInfo is missing or not an object, extraInfo stays as it was, which is null
            // on a fresh AdInfo.
            JSONObject extra = json.optJSONObject("extraInfo");
            if (extra != null) {
                extraInfo = new ExtraInfo();
                extraInfo.videoUrl = extra.optString("videoUrl", null);
                extraInfo.htmlUrl = extra.optString("htmlUrl", null);
                extraInfo.borderUrl = extra.optString("borderUrl", null);
                JSONArray images = extra.optJSONArray("imageUrls");
                if (images != null) {
                    // The list is made only when imageUrls is an array: an empty array gives an
                    // empty list and a missing one leaves null.
                    extraInfo.imageUrls = new ArrayList<>();
                    for (int i = 0; i < images.length(); i++) {
                        // Every index is added, so the list has the same length as the JSON array,
                        // in the same order.
                        extraInfo.imageUrls.add(images.optString(i));
                    }
                }
            }
            // basicInfo is read independently of extraInfo, so either one can be null without the
            // other.
            JSONObject basic = json.optJSONObject("basicInfo");
            if (basic != null) {
                basicInfo = new BasicInfo();
                basicInfo.iconUrl = basic.optString("iconUrl", null);
            }
        }

        public int getAdType() {
            return adType;
        }

        public String getAdId() {
            return adId;
        }

        public String getDspId() {
            return dspId;
        }

        public String getDspName() {
            return dspName;
        }

        public ExtraInfo getExtraInfo() {
            return extraInfo;
        }

        public BasicInfo getBasicInfo() {
            return basicInfo;
        }
    }

    /**
     * Creative URLs of an ad.
     */
    public static class ExtraInfo {
        private String videoUrl;
        private String htmlUrl;
        private String borderUrl;
        private List<String> imageUrls;

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public String getBorderUrl() {
            return borderUrl;
        }

        public List<String> getImageUrls() {
            return imageUrls;
        }
    }

    /**
     * The advertised app's basic info.
     */
    public static class BasicInfo {
        private String iconUrl;

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
