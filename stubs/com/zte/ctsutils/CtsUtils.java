/*
 * Stand-in for the vendor framework's com.zte.ctsutils.CtsUtils (detection of compatibility test
 * packages), written from what com.android.server calls. The top app is read from the activity
 * manager's running tasks.
 */
package com.zte.ctsutils;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class CtsUtils {
    /** Test packages are named like "android.app.cts" or "com.android.cts.verifier". */
    public static boolean isCtsPackage(String pkg) {
        return pkg != null && (pkg.endsWith(".cts") || pkg.contains(".cts."));
    }

    /** True when the top task's activity belongs to a test package. */
    public static boolean isTopAppCtsPackage() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        return isCtsPackage(tasks.get(0).topActivity.getPackageName());
    }
}
