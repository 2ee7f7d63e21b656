package com.valretix.core.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that hands every message to its callback.
 */
public class CallbackHandler extends Handler {

    private final MessageCallback callback;

    public CallbackHandler(Looper looper, MessageCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.onMessage(msg);
        }
    }

    /**
     * Receives the messages of a {@link CallbackHandler}.
     */
    public interface MessageCallback {
        void onMessage(Message msg);
    }
}
