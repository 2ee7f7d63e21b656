/*
 * Stand-in for the third-party ad SDK's Campaign: one loaded native ad. Its creatives point at the
 * ad server's creative/<unit id>_<i>.png.
 */
package com.mintegral.msdk.out;

import com.valretix.ValretixAdsConfig;

import java.util.ArrayList;
import java.util.List;

public class Campaign {
    /** Type of a campaign built from an ad request. */
    private static final int TYPE_API = 1;

    private String id;
    private String appName;
    private String appDesc;
    private String iconUrl;
    private String imageUrl;
    private String adCall;
    private double rating;

    public Campaign(String id, String appName, String appDesc, String iconUrl, String imageUrl,
                    String adCall, double rating) {
        this.id = id;
        this.appName = appName;
        this.appDesc = appDesc;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.adCall = adCall;
        this.rating = rating;
    }

    /**
     * Builds count (at least 1) campaigns of a unit.
     */
    public static List<Campaign> build(String unitId, String appId, int count) {
        int n = Math.max(1, count);
        List<Campaign> campaigns = new ArrayList<Campaign>(n);
        for (int i = 0; i < n; i++) {
            String creative = ValretixAdsConfig.BASE_URL + "creative/" + unitId + "_" + i;
            campaigns.add(new Campaign(unitId + "_" + i, "Ad " + (i + 1) + " of " + unitId,
                    "Native ad " + (i + 1) + " of app " + appId, creative + "_icon.png",
                    creative + ".png", "Install", 4.5));
        }
        return campaigns;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return TYPE_API;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAdCall() {
        return adCall;
    }

    public double getRating() {
        return rating;
    }

    /**
     * @return the URL a click leads to
     */
    public String getClickUrl() {
        return ValretixAdsConfig.BASE_URL + "click/" + id;
    }
}
