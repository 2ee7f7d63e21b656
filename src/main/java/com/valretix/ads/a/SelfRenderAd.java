package com.valretix.ads.a;

import android.graphics.Bitmap;
import android.view.View;

import com.valretix.ads.widget.NativeAdContainer;

import java.util.List;

/**
 * A self-render native ad: its texts and images, and the binding of the app's views to it.
 */
public interface SelfRenderAd {
    String getTitle();

    String getDescription();

    String getActionText();

    int getAdType();

    String getImageUrl();

    List<String> getImageUrlList();

    String getIconUrl();

    Bitmap getAdLogo();

    void bindAdToView(NativeAdContainer container, List<View> clickableViews, List<View> creativeViews, NativeAdListener.InteractionListener listener);
}
