package com.valretix.adutil.http;

import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.AppUtils;
import com.valretix.core.AdType;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;

/**
 * Event helpers of the first reporter version: fills the fields every event shares and reports
 * the download events of DSP creatives through AdEventReporter2.
 */
public class AdEventReporter {

    private AdEventReporter() {
    }

    /**
     * Fills in the app key, app version and session id, and the bid id, user type and config id
     * of the loaded config of adType when there is one. Returns the same event.
     */
    public static AdEventReporter2.AdEvent fillEvent(int adType, AdEventReporter2.AdEvent event) {
        if (event == null) {
            return null;
        }
        event.setAppKey(AdType.appKey)
                .setAppVersion(AppUtils.getVersionName(AdType.context))
                .setSessionId(AdType.DEFAULT_SESSION_ID);
        AggregationConfigParser.RealConfig config = ConfigManager.getInstance().getRealConfig(adType);
        if (config != null && config.serverInfo != null) {
            event.setBidId(config.serverInfo.bidId);
            event.setUserType(config.serverInfo.userType);
            event.setConfigId(config.serverInfo.configId);
        }
        return event;
    }

    /**
     * Reports event code (e.g. "03" download started, "04" download finished) for a DSP ad.
     */
    public static void reportEvent(AdData.AdInfo info, String code) {
        if (info == null) {
            return;
        }
        reportEventWithId(info, info.getAdId(), code);
    }

    /**
     * As reportEvent, with the ad id given by the caller.
     */
    public static void reportEventWithId(AdData.AdInfo info, String adId, String code) {
        if (info == null) {
            return;
        }
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent()
                .setDspType(1)
                .setAdType(info.getAdType())
                .setDspId(info.getDspId())
                .setAdId(adId)
                .setEventType(code);
        AdEventReporter2.getInstance().sendEvent(fillEvent(info.getAdType(), event));
    }
}
