/*
 * Lazily creates one process-wide local event store from the application context and gives it
 * AppLogger's header key list, so stored and uploaded events use the same header fields.
 */
package com.ss.union.sdk.common.applog;

import android.content.Context;

import com.ss.union.core.applog.BaseLocalAppLog;

public class LocalAppLog extends BaseLocalAppLog {
    private static BaseLocalAppLog instance;
    private static final Object lock = new Object();

    public static BaseLocalAppLog getInstance(Context context) {
        // The lock makes concurrent first calls build only one instance.
        synchronized(lock) {
            if (instance == null) {
                instance = new LocalAppLog(context.getApplicationContext());
            }

            return instance;
        }
    }

    @Override
    protected String[] getLocalHeaderKeys() {
        return AppLogger.keys;
    }

    private LocalAppLog(Context context) {
        super(context);
    }
}
