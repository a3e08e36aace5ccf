/*
 * Connects the abstract log hooks to AppLogger, reporting pause and resume only while
 * enableMobClick returns true, which is the default.
 */
package com.ss.union.sdk.common.activity;

import com.ss.union.sdk.common.applog.AppLogger;

public abstract class MobClickActivity extends LifecycleActivity {
    @Override
    protected void logOnPause() {
        if (enableMobClick()) {
            AppLogger.onActivityPaused(this);
        }
    }

    @Override
    protected void logOnResume() {
        if (enableMobClick()) {
            AppLogger.onActivityResumed(this);
        }
    }
}
