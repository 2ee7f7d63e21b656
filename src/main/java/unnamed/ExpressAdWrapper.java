/*
 * Adapts a NativeExpressADView to the ExpressAd interface. Render, destroy and pattern-type
 * queries go to the wrapped view, and each render attempt is reported to an optional event
 * listener.
 */
package unnamed;

import android.view.View;

import com.valretix.ads.api.AdError;
import com.valretix.ads.a.ExpressAd;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;
import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * 包装广点通广告的模板布局类
 */
public class ExpressAdWrapper implements ExpressAd {
    private NativeExpressADView expressView;
    private AdEventListener listener;

    public ExpressAdWrapper(NativeExpressADView expressView, AdEventListener listener) {
        this.expressView = expressView;
        this.listener = listener;
    }

    /**
     * 渲染广告
     */
    @Override
    public void render() {
        // With a view, rendering is requested and an event of type 3 is sent. Without one, an
        // event of type -1 carrying this wrapper and an AdError(-1) is sent instead. A null
        // listener suppresses either event but not the render call.
        if (expressView != null) {
            expressView.render();
            if (null == listener) {
                return;
            }
            listener.onEvent(new AdEvent(3));
        } else {
            if (null == listener) {
                return;
            }
            listener.onEvent(new AdEvent(-1, this, new AdError(-1, "")));
        }
    }

    /**
     * 模板布局
     *
     * @return 模板布局的广告View
     */
    @Override
    public View getExpressNativeAdView() {
        return expressView;
    }

    /**
     * 销毁模板布局，用来释放广点通的View
     */
    @Override
    public void destroy() {
        if (expressView != null) {
            expressView.destroy();
        }
    }

    @Override
    public int getAdPatternType() {
        // Stays 0 when there is no view or the view has no bound data.
        int adPattern = 0;
        if (expressView != null && expressView.getBoundData() != null) {
            adPattern = expressView.getBoundData().getAdPatternType();
        }
        return adPattern;
    }
}
