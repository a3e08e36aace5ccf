/*
 * Runs loads by key on a fixed thread pool and posts each result to the main thread through
 * LoaderProxy.onLoaded. loadData puts a key into an insertion-ordered map. schedule starts the
 * newest waiting key whenever fewer than threads loads are running. Each finished load lowers
 * running and calls schedule again. pause stops new starts but leaves running loads alone; stop
 * clears the queue and shuts the pool down.
 */
package com.ss.union.core.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads values by key on a few worker threads and hands each result back on the main thread. The
 * queue keeps at most maxQueue keys, the newest first; a key already waiting is not queued twice.
 */
public class AsyncLoader<K, P1, P2, P3, R> {

    public interface LoaderProxy<K, P1, P2, P3, R> {
        R doInBackground(K key, P1 p1, P2 p2);

        void onLoaded(K key, P1 p1, P2 p2, P3 p3, R result);
    }

    private final int maxQueue;
    private final LoaderProxy<K, P1, P2, P3, R> proxy;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<K, Object[]> waiting = new LinkedHashMap<>();
    private boolean paused;
    private boolean stopped;
    private int running;
    private final int threads;

    public AsyncLoader(int maxQueue, int threads, LoaderProxy<K, P1, P2, P3, R> proxy) {
        this.maxQueue = maxQueue;
        this.threads = threads;
        this.proxy = proxy;
        this.executor = Executors.newFixedThreadPool(threads);
    }

    public synchronized void loadData(K key, P1 p1, P2 p2, P3 p3) {
        // A key whose load is already running is no longer in waiting, so it can be queued again.
        if (stopped || waiting.containsKey(key)) {
            return;
        }
        // When the queue is full the oldest waiting key is dropped: with maxQueue 2 and keys a and
        // b waiting, adding c drops a.
        if (waiting.size() >= maxQueue) {
            waiting.remove(waiting.keySet().iterator().next());
        }
        waiting.put(key, new Object[]{p1, p2, p3});
        schedule();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        schedule();
    }

    public synchronized void stop() {
        stopped = true;
        waiting.clear();
        executor.shutdownNow();
    }

    private synchronized void schedule() {
        while (!paused && !stopped && running < threads && !waiting.isEmpty()) {
            K key = null;
            // Walks to the last key, the one added most recently, so newer requests are served
            // first.
            for (K k : waiting.keySet()) {
                key = k;
            }
            final K k = key;
            final Object[] args = waiting.remove(key);
            running++;
            executor.execute(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    // p3 is not passed to the background step; it only reaches onLoaded.
                    final R result = proxy.doInBackground(k, (P1) args[0], (P2) args[1]);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread when the result arrives, so results of
                            // loads that finish after stop are dropped.
                            if (!stopped) {
                                proxy.onLoaded(k, (P1) args[0], (P2) args[1], (P3) args[2], result);
                            }
                        }
                    });
                    // Runs on a pool thread, so the counter change and the next schedule call take
                    // the loader's lock.
                    synchronized (AsyncLoader.this) {
                        running--;
                        schedule();
                    }
                }
            });
        }
    }
}
