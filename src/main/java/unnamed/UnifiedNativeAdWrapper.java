/*
 * Adapts a NativeUnifiedADData from the com.qq.e ad library to the BaseNativeAd interface. Text,
 * image and icon fields are read straight from it, the action text is always empty, no logo bitmap
 * is given, and the SDK pattern type is translated into this library's ad type. bindAdToView
 * validates the target container and makes sure its first child sits inside the SDK's own
 * NativeAdContainer. It then binds the ad there and installs an event listener that forwards
 * exposure, click and error callbacks to both the construction-time AdEventListener and the
 * per-call interaction listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.valretix.ads.a.NativeAdListener;
import com.valretix.ads.api.AdError;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.common.utils.Logger;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.List;

/**
 * 腾讯优量汇自渲染广告包装
 */
public class UnifiedNativeAdWrapper extends BaseNativeAd {
    private NativeUnifiedADData adData;
    private AdEventListener listener;

    public UnifiedNativeAdWrapper(AdEventListener listener, NativeUnifiedADData data) {
        this.listener = listener;
        this.adData = data;
    }

    /**
     * Hands out the wrapped SDK object itself, which may be null.
     */
    public NativeUnifiedADData getNativeAdData() {
        return adData;
    }

    @Override
    public String getTitle() {
        return adData == null ? "" : adData.getTitle();
    }

    @Override
    public String getDescription() {
        return adData == null ? "" : adData.getDesc();
    }

    @Override
    public String getActionText() {
        return "";
    }

    @Override
    public String getImageUrl() {
        return adData == null ? "" : adData.getImgUrl();
    }

    @Override
    public String getIconUrl() {
        return adData == null ? "" : adData.getIconUrl();
    }

    @Override
    public Bitmap getAdLogo() {
        return null;
    }

    @Override
    public List<String> getImageUrlList() {
        return adData == null ? null : adData.getImgList();
    }

    @Override
    public int getAdType() {
        if (adData == null) {
            return 0;
        }
        // Maps pattern type 1 to 2, 2 to 4, 3 to 3 and 4 to 1; any other type, like an absent ad,
        // gives 0.
        switch (adData.getAdPatternType()) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public void bindAdToView(NativeAdContainer valretixContainer, List<View> clickableViews, List<View> creativeViews, NativeAdListener.InteractionListener listener) {
        // The three checks run in order and stop at the first failure. Unlike the feed wrapper, a
        // missing ad here also reaches the event listener, with code -1.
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
        if (adData == null) {
            if (this.listener != null) {
                this.listener.onEvent(new AdEvent(-1, this, new AdError(-1, "")));
            }
            postAdError(listener, new AdError(-1, ""));
            return;
        }

        // The SDK binds to its own NativeAdContainer, so the first child is reused when it already
        // is one and is wrapped in a new one otherwise.
        View originView = valretixContainer.getChildAt(0);
        com.qq.e.ads.nativ.widget.NativeAdContainer gdtAdContainer;
        // 判断是否需要套gdtAdContainer
        if (!isNativeAdContainer(originView)) {
            Logger.debug("\u4e0d\u662fGDTADContainer, \u6dfb\u52a0...");
            // An Android view can have only one parent, so the child must leave the container
            // before joining the wrapper. This call removes every child, and only the first one is
            // put back, inside the new wrapper.
            valretixContainer.removeAllViews();

            gdtAdContainer = new com.qq.e.ads.nativ.widget.NativeAdContainer(valretixContainer.getContext());
            gdtAdContainer.addView(originView);
            valretixContainer.addView(gdtAdContainer);
        } else {
            Logger.debug("\u5df2\u7ecf\u662fGDTADContainer, \u4e0d\u8fdb\u884c\u64cd\u4f5c...");
            gdtAdContainer = (com.qq.e.ads.nativ.widget.NativeAdContainer) originView;
        }

        // 可点击视图中加入gdtAdContainer
        if (clickableViews != null) {
            clickableViews.add(gdtAdContainer);
            if (creativeViews != null) {
                clickableViews.addAll(creativeViews);
            }
        }
        if (this.listener != null) {
            this.listener.onEvent(new AdEvent(3, this));
        }
        //注册广告
        adData.bindAdToView(valretixContainer.getContext(), gdtAdContainer, (FrameLayout.LayoutParams) null, clickableViews);
        //注册广告交互类型回调
        adData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                Logger.debug("", "");
                if (UnifiedNativeAdWrapper.this.listener != null) {
                    UnifiedNativeAdWrapper.this.listener.onEvent(new AdEvent(4, UnifiedNativeAdWrapper.this));
                }
                postAdShow(listener);
            }

            @Override
            public void onADClicked() {
                Logger.debug("", "\u70b9\u51fb\u4e86\u5e7f\u544a\uff01");
                if (UnifiedNativeAdWrapper.this.listener != null) {
                    UnifiedNativeAdWrapper.this.listener.onEvent(new AdEvent(5, UnifiedNativeAdWrapper.this));
                }
                postAdClick(listener);
            }

            @Override
            public void onADError(com.qq.e.comm.util.AdError adError) {
                Logger.debug("", "");
                if (UnifiedNativeAdWrapper.this.listener != null) {
                    // Copies the SDK error's code and message into this library's AdError for both
                    // listeners.
                    UnifiedNativeAdWrapper.this.listener.onEvent(new AdEvent(-1, UnifiedNativeAdWrapper.this, new AdError(adError.getErrorCode(), adError.getErrorMsg())));
                }
                postAdError(listener, new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADStatusChanged() {
                Logger.debug("", "");
            }
        });
    }
}
