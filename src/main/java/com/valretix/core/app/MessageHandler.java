package com.valretix.core.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that hands every message to its listener.
 */
public class MessageHandler extends Handler {

    private final MessageListener listener;

    public MessageHandler(Looper looper, MessageListener listener) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (listener != null) {
            listener.handleMessage(msg);
        }
    }

    /**
     * Receives the messages of a {@link MessageHandler}.
     */
    public interface MessageListener {
        void handleMessage(Message msg);
    }
}
