/*
 * Wraps one TTFeedAd as a FeedAd. Title, description and images are read straight from it without
 * null checks, and the TTFeedAd itself is passed back to the adapter for view registration and
 * removal. The call-to-action label falls back to fixed text chosen by interaction type when the
 * ad gives no button text.
 */
package com.valretix.platform.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.feed.InteractionCallback;

import java.util.List;

class ToutiaoNativeAd implements FeedAd {
    private AdAdapter adapter;
    private TTFeedAd feedAd;

    public ToutiaoNativeAd(AdAdapter adapter, TTFeedAd feedAd) {
        this.adapter = adapter;
        this.feedAd = feedAd;
    }

    @Override
    public String getTitle() {
        return feedAd.getTitle();
    }

    @Override
    public void registerView(ViewGroup container, ViewGroup trackerView, List<View> clickableViews, List<View> creativeViews, InteractionCallback callback) {
        if (null != adapter) {
            // The adapter receives the TTFeedAd as its target, so any lookup it does is keyed by
            // that object.
            adapter.registerView(container, trackerView, clickableViews, creativeViews, feedAd, callback);
        }
    }

    @Override
    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        return feedAd.getIcon().getImageUrl();
    }

    @Override
    public String getImageUrl() {
        // Only the first entry of the ad's image list is used as the main image.
        return feedAd.getImageList().get(0).getImageUrl();
    }

    public int getAdType() {
        // Returns 1 here, whereas MintegralNativeAd returns 0.
        return 1;
    }

    @Override
    public String getCallToAction() {
        return getActionText();
    }

    private String getActionText() {
        // The ad's own button text wins whenever it is non-empty. Otherwise interaction types 4
        // and 5 get their own labels, and every other type, 2 and 3 included, gets the default;
        // empty text with type 5 gives "立即拨打".
        if (TextUtils.isEmpty(feedAd.getButtonText())) {
            switch (feedAd.getInteractionType()) {
                case 4:
                    return "立即下载";
                case 5:
                    return "立即拨打";
                case 2:
                case 3:
                default:
                    return "查看详情";
            }
        } else {
            return feedAd.getButtonText();
        }
    }

    @Override
    public double getRating() {
        // Fixed at 10 for every ad; the ad's data is not read.
        return 10d;
    }

    @Override
    public void onClick() {
        if (null != adapter) {
            adapter.removeAd(feedAd);
        }
    }
}
