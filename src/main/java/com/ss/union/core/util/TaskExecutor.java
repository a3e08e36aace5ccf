package com.ss.union.core.util;

import android.os.AsyncTask;

public class TaskExecutor {

    /** Runs task on the pool, so that it does not wait behind other tasks. */
    @SafeVarargs
    public static <P, G, R> void execute(AsyncTask<P, G, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
