package com.valretix;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.callback.AdListener2;
import com.valretix.callback.LoadListener;
import com.valretix.core.banner.BannerAdStrategy;

/**
 * Banner controller behind the public BannerAd: one per activity and block, it loads, checks and
 * shows the block's banner through the banner strategy.
 */
public class c {

    private Activity activity;
    private String blockId;

    /**
     * Load result of the block.
     */
    public interface b extends LoadListener {
    }

    /**
     * Display events of a shown banner.
     */
    public interface a extends AdListener2 {
    }

    private c(Activity activity, String blockId) {
        this.activity = activity;
        this.blockId = blockId;
    }

    public static c a(Activity activity, String blockId) {
        return new c(activity, blockId);
    }

    /**
     * Whether a platform of the block has a banner ready to show.
     */
    public boolean b() {
        return BannerAdStrategy.getInstance().isReady(blockId);
    }

    public void a(b listener) {
        BannerAdStrategy.getInstance().loadAd(activity, blockId, listener);
    }

    public void a(ViewGroup container, a listener) {
        BannerAdStrategy.getInstance().showAd(activity, container, blockId, listener);
    }
}
