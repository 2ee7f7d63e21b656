/*
 * Loads express native ads from the gdt SDK for an AdSlot. loadAd checks its arguments, sizes the
 * loader from the slot's express size and asks for the slot's ad count. The loader's listener
 * wraps each returned view in an ExpressAdWrapper that shares the inherited adListener, then
 * passes the list to onLoadSuccess. On an error it calls onLoadFailure with the SDK's code and
 * message. isSDKIncluded is true only when both named SDK classes pass ClassChecker.
 */
package com.valretix.platform.nativead;

import android.app.Activity;

import com.meizu.ads.api.AdSlotParams;
import com.qq.e.ads.nativ.ExpressAdLoader;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.valretix.ads.a.ExpressAd;
import com.valretix.ads.api.AdSlot;
import com.valretix.common.utils.Logger;
import com.valretix.core.config.PlatformConfig;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.timer.ClassChecker;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExpressAdWrapper;

/**
 * Express platform "gdt": loads template ad views of the unified-ad SDK, sized from the slot, and
 * hands them out as ExpressAdWrappers.
 */
public class GdtExpressNativePlatform extends AbstractExpressNativePlatform {

    /** The platform name in the server config. */
    public static final String NAME = "gdt";

    private static final String TAG = "ValretixAds_GdtExpressNativePlatform";

    /**
     * Class names checked by isSDKIncluded; both must pass for the platform to count as included.
     */
    private static final String LOADER_CLASS = "com.qq.e.ads.nativ.ExpressAdLoader";

    private static final String VIEW_CLASS = "com.qq.e.ads.nativ.NativeExpressADView";

    public GdtExpressNativePlatform(PlatformConfig config) {
        super(config);
    }

    @Override
    public boolean isSDKIncluded() {
        return ClassChecker.isClassAvailable(LOADER_CLASS) && ClassChecker.isClassAvailable(VIEW_CLASS);
    }

    @Override
    public void loadAd(Activity activity, AdSlot slot) {
        // onLoadStart runs first, so invalid arguments still appear as a started load followed by
        // failure 4001.
        onLoadStart();
        if (activity == null || slot == null) {
            onLoadFailure(4001, "Invalid arguments.");
            return;
        }
        // Without an express size the loader gets the SDK's full-width and automatic-height
        // values; otherwise the slot's width and height are passed as given.
        AdSlotParams.ADSize size = slot.getExpressSize();
        int width = size == null ? ExpressAdLoader.FULL_WIDTH : size.getWidth();
        int height = size == null ? ExpressAdLoader.AUTO_HEIGHT : size.getHeight();
        ExpressAdLoader loader = new ExpressAdLoader(activity, width, height, getAppId(), getUnitId(),
                new ExpressAdLoader.Listener() {
                    @Override
                    public void onLoaded(List<NativeExpressADView> views) {
                        // A null or empty result is reported as failure 1001 instead of an empty
                        // success.
                        if (views == null || views.isEmpty()) {
                            onLoadFailure(1001, "No AD ready.");
                            return;
                        }
                        List<ExpressAd> expressAds = new ArrayList<ExpressAd>(views.size());
                        for (NativeExpressADView view : views) {
                            // Every wrapper shares the inherited adListener, so events from all
                            // ads of this load go to one listener.
                            expressAds.add(new ExpressAdWrapper(view, adListener));
                        }
                        onLoadSuccess(expressAds);
                    }

                    @Override
                    public void onFailed(AdError error) {
                        Logger.error(TAG, "Load ads error, code=" + error.getErrorCode() + ", message=" + error.getErrorMsg());
                        onLoadFailure(error.getErrorCode(), error.getErrorMsg());
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView view) {
                        Logger.debug(TAG, "Ad view rendered.");
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView view) {
                        Logger.warn(TAG, "Ad view could not be rendered.");
                    }

                    // Exposure is the only view callback forwarded: it reaches adListener as an
                    // AdEvent of type 4 carrying the view. Render, click and close are only
                    // logged.
                    @Override
                    public void onExposure(NativeExpressADView view) {
                        adListener.onEvent(new AdEvent(4, view));
                    }

                    @Override
                    public void onClicked(NativeExpressADView view) {
                        Logger.debug(TAG, "Ad view clicked.");
                    }

                    @Override
                    public void onClosed(NativeExpressADView view) {
                        Logger.debug(TAG, "Ad view closed.");
                    }
                });
        // An ad count of 0 or less is raised to 1. For example, 0 asks for one ad and 3 asks for
        // three.
        loader.loadAd(Math.max(1, slot.getAdCount()));
    }
}
