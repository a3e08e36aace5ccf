/*
 * Static checks on the current process and on installed apps. processName finds this process among
 * the running app processes by pid. isMainProcess and isPushProcess compare that name with the
 * package name or with the ":push" suffix. The other helpers ask the PackageManager whether a
 * package, an activity for an intent, or a service for an action exists.
 */
package com.ss.union.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.util.Pair;

import java.util.List;
import java.util.Set;

/** Questions about the running process and the apps installed beside it. */
public class ReflectHelper {

    /**
     * Gives null when the ActivityManager or its process list is unavailable, or when this pid is
     * not listed.
     */
    private static String processName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /** True in the app's main process, whose name is its package name (or when it can't be told). */
    public static boolean isMainProcess(Context context) {
        String name = processName(context);
        // A null name counts as main, so work guarded by this still runs when the process can't be
        // identified.
        return name == null || name.equals(context.getPackageName());
    }

    /** True in the app's ":push" process. */
    public static boolean isPushProcess(Context context) {
        String name = processName(context);
        // A null name counts as not the push process.
        return name != null && name.endsWith(":push");
    }

    /**
     * Null when the package is not installed or has no launcher activity.
     */
    public static Intent getLaunchIntent(Context context, String pkg) {
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /**
     * Looks for an installed package of packages that serves action. first tells whether one was
     * found, second is that package.
     */
    public static Pair<Boolean, String> findService(Context context, Set<String> packages, String action) {
        if (context != null && packages != null) {
            // Packages are tried in the set's iteration order, and the first one with a matching
            // service wins.
            for (String pkg : packages) {
                Intent intent = new Intent(action);
                intent.setPackage(pkg);
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    return new Pair<>(Boolean.TRUE, pkg);
                }
            }
        }
        // Also returned for a null context or a null package set.
        return new Pair<>(Boolean.FALSE, null);
    }

    public static void callPhone(Context context, String tel) {
        // ACTION_DIAL only opens the dialler with the number filled in, so the user still places
        // the call. NEW_TASK lets a non-activity context start it.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // Queried with no flags, so any matching activity counts.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
