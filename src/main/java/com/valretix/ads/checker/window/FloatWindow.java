/*
 * Builds and registers a float window: create wraps the context in a Builder, the setters record
 * the window and its drag settings, and show hands the Builder to ActivityLifecycleChecker.
 */
package com.valretix.ads.checker.window;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import unnamed.ActivityLifecycleChecker;

public class FloatWindow {

    private FloatWindow() {
    }

    public static Builder create(Context context) {
        // Keeps the application context so the builder does not hold an Activity; an Application
        // is used as it is.
        final Context appContext = !(context instanceof Application) ? context.getApplicationContext() : context;
        return new Builder(appContext);
    }

    public static class Builder {

        Context context;
        public BaseFloatWindow view;
        public boolean draggable;
        public Class[] excludedActivities;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setView(BaseFloatWindow view) {
            this.view = view;
            return this;
        }

        /**
         * excludedActivities may be null; passing no classes gives an empty array.
         */
        public Builder setDraggable(boolean draggable, @Nullable Class... excludedActivities) {
            this.draggable = draggable;
            this.excludedActivities = excludedActivities;
            return this;
        }

        /**
         * Logs and returns without registering when the context or the window is missing.
         */
        public void show() {
            if (context == null) {
                Log.e("MogbiAds_Checker", "Failed to create float window, context cannot be null.");
                return;
            }
            if (view == null) {
                Log.e("MogbiAds_Checker", "Failed to create float window, view has not been set.");
                return;
            }
            ActivityLifecycleChecker.getInstance(context).addChecker(this);
        }
    }
}
