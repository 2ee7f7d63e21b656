package com.valretix.ads.checker.window;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.MainThread;
import android.view.WindowManager;

import com.valretix.ads.checker.model.AdCheckInfo;
import com.valretix.ads.checker.view.AdInfoView;
import com.valretix.ads.checker.view.CacheView;
import com.valretix.ads.checker.view.DetailView;
import com.valretix.ads.checker.view.TextInfoView;

import org.json.JSONObject;

/**
 * What a FloatPanel is built from: its context, the views of its tabs and header, its size and
 * colours, and the integration check to run (jsonConfig wins over textConfig; both may be null).
 */
public class FloatConfig {

    Context context;
    TextInfoView resultPanel;
    DetailView detailPanel;
    CacheView cachePanel;
    AdInfoView adList;
    int width;
    int height;
    int backgroundColor;
    int textColor;
    float textSize;
    JSONObject jsonConfig;
    String textConfig;

    private FloatConfig() {
    }

    /**
     * Builds the config with the panel's views and default look (full width, half the screen
     * high, black text on white), then the FloatPanel over it.
     */
    public static class Builder {

        private final FloatConfig config = new FloatConfig();

        @MainThread
        public Builder(Context context, AdCheckInfo info) {
            config.context = context;
            config.width = WindowManager.LayoutParams.MATCH_PARENT;
            config.height = context.getResources().getDisplayMetrics().heightPixels / 2;
            config.backgroundColor = Color.WHITE;
            config.textColor = Color.BLACK;
            config.textSize = 12;
            config.resultPanel = new TextInfoView(context)
                    .setTextSize(config.textSize).setTextColor(config.textColor);
            config.detailPanel = new DetailView(context)
                    .setTextSize(config.textSize).setTextColor(config.textColor);
            config.cachePanel = new CacheView(context)
                    .setTextSize(config.textSize).setTextColor(config.textColor);
            config.adList = new AdInfoView(context)
                    .setTextSize(config.textSize).setTextColor(config.textColor).setAdInfo(info);
        }

        /** The integration check (the JSON text of a check config) the first tab runs. */
        public Builder setTextConfig(String textConfig) {
            config.textConfig = textConfig;
            return this;
        }

        @MainThread
        public FloatPanel build() {
            return new FloatPanel(config);
        }
    }
}
