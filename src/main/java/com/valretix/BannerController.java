package com.valretix;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.callback.LoadListener;
import com.valretix.callback.ShowListener;
import com.valretix.core.banner.BannerAdStrategy;

/**
 * Banner controller behind the public BannerAd: one per activity and block, it loads, checks and
 * shows the block's banner through the banner strategy.
 */
public class BannerController {

    private Activity activity;
    private String blockId;

    /**
     * Load result of the block.
     */
    public interface LoadCallback extends LoadListener {
    }

    /**
     * Display events of a shown banner.
     */
    public interface ShowCallback extends ShowListener {
    }

    private BannerController(Activity activity, String blockId) {
        this.activity = activity;
        this.blockId = blockId;
    }

    public static BannerController create(Activity activity, String blockId) {
        return new BannerController(activity, blockId);
    }

    /**
     * Whether a platform of the block has a banner ready to show.
     */
    public boolean isReady() {
        return BannerAdStrategy.getInstance().isReady(blockId);
    }

    public void loadAd(LoadCallback listener) {
        BannerAdStrategy.getInstance().loadAd(activity, blockId, listener);
    }

    public void showAd(ViewGroup container, ShowCallback listener) {
        BannerAdStrategy.getInstance().showAd(activity, container, blockId, listener);
    }
}
