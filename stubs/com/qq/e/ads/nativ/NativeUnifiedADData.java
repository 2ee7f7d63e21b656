/*
 * Stand-in for the third-party ad SDK's NativeUnifiedADData: one loaded self-render ad. Bound
 * views report clicks when clicked, and the ad reports its exposure once, when its container is
 * attached to a window.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeUnifiedADData implements AdData {
    /** Pattern: one image and two texts. */
    public static final int PATTERN_1IMAGE_2TEXT = 4;
    /** Error code of a bind without a container. */
    private static final int ERROR_NO_CONTAINER = 5001;

    private String title;
    private String desc;
    private String iconUrl;
    private List<String> imgList;
    private int patternType;
    private NativeADEventListener listener;
    private boolean exposed;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    NativeUnifiedADData(String title, String desc, String iconUrl, List<String> imgList, int patternType) {
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imgList = imgList;
        this.patternType = patternType;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return the first image's URL
     */
    public String getImgUrl() {
        return imgList == null || imgList.isEmpty() ? "" : imgList.get(0);
    }

    public List<String> getImgList() {
        return imgList;
    }

    @Override
    public int getAdPatternType() {
        return patternType;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.listener = listener;
    }

    /**
     * The context and logo layout parameters are ignored here, so this stub adds no ad logo to the
     * container, unlike the SDK, which places its ad logo in the container using these parameters.
     */
    public void bindAdToView(Context context, final NativeAdContainer container,
                             FrameLayout.LayoutParams logoParams, List<View> clickViews) {
        if (container == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onADError(new AdError(ERROR_NO_CONTAINER, "The container is null."));
                    }
                }
            });
            return;
        }
        if (clickViews != null) {
            for (View view : clickViews) {
                if (view == null) {
                    continue;
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onADClicked();
                        }
                    }
                });
            }
        }
        if (container.isAttachedToWindow()) {
            postExposure(container);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    postExposure(container);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void postExposure(final View container) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exposed || !container.isAttachedToWindow()) {
                    return;
                }
                exposed = true;
                if (listener != null) {
                    listener.onADExposed();
                }
            }
        });
    }
}
