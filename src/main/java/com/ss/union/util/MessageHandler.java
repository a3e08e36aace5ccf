/*
 * Routes a Handler's messages to a MessageCallback, so a class can take messages without
 * subclassing Handler. A null callback drops them.
 */
package com.ss.union.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A Handler that hands every message to its MessageCallback. */
public class MessageHandler extends Handler {

    public interface MessageCallback {
        void handleMsg(Message msg);
    }

    private final MessageCallback callback;

    /**
     * Binds to the calling thread's Looper.
     */
    public MessageHandler(MessageCallback callback) {
        this.callback = callback;
    }

    public MessageHandler(Looper looper, MessageCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.handleMsg(msg);
        }
    }
}
