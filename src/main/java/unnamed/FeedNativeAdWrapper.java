/*
 * Adapts a TTFeedAd from the openadsdk library to the BaseNativeAd interface: it reads title,
 * text, icon, logo and images from it and translates its image mode into this library's ad type.
 * Valid image URLs are gathered once in the constructor. Each getter falls back to an empty
 * string, null or 0 when no ad was given. bindAdToView checks the target container, then registers
 * it with the SDK, forwarding events both to the AdEventListener given at construction and to the
 * per-call interaction listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ads.a.NativeAdListener;
import com.valretix.ads.api.AdError;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 头条信息流广告包装
 */
public class FeedNativeAdWrapper extends BaseNativeAd {
    private TTFeedAd feedAd;
    private AdEventListener listener;
    /**
     * Valid image URLs in SDK order. This stays null when there is no ad or the SDK returns no
     * image list, and is empty when every image is invalid.
     */
    private List<String> imageUrls;

    public FeedNativeAdWrapper(AdEventListener listener, TTFeedAd feedAd) {
        this.listener = listener;
        this.feedAd = feedAd;
        //收集所有有效的图片地址
        if (feedAd != null) {
            List<TTImage> imageList = feedAd.getImageList();
            if (imageList != null) {
                imageUrls = new ArrayList<>();
                for (TTImage ttImage : imageList) {
                    // Invalid images are skipped, so indexes here need not match getImageList; for
                    // example, three images with the second one invalid give a two-entry list.
                    if (ttImage.isValid()) {
                        imageUrls.add(ttImage.getImageUrl());
                    }
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return feedAd == null ? "" : feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd == null ? "" : feedAd.getDescription();
    }

    @Override
    public String getActionText() {
        if (feedAd == null) {
            return "";
        } else {
            switch (feedAd.getInteractionType()) {
                case 4:
                    return "";
                case 5:
                    return "";
                default:
                    return "";
            }
        }
    }

    @Override
    public int getAdType() {
        if (feedAd == null) {
            return 0;
        }
        // Translates the SDK image mode into this library's ad type: 2 stays 2, 3 becomes 1, 4
        // becomes 3 and 5 becomes 4, while any other mode, like an absent ad, gives 0.
        switch (feedAd.getImageMode()) {
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public String getImageUrl() {
        //如果是多图，则只返回组图第一张图；如果是单图，也是返回第一张图
        return imageUrls == null || imageUrls.size() == 0 ? "" : imageUrls.get(0);
    }

    @Override
    public List<String> getImageUrlList() {
        //如果单图，则返回单图
        //如果多图，则返回多图
        return imageUrls;
    }

    @Override
    public String getIconUrl() {
        // Empty when there is no ad, no icon, or an icon that reports itself invalid.
        return feedAd == null || feedAd.getIcon() == null ? "" : feedAd.getIcon().isValid() ? feedAd.getIcon().getImageUrl() : "";
    }

    @Override
    public Bitmap getAdLogo() {
        return feedAd == null ? null : feedAd.getAdLogo();
    }

    @Override
    public void bindAdToView(NativeAdContainer valretixContainer, List<View> clickableViews, List<View> creativeViews, NativeAdListener.InteractionListener listener) {
        // The checks run in order and the first failure ends the call. A missing or hidden
        // container, or one with no children, reports error 4001 to both listeners, while a
        // missing ad reports -1 only to the interaction listener.
        if (valretixContainer == null || !valretixContainer.isShown()) {
            if (this.listener != null) {
                this.listener.onEvent(new AdEvent(-1, this, new AdError(4001, "")));
            }
            postAdError(listener, new AdError(4001, ""));
            return;
        }
        if (valretixContainer.getChildCount() <= 0) {
            if (this.listener != null) {
                this.listener.onEvent(new AdEvent(-1, this, new AdError(4001, "")));
            }
            postAdError(listener, new AdError(4001, ""));
            return;
        }
        if (feedAd == null) {
            postAdError(listener, new AdError(-1, ""));
            return;
        }

        // Reached only after every check has passed, and before event 3 is sent and the views are
        // registered.
        unwrapGdtContainer(valretixContainer);

        if (this.listener != null) {
            this.listener.onEvent(new AdEvent(3, this));
        }
        // Inside these callbacks a bare listener is the method's interaction listener parameter,
        // while FeedNativeAdWrapper.this.listener is the event listener field. Both ad clicks and
        // creative clicks send event 5 with the clicked view.
        feedAd.registerViewForInteraction(valretixContainer, clickableViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                if (FeedNativeAdWrapper.this.listener != null) {
                    FeedNativeAdWrapper.this.listener.onEvent(new AdEvent(5, FeedNativeAdWrapper.this, view));
                }
                postAdClick(listener);
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                if (FeedNativeAdWrapper.this.listener != null) {
                    FeedNativeAdWrapper.this.listener.onEvent(new AdEvent(5, FeedNativeAdWrapper.this, view));
                }
                postAdClick(listener);
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (FeedNativeAdWrapper.this.listener != null) {
                    FeedNativeAdWrapper.this.listener.onEvent(new AdEvent(4, FeedNativeAdWrapper.this));
                }
                postAdShow(listener);
            }
        });
    }
}
