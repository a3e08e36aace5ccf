package com.ss.union.util;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under its tag. Debug and verbose lines,
 * and the SDK's debug behaviour, are on only while the tag "SsGameSdk" is loggable at DEBUG
 * (adb shell setprop log.tag.SsGameSdk DEBUG).
 */
public class Logger {

    public static boolean isDebug() {
        return Log.isLoggable("SsGameSdk", Log.DEBUG);
    }

    public static void v(String tag, String msg) {
        if (isDebug()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
