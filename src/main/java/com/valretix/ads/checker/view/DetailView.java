package com.valretix.ads.checker.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valretix.ads.checker.log.LimitedLogCache;
import com.valretix.ads.checker.log.LogCache;
import com.valretix.ads.checker.model.CallEvent;

/**
 * Call-log tab: each call event as a timed line, kept in a LimitedLogCache so old lines are
 * dropped once the log grows too long. Used on the main thread.
 */
public class DetailView {

    private TextView textView;
    private LogCache logCache = new LimitedLogCache();

    public DetailView(Context context) {
        textView = new TextView(context);
    }

    private void updateText() {
        textView.setText("");
        for (String line : logCache.getLines()) {
            textView.append(line);
        }
    }

    public View getView() {
        return textView;
    }

    public DetailView setTextSize(float size) {
        textView.setTextSize(size);
        return this;
    }

    public DetailView setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public void addEvent(CallEvent event) {
        logCache.append(event.getTime() + "  " + event.getMessage() + "\n");
        updateText();
    }
}
