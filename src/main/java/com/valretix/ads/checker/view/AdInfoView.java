/*
 * Shows an AdCheckInfo as six lines in one TextView: header, app, ad type, platform, state and a
 * "ConfigID : " line. The text is rebuilt from the held info on getView and setConfigId, and every
 * setter returns this so calls can be chained.
 */
package com.valretix.ads.checker.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.ads.checker.model.AdCheckInfo;

public class AdInfoView {

    private AdCheckInfo info;
    private TextView textView;

    public AdInfoView(Context context) {
        textView = new TextView(context);
    }

    /**
     * With no info set the view keeps whatever text it had; otherwise the text is replaced, not
     * added to, and starts with a blank line.
     */
    private void updateText() {
        if(info != null) {
            textView.setText("\n");
            textView.append(info.getHeaderText() + "\n");
            textView.append(info.getAppText() + "\n");
            textView.append(info.getAdTypeText() + "\n");
            textView.append(info.getPlatformText() + "\n");
            textView.append(info.getStateText() + "\n");
            textView.append("ConfigID : " + info.getConfigId());
        }
    }

    public View getView() {
        updateText();
        return textView;
    }

    public AdInfoView setTextSize(float size) {
        textView.setTextSize(size);
        return this;
    }

    public AdInfoView setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public AdInfoView setLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) {
            return this;
        }
        textView.setLayoutParams(params);
        return this;
    }

    /**
     * Only stores the info; the text changes on the next getView or setConfigId.
     */
    public AdInfoView setAdInfo(AdCheckInfo info) {
        this.info = info;
        return this;
    }

    public AdInfoView setConfigId(String configId) {
        // Writes the id into the held AdCheckInfo object itself, so anyone else holding that
        // object sees it too; with no info nothing is stored.
        if(info != null) {
            info.setConfigId(configId);
        }
        updateText();
        return this;
    }
}
