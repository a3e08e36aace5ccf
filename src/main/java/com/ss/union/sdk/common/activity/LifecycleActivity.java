/*
 * Base activity that keeps active and destroyed flags and routes activity-result, init and
 * resume/pause events through the global ActivityHooks. It also forwards lifecycle events to
 * registered LifeCycleMonitor objects. onCreate registers a local receiver that finishes the
 * activity on ACTION_EXIT_APP, and onDestroy unregisters it, so the two calls must stay paired.
 * Subclasses supply logOnPause and logOnResume, which run after the framework callback and before
 * the hook and the monitors. Monitors hear resume, pause, stop and destroy, and the list is
 * cleared after destroy.
 */
package com.ss.union.sdk.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.ss.union.core.app.ActivityHooks;
import com.ss.union.core.app.LifeCycleMonitor;
import com.ss.union.util.ListenerList;

import java.util.Iterator;

public abstract class LifecycleActivity extends FragmentActivity {

    /**
     * Sending this action through LocalBroadcastManager finishes every LifecycleActivity in the
     * process that has run onCreate and not yet onDestroy. The filter in onCreate repeats the same
     * literal, so both must change together.
     */
    public static final String ACTION_EXIT_APP = "com.ss.android.common.app.action.exit_app";
    /**
     * True from onResume until the next onPause or onStop.
     */
    protected boolean mStatusActive = false;
    /**
     * Set after super.onDestroy and never reset; isViewValid reports its inverse.
     */
    protected boolean mStatusDestroyed = false;
    private BroadcastReceiver mExitAppReceiver;
    private ListenerList<LifeCycleMonitor> mMonitors = new ListenerList<>();

    protected abstract void logOnPause();

    protected abstract void logOnResume();

    /**
     * Overridable switches that default to true; MobClickActivity checks enableMobClick before
     * logging.
     */
    protected boolean enableMobClick() {
        return true;
    }

    protected boolean enableInitHook() {
        return true;
    }

    public boolean isActive() {
        return this.mStatusActive;
    }

    public boolean isStatusDestroyed() {
        return this.mStatusDestroyed;
    }

    public boolean isViewValid() {
        return !this.mStatusDestroyed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hook sees the result first, and when it reports it handled it, super is skipped, so
        // fragments never receive that result.
        ActivityHooks.ActivityResultHook embedHook = ActivityHooks.getActivityResultHook();
        if (embedHook == null || !embedHook.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHooks.InitHook initHook = ActivityHooks.getInitHook();
        // Runs after super.onCreate so the hook gets a created activity; a subclass opts out by
        // returning false from enableInitHook.
        if (initHook != null && this.enableInitHook()) {
            initHook.init(this);
        }

        // Finishes this activity when the exit-app broadcast is sent.
        this.mExitAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Avoids calling finish a second time when the broadcast reaches an activity that
                // is already finishing.
                if (!LifecycleActivity.this.isFinishing()) {
                    LifecycleActivity.this.finish();
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mExitAppReceiver, new IntentFilter("com.ss.android.common.app.action.exit_app"));
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no exit broadcast reaches an activity being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mExitAppReceiver);
        super.onDestroy();
        this.mStatusDestroyed = true;
        Iterator<LifeCycleMonitor> it;
        LifeCycleMonitor monitor;
        // Monitors are told after the destroyed flag is set and are then removed, so a destroyed
        // activity holds no monitor references; null entries are skipped here and in every other
        // loop.
        if (!this.mMonitors.isEmpty()) {
            it = this.mMonitors.iterator();

            while(it.hasNext()) {
                monitor = it.next();
                if (monitor != null) {
                    monitor.onDestroy();
                }
            }

            this.mMonitors.clear();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mStatusActive = false;
        this.logOnPause();
        // The hook and monitors run after logOnPause and after mStatusActive is already false.
        ActivityHooks.ResumePauseHook hook = ActivityHooks.getResumePauseHook();
        if (hook != null) {
            hook.onPause(this);
        }

        if (!this.mMonitors.isEmpty()) {
            Iterator<LifeCycleMonitor> it = this.mMonitors.iterator();

            while(it.hasNext()) {
                LifeCycleMonitor monitor = it.next();
                if (monitor != null) {
                    monitor.onPause();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mStatusActive = true;
        this.logOnResume();
        // Mirrors onPause: the flag turns true and logOnResume runs before the hook and monitors.
        ActivityHooks.ResumePauseHook hook = ActivityHooks.getResumePauseHook();
        if (hook != null) {
            hook.onResume(this);
        }

        if (!this.mMonitors.isEmpty()) {
            Iterator<LifeCycleMonitor> it = this.mMonitors.iterator();

            while(it.hasNext()) {
                LifeCycleMonitor monitor = it.next();
                if (monitor != null) {
                    monitor.onResume();
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A marker entry is added before the framework saves its state; a null bundle is passed on
        // untouched.
        if (outState != null) {
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Only clears the flag and notifies monitors; neither logOnPause nor the pause hook runs
        // here.
        super.onStop();
        this.mStatusActive = false;
        if (!this.mMonitors.isEmpty()) {
            Iterator<LifeCycleMonitor> it = this.mMonitors.iterator();

            while(it.hasNext()) {
                LifeCycleMonitor monitor = it.next();
                if (monitor != null) {
                    monitor.onStop();
                }
            }
        }

    }

    /**
     * A monitor sees only events that occur after it is registered, and unregistering removes it
     * from every later callback.
     */
    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        this.mMonitors.add(monitor);
    }

    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        this.mMonitors.remove(monitor);
    }
}
