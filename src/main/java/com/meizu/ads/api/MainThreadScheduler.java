package com.meizu.ads.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the facade's listener calls on the main thread.
 */
public final class MainThreadScheduler {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadScheduler() {
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }
}
