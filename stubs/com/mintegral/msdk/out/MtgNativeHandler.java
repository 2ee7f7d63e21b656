/*
 * Stand-in for the third-party ad SDK's MtgNativeHandler: loads a unit's campaigns (properties
 * "unit_id", "ad_num") once the SDK is initialised, and tracks a registered view: its show when
 * attached to a window and the clicks on its clickable views. Results and events arrive on the
 * main thread.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.mintegral.msdk.MIntegralSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a unit's campaigns without any network request in this stub: load takes the SDK's
 * preloaded list or builds ad_num placeholder campaigns, and registerView wires clicks and a show
 * on attach, whereas the real SDK fetches its campaigns from its ad server.
 */
public class MtgNativeHandler {
    private Map<String, Object> properties;
    private NativeListener.NativeAdListener adListener;
    private NativeListener.NativeTrackingListener trackingListener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub, and null properties become an empty map, so a later
     * load reports an error instead of loading.
     */
    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties == null ? new HashMap<String, Object>() : properties;
    }

    /**
     * @return new load properties of a unit
     */
    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener adListener) {
        this.adListener = adListener;
    }

    public void setTrackingListener(NativeListener.NativeTrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    public void load() {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Object unitId = properties.get("unit_id");
        if (!sdk.isInitialized()) {
            postError("The SDK is not initialised.");
            return;
        }
        if (unitId == null || TextUtils.isEmpty(unitId.toString())) {
            postError("The unit id is empty.");
            return;
        }
        List<Campaign> campaigns = sdk.takePreloaded(unitId.toString());
        if (campaigns == null) {
            Object count = properties.get("ad_num");
            campaigns = Campaign.build(unitId.toString(), sdk.getAppId(),
                    count instanceof Integer ? (Integer) count : 1);
        }
        final List<Campaign> result = campaigns;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.a(result, 0);
                }
            }
        });
    }

    private void postError(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.a(error);
                }
            }
        });
    }

    public void registerView(final View view, List<View> clickViews, final Campaign campaign) {
        if (clickViews != null) {
            for (View clickView : clickViews) {
                if (clickView == null) {
                    continue;
                }
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NativeListener.NativeTrackingListener tracking = trackingListener;
                        boolean tracked = tracking != null && !tracking.a();
                        if (tracked) {
                            tracking.a(campaign, campaign.getClickUrl());
                        }
                        if (adListener != null) {
                            adListener.a(campaign);
                        }
                        if (tracked) {
                            tracking.c(campaign, campaign.getClickUrl());
                        }
                    }
                });
            }
        }
        if (view.isAttachedToWindow()) {
            postShow(view, campaign);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    postShow(view, campaign);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void postShow(final View view, final Campaign campaign) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow() && adListener != null) {
                    adListener.a(campaign.getType());
                }
            }
        });
    }
}
