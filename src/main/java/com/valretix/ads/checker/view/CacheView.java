/*
 * Shows two lists of platform lines in one TextView: lines from addEvent go under the first header
 * and lines from addResult under the second. Each add appends one line to its LogCache and then
 * rewrites the whole text from both caches, so the view mirrors the caches in order.
 */
package com.valretix.ads.checker.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valretix.ads.checker.log.LimitedLogCache;
import com.valretix.ads.checker.log.LogCache;
import com.valretix.ads.checker.model.CacheEvent;
import com.valretix.ads.checker.model.CacheResult;

/**
 * Cache-check tab: the platforms whose cache became ready and those that failed, with the
 * failure message. Used on the main thread.
 */
public class CacheView {

    private TextView textView;
    private LogCache readyPlatforms = new LimitedLogCache();
    private LogCache failedPlatforms = new LimitedLogCache();

    public CacheView(Context context) {
        textView = new TextView(context);
        // Called here so both headers show before any event arrives.
        updateText();
    }

    private void updateText() {
        // setText drops the old contents and the appends below rebuild both sections, so repeated
        // calls never duplicate lines.
        textView.setText("——————缓存就绪的广告平台——————\n");
        for (String line : readyPlatforms.getLines()) {
            textView.append(line);
        }
        textView.append("\n——————缓存失败的广告平台——————\n");
        for (String line : failedPlatforms.getLines()) {
            textView.append(line);
        }
    }

    public View getView() {
        return textView;
    }

    /**
     * Returns this so the setters chain after the constructor.
     */
    public CacheView setTextSize(float size) {
        textView.setTextSize(size);
        return this;
    }

    public CacheView setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public void addEvent(CacheEvent event) {
        readyPlatforms.append(event.getPlatform() + " : " + event.getState() + "\n");
        updateText();
    }

    public void addResult(CacheResult result) {
        // A null message adds no suffix; for example platform "A", state "failed" and message
        // "timeout" give "A : failed , timeout" and a newline.
        String message = result.getMessage() == null ? "" : " , " + result.getMessage();
        failedPlatforms.append(result.getPlatform() + " : " + result.getState() + message + "\n");
        updateText();
    }
}
