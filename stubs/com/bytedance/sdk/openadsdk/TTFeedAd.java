/*
 * Stand-in for the third-party ad SDK's TTFeedAd: one loaded feed ad. Its view is a solid
 * placeholder showing the title. Registered views report clicks when clicked, and the ad reports
 * its show once, when its container is attached to a window.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Holds one feed ad that TTAdNative builds locally; in this stub the image mode, interaction type
 * and button text are fixed and the view is a text placeholder, whereas the real SDK takes them
 * from the ad it serves.
 */
public class TTFeedAd implements TTNativeAd {
    /** Image mode: one large image. */
    private static final int IMAGE_MODE_LARGE_IMG = 3;
    /** Interaction type: opens a landing page. */
    private static final int INTERACTION_TYPE_BROWSER = 3;

    private Context context;
    private String title;
    private String description;
    private List<TTImage> images;
    private TTImage icon;
    private View adView;
    private Bitmap adLogo;
    private AdInteractionListener listener;
    private boolean shown;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    TTFeedAd(Context context, String title, String description, List<TTImage> images, TTImage icon) {
        this.context = context;
        this.title = title;
        this.description = description;
        this.images = images;
        this.icon = icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public List<TTImage> getImageList() {
        return images;
    }

    public TTImage getIcon() {
        return icon;
    }

    public int getImageMode() {
        return IMAGE_MODE_LARGE_IMG;
    }

    public int getInteractionType() {
        return INTERACTION_TYPE_BROWSER;
    }

    /**
     * Always empty in this stub; the real SDK returns the call-to-action text that comes with the
     * ad.
     */
    public String getButtonText() {
        return "";
    }

    /**
     * @return the small "ad" mark (a solid bitmap)
     */
    public Bitmap getAdLogo() {
        if (adLogo == null) {
            adLogo = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
            adLogo.eraseColor(Color.GRAY);
        }
        return adLogo;
    }

    /**
     * @return the ad's creative view: a solid placeholder showing the title
     */
    public View getAdView() {
        if (adView == null && context != null) {
            TextView view = new TextView(context);
            view.setText(title);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
            view.setGravity(Gravity.CENTER);
            adView = view;
        }
        return adView;
    }

    public void registerViewForInteraction(final ViewGroup container, List<View> clickViews,
                                           List<View> creativeViews, AdInteractionListener listener) {
        if (container == null) {
            throw new IllegalArgumentException("The container is null.");
        }
        this.listener = listener;
        setClickListeners(clickViews, false);
        setClickListeners(creativeViews, true);
        if (container.isAttachedToWindow()) {
            postShow(container);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    postShow(container);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void setClickListeners(List<View> views, final boolean creative) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdInteractionListener l = listener;
                    if (l == null) {
                        return;
                    }
                    if (creative) {
                        l.onAdCreativeClick(v, TTFeedAd.this);
                    } else {
                        l.onAdClicked(v, TTFeedAd.this);
                    }
                }
            });
        }
    }

    private void postShow(final View container) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shown || !container.isAttachedToWindow()) {
                    return;
                }
                shown = true;
                AdInteractionListener l = listener;
                if (l != null) {
                    l.onAdShow(TTFeedAd.this);
                }
            }
        });
    }
}
