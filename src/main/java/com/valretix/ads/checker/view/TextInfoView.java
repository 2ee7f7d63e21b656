/*
 * Shows in a TextView the text that an AdChecker run reports. loadText hands a config string to
 * checkJsonConfig and loadJson hands a JSONObject to startChecks; a ContentListener then writes
 * the result or the error text into the shared text field and redraws. The view starts empty and
 * changes only when the listener is called.
 */
package com.valretix.ads.checker.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.ads.checker.task.AdChecker;
import com.valretix.ads.checker.task.CheckListener;

import org.json.JSONObject;

public class TextInfoView {

    private TextView textView;
    private String text = "";

    public TextInfoView(Context context) {
        textView = new TextView(context);
    }

    /**
     * Clears first so each update replaces the old text; a null text leaves the view empty.
     */
    private void updateText() {
        textView.setText("");
        if (text != null) {
            textView.append(text);
        }
    }

    /**
     * Returns the same TextView every time without refreshing it; its content changes only when a
     * check reports back.
     */
    public View getView() {
        return textView;
    }

    public TextInfoView setTextSize(float size) {
        textView.setTextSize(size);
        return this;
    }

    public TextInfoView setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public TextInfoView setLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) {
            return this;
        }
        textView.setLayoutParams(params);
        return this;
    }


    public void loadText(Context context, @NonNull String textConfig) {
        loadContent(textConfig, context);
    }

    public void loadJson(Context context, @NonNull JSONObject obj) {
        loadContent(obj, context);
    }

    private void loadContent(Object object, Context context) {
        // A fresh AdChecker per load, so two loads run independently and whichever reports last
        // sets the text.
        AdChecker checker = new AdChecker();
        if(object instanceof String) {
            checker.checkJsonConfig(context, (String)object, new ContentListener());
        }
        else if(object instanceof JSONObject) {
            checker.startChecks(context, (JSONObject)object, new ContentListener());
        }
    }

    class ContentListener implements CheckListener {

        private ContentListener() {
        }

        @Override
        public void onResult(@NonNull String content) {
            // Errors are shown exactly like results, replacing the previous text.
            text = content;
            updateText();
        }

        @Override
        public void onError(@NonNull String newContent) {
            text = newContent;
            updateText();
        }
    }
}
