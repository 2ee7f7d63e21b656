package com.valretix.ads.feed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One feed ad: its texts and images, and the binding of the app's views to it.
 */
public interface FeedAd {
    String getTitle();

    String getDescription();

    String getIconUrl();

    String getImageUrl();

    String getCallToAction();

    double getRating();

    /**
     * Tells the ad it was clicked through by the app; the ad is then dropped from its platform.
     */
    void onClick();

    /**
     * Binds the ad: its creative goes into trackerView, and show and click are reported to the callback.
     */
    void registerView(ViewGroup container, ViewGroup trackerView, List<View> clickableViews, List<View> creativeViews, InteractionCallback callback);
}
