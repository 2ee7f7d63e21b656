/*
 * Wraps one Mintegral Campaign as a FeedAd. The text and image getters read the campaign and
 * return "" (0 for rating) when it is null. registerView and onClick hand the same campaign back
 * to the owning adapter, which keys its bookkeeping by that object.
 */
package com.valretix.platform.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.out.Campaign;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.feed.InteractionCallback;

import java.util.List;

class MintegralNativeAd implements FeedAd {
    private AdAdapter adapter;
    private Campaign campaign;

    public MintegralNativeAd(AdAdapter adapter, Campaign campaign) {
        this.adapter = adapter;
        this.campaign = campaign;
    }

    @Override
    public String getTitle() {
        return null == campaign ? "" : campaign.getAppName();
    }

    @Override
    public void registerView(ViewGroup container, ViewGroup trackerView, List<View> clickableViews, List<View> creativeViews, InteractionCallback callback) {
        if (null != adapter) {
            // Passing the campaign as target lets the adapter find this wrapper in its map and
            // attach the SDK's media view for it.
            adapter.registerView(container, trackerView, clickableViews, creativeViews, campaign, callback);
        }
    }

    @Override
    public String getDescription() {
        return null == campaign ? "" : campaign.getAppDesc();
    }

    @Override
    public String getIconUrl() {
        return null == campaign ? "" : campaign.getIconUrl();
    }

    @Override
    public String getImageUrl() {
        return null == campaign ? "" : campaign.getImageUrl();
    }

    public int getAdType() {
        // Returns 0 here, whereas ToutiaoNativeAd returns 1.
        return 0;
    }

    @Override
    public String getCallToAction() {
        return null == campaign ? "" : campaign.getAdCall();
    }

    @Override
    public double getRating() {
        return null == campaign ? 0 : campaign.getRating();
    }

    @Override
    public void onClick() {
        // In MintegralFeedAdapter this drops the campaign from adMap and reports the removal, so
        // later click and show lookups for it find nothing.
        if (null != adapter) {
            adapter.removeAd(campaign);
        }
    }
}
