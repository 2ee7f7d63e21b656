/*
 * Stand-in for the third-party ad SDK's MIntegralSDK: the SDK initialised with an app id and key,
 * and the preloading of a unit's campaigns (served by the next load of that unit).
 */
package com.mintegral.msdk;

import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.out.Campaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MIntegralSDK {
    private String appId;
    private Context context;
    private Map<String, List<Campaign>> preloaded = new HashMap<String, List<Campaign>>();

    /**
     * @return whether the SDK could be initialised (the app id and key are given)
     */
    public synchronized boolean init(String appId, String appKey, Context context) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || context == null) {
            return false;
        }
        this.appId = appId;
        this.context = context.getApplicationContext();
        return true;
    }

    public synchronized boolean isInitialized() {
        return context != null;
    }

    public synchronized String getAppId() {
        return appId;
    }

    /**
     * Loads the campaigns of properties "unit_id" ("ad_num" of them) ahead of the unit's next load.
     */
    public void preload(Map<String, Object> properties) {
        if (!isInitialized() || properties == null) {
            return;
        }
        Object unitId = properties.get("unit_id");
        if (unitId == null || TextUtils.isEmpty(unitId.toString())) {
            return;
        }
        Object count = properties.get("ad_num");
        List<Campaign> campaigns = Campaign.build(unitId.toString(), appId,
                count instanceof Integer ? (Integer) count : 1);
        synchronized (this) {
            preloaded.put(unitId.toString(), campaigns);
        }
    }

    /**
     * @return the unit's preloaded campaigns (then forgotten), or null
     */
    public synchronized List<Campaign> takePreloaded(String unitId) {
        return preloaded.remove(unitId);
    }
}
