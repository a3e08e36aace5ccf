/*
 * A looper thread that turns activity start and stop events into timed ticks for
 * GamePeriodManager. The lifecycle callbacks only count started activities and post messages to
 * the handler that run creates on this thread. Message 0 marks a return to the foreground; message
 * 1 is a periodic check that records a resume tick while in the foreground or a pause tick
 * otherwise. Every handled message schedules message 1 again, so ticks repeat every 15 s (5 s
 * below API 14) until quit stops the looper. Only one instance exists at a time, and quit clears
 * it.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayTimeRecorder extends Thread implements MessageHandler.MessageCallback {
    /**
     * Static and created in run, so events that arrive before the thread starts are dropped by the
     * null checks in the schedule methods.
     */
    private static MessageHandler handler;
    private Context appContext;
    private static PlayTimeRecorder instance;
    private ActivityManager activityManager;
    private long lastSessionStart;
    /**
     * Counts activities that are started but not yet stopped: going from 0 to 1 means the app came
     * to the foreground, and going from 1 to 0 means it left.
     */
    private volatile int startedActivityCount = 0;
    private AtomicBoolean quitting = new AtomicBoolean(false);
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Checking before the increment catches the first visible activity; message 0 is sent
            // at once and replaces any pending check.
            if (startedActivityCount == 0) {
                scheduleStopCheck(0);
            }
            startedActivityCount += 1;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Checking before the decrement catches the last activity leaving; an immediate check
            // then records the pause.
            if (startedActivityCount == 1) {
                scheduleForegroundCheck(0);
            }
            startedActivityCount -= 1;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private PlayTimeRecorder(Context context) {
        appContext = context.getApplicationContext();
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Lifecycle callbacks exist only from API 14 and need the Application context to register;
        // isAppForeground uses the running task list for API 14 and below.
        if (Build.VERSION.SDK_INT >= 14) {
            Context c = context.getApplicationContext();
            if (c instanceof Application) {
                Application app = (Application) c;
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private void scheduleStopCheck(long delay) {
        if (handler != null && !quitting.get()) {
            // Both message kinds are removed first, so at most one check is ever pending and the
            // newest request wins.
            handler.removeMessages(0);
            handler.removeMessages(1);
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    public static void startRecording(Context context) {
        // Thread.start throws IllegalThreadStateException if this singleton's thread has already
        // been started.
        getInstance(context).start();
    }

    private static PlayTimeRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayTimeRecorder.class) {
                if (instance == null) {
                    instance = new PlayTimeRecorder(context);
                }
            }
        }
        return instance;
    }

    private void setExceptionHandler() {
        // An uncaught exception on this thread stops the looper and clears the instance before the
        // error is logged.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                quit();
                Logger.e("GamePlayTimeRecorder", e.getMessage(), e);
            }
        });
    }

    private void scheduleForegroundCheck(long delay) {
        if (handler != null && !quitting.get()) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    private void updateSessionTime() {
        long now = System.currentTimeMillis();
        // lastSessionStart is set on the first background tick and reset by message 0 when the app
        // returns. Once background ticks run for an hour from that point, the recorder quits; for
        // example, leaving at 10:00 and staying away past 11:00 stops the thread.
        if (lastSessionStart == 0) {
            lastSessionStart = now;
        } else {
            long fixSessionTime = 60 * 60 * 1000;
            if (now - lastSessionStart >= fixSessionTime) {
                quit();
            }
        }
    }

    private boolean isAppForeground() {
        try {
            // Above API 14 the started-activity count decides; on older versions the package of
            // the top running task is compared with this app's. Any exception counts as
            // background.
            if (Build.VERSION.SDK_INT > 14) {
                return startedActivityCount > 0;
            }
            String packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (packageName != null && packageName.equals(appContext.getPackageName())) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void quit() {
        if (handler != null) {
            try {
                // quitting is set first, so later schedule calls post nothing; quitting the looper
                // ends run, and clearing instance lets getInstance build a new recorder.
                quitting.compareAndSet(false, true);
                handler.getLooper().quit();
                if (appContext instanceof Application) {
                    ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                instance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMsg(Message message) {
        if (message == null) {
            return;
        }
        try {
            switch (message.what) {
                case 0:
                    // Returning to the foreground restarts the background timer and records a
                    // resume tick.
                    lastSessionStart = 0;
                    GamePeriodManager.getInstance().recordPeriod(false);
                    if (Build.VERSION.SDK_INT >= 14) {
                        scheduleForegroundCheck(15 * 1000);
                    } else {
                        scheduleForegroundCheck(5000);
                    }
                    break;
                case 1:
                    if (isAppForeground()) {
                        GamePeriodManager.getInstance().recordPeriod(false);
                    } else {
                        Log.d("lchj", "time:" + message.obj);
                        // In the background, a pause tick is recorded, and the time counts toward
                        // the one-hour limit in updateSessionTime.
                        GamePeriodManager.getInstance().recordPeriod(true);
                        updateSessionTime();
                    }

                    if (Build.VERSION.SDK_INT >= 14) {
                        scheduleForegroundCheck(15 * 1000);
                    } else {
                        scheduleForegroundCheck(5000);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            scheduleForegroundCheck(15 * 1000);
        }
    }

    @Override
    public void run() {
        setExceptionHandler();
        // The handler must be built after Looper.prepare so it binds to this thread's looper.
        // GamePeriodManager.init runs here, off the main thread, before the first message 0 is
        // posted, so saved periods are loaded before any tick. Looper.loop then blocks until
        // quit.
        Looper.prepare();
        handler = new MessageHandler(Looper.myLooper(), this);
        GamePeriodManager.getInstance().init(appContext);
        scheduleStopCheck(0);
        Looper.loop();
    }

}
