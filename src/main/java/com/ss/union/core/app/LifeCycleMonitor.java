package com.ss.union.core.app;

/** Told of an activity's lifecycle by LifecycleActivity. */
public interface LifeCycleMonitor {

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
