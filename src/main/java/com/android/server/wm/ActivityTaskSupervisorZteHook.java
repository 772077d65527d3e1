/*
 * Decides whether a start of one of the listed map apps should be blocked, and sometimes replaced
 * by a tips activity from the car launcher package. The check runs only when that launcher is
 * installed. It blocks one intent action on display 0 outright and lets starts through that opt
 * out or that come from the app itself. Otherwise it finds the virtual displays by name and
 * searches the side opposite the target display for a live task of the same app. When it finds
 * one, it posts a start of a tips activity on the target display that carries the original intent
 * and the display where the app was found.
 */
package com.android.server.wm;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Slog;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityTaskSupervisorZteHook {
    private static final String TAG = "ActivityTaskSupervisorZteHook";
    private ActivityTaskSupervisor mTaskSupervisor;
    private Handler mHandler;
    private Context mContext;
    /**
     * The only package names checkShouldAbortStartForCarMap acts on, filled once in the static
     * block below.
     */
    private static ArrayList<String> CAR_MAP_APPS = new ArrayList<>();

    private static final String CAR_DISPLAY_NAME = "vehicle_cast_virtual_display";
    private static final String CAR_DISPLAY_NAME2 = "com_zte_car_minimap";

    private static final String CAR_LAUNCHER_TIPS_PHONE = "com.zte.car.launcher.map.PhoneMapTipsActivity";
    private static final String CAR_LAUNCHER_TIPS_CAR = "com.zte.car.launcher.map.CarMapTipsActivity";
    private static final String ACTION_UCAR = "com.ucar.intent.action.UCAR";

    private static final String CAR_LAUNCHER_NAME = "com.zte.car.launcher";

    private static final boolean ZTE_FOLDABLE_IN_SMALL_PHONE = false;
    private static final boolean ZTE_SMALLFOLD_SECONDARYSCREEN_SQUARE = false;

    public ActivityTaskSupervisorZteHook(ActivityTaskSupervisor taskSupervisor, Handler handler){
        mTaskSupervisor = taskSupervisor;
        // Requires the supervisor's service to be set, because its context is read here and used
        // for every package lookup and start.
        mContext = mTaskSupervisor.mService.mContext;
        mHandler = handler;
        Slog.d(TAG, "init " + mTaskSupervisor);
    }

    static {
        CAR_MAP_APPS.add("com.autonavi.minimap");
        CAR_MAP_APPS.add("com.baidu.BaiduMap");
    }

    public boolean checkShouldAbortStartForCarMap(String name, int displayId, Intent startIntent, int callingUid) {
        if (!CAR_MAP_APPS.contains(name)) {
            return false;
        }
        try {
            // The check only applies when the car launcher package is installed; otherwise every
            // start passes.
            mContext.getPackageManager().getPackageInfo("com.zte.car.launcher", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // On display 0 this action is blocked outright, before the opt-out checks below, and no
        // tips activity is started.
        if (displayId == 0 && startIntent != null && ACTION_UCAR.equals(startIntent.getAction())) {
            Slog.d(TAG, "block ACTION_UCAR start on default display");
            return true;
        }

        // skip interception when the intent opts out or the map app starts itself
        boolean ignoreFlag = false;
        String callingPackageName = "";
        try {
            // Uses the first package of the uid. A null array or any lookup failure leaves the
            // empty string, which matches no listed name.
            callingPackageName = mContext.getPackageManager().getPackagesForUid(callingUid)[0];
        } catch (Exception e) {
            callingPackageName = "";
            Slog.d(TAG, "Cannot find package info for uid " + callingUid);
        }
        if (startIntent != null) {
            // The intent opts out by setting extra_intercept to false, but only when it was not
            // launched from history; the extra defaults to true.
            if (!startIntent.getBooleanExtra("extra_intercept", true)
                    && (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                ignoreFlag = true;
            }
        }
        if (callingPackageName.equals(name)) {
            ignoreFlag = true;
        }
        if (ignoreFlag) {
            return false;
        }

        DisplayManager displayManager = mTaskSupervisor.mRootWindowContainer.mDisplayManager;
        int[] displays = getDisplayIdByName(displayManager, CAR_DISPLAY_NAME);
        int[] displays_car = getDisplayIdByName(displayManager, CAR_DISPLAY_NAME2);
        // Slot 0 holds display 0, followed by the displays with the first name and then those with
        // the second. Example: display 5 with the first name and display 7 with the second give
        // [0, 5, 7].
        int length = displays.length + 1 + displays_car.length;
        int[] displays_all = new int[length];
        displays_all[0] = 0;
        // Despite its name, this becomes true when the target displayId is one of the named car
        // displays.
        boolean carDisplayIdIsDefault = false;
        if (displays.length != 0) {
            for (int i = 0; i < displays.length; i++) {
                if (displays[i] == displayId) {
                    carDisplayIdIsDefault = true;
                }
                displays_all[i + 1] = displays[i];
            }
        }
        if (displays_car.length != 0) {
            for (int i = 0; i < displays_car.length; i++) {
                if (displays_car[i] == displayId) {
                    carDisplayIdIsDefault = true;
                }
                displays_all[displays.length + 1 + i] = displays_car[i];
            }
        }

        boolean[] haveActivityRunning = {false};
        int lastDisplayId = -1;
        for (int i = 0; i < length; i++) {
            int currentDisplayId = displays_all[i];
            boolean isDefaultDisplay = currentDisplayId == 0;
            // Only the opposite side is searched, and the target display itself never is. A start
            // on a car display scans display 0, while a start on display 0 or on an unnamed
            // display scans the named displays. Example: target 5 scans only 0, and target 0 scans
            // 5 and 7. Scanning stops at the first hit.
            if (!haveActivityRunning[0] && currentDisplayId != -1 &&
                    currentDisplayId != displayId && (carDisplayIdIsDefault == isDefaultDisplay)) {
                DisplayContent dc = mTaskSupervisor.mRootWindowContainer.getDisplayContent(currentDisplayId);
                // A one-element array lets the lambda set the flag. A root task matches when its
                // base package is the app and it still has a non-finishing top activity.
                dc.forAllRootTasks(task -> {
                    if (task != null) {
                        if ((name.equals(task.getBasePackageName()) && task.getTopNonFinishingActivity() != null)) {
                            haveActivityRunning[0] = true;
                        }
                    }
                });
                // Records the display where the app was found; it is passed on to the tips
                // activity.
                if (haveActivityRunning[0]) {
                    lastDisplayId = currentDisplayId;
                }
            }
        }
        if (haveActivityRunning[0]) {
            ActivityOptions ao = ActivityOptions.makeBasic();
            ao.setLaunchDisplayId(displayId);
            Bundle option = ao.toBundle();
            final ComponentName carMapCar = new ComponentName(CAR_LAUNCHER_NAME, CAR_LAUNCHER_TIPS_CAR);
            final ComponentName carMapPhone = new ComponentName(CAR_LAUNCHER_NAME, CAR_LAUNCHER_TIPS_PHONE);
            Intent newIntent = new Intent();
            ComponentName componentName;
            // The car tips activity is used for any non-zero target display and the phone tips
            // activity for display 0.
            if (displayId != 0) {
                componentName = carMapCar;
            } else {
                componentName = carMapPhone;
            }

            newIntent.setComponent(componentName);
            newIntent.putExtra("extra_intent", startIntent);
            newIntent.putExtra("extra_lastDisplayId", lastDisplayId);

            // Posted rather than started inline, so the redirect runs after this method returns
            // true and the original start is dropped. It starts as the current user on the
            // requested display.
            mHandler.post(() -> mContext.startActivityAsUser(newIntent, option, UserHandle.CURRENT));

            return true;
        }

        return false;
    }

    /**
     * Ids of the displays that carry the given name, in the display manager's order.
     */
    private static int[] getDisplayIdByName(DisplayManager displayManager, String name) {
        // Returns an empty array when no display has that name, so that name adds no slots to the
        // caller's list.
        return Arrays.stream(displayManager.getDisplays()).filter(d -> name.equals(d.getName()))
                .mapToInt(Display::getDisplayId).toArray();
    }
}
