/*
 * Provides window-manager actions keyed by package name or display id: restarting or reconfiguring
 * a package's activity on each display, and starting home on one display. It also offers two
 * static reads of global settings flags. Each of the three instance methods follows the same
 * sequence: boost thread priority, hold the service's global lock while working, and reset
 * priority in a finally block. The reset therefore runs even when the work throws. The service and
 * its lock are captured once in the constructor.
 */
package com.android.server.wm;

import android.content.Context;
import android.provider.Settings;
import android.util.Slog;

public class GameAssistWm {
    private static final String TAG = "GameAssist.GameAssistWm";
    private final ActivityTaskManagerService mService;
    private final WindowManagerGlobalLock mGlobalLock;

    public GameAssistWm(ActivityTaskManagerService atm) {
        mService = atm;
        // Cached so every method synchronizes on the same lock object the service uses for its
        // window hierarchy.
        mGlobalLock = atm.mGlobalLock;
    }

    public void restartPackage(String packageName) {
        // The boost must stay paired with resetPriorityAfterLockedSection in finally; without that
        // pairing, an exception would leave the thread at raised priority.
        WindowManagerService.boostPriorityForLockedSection();
        try {
            synchronized (mGlobalLock) {
                // Runs once per display, so a package shown on two displays is handled on both; a
                // display with no match only logs a warning.
                mService.mRootWindowContainer.forAllDisplays(content -> {
                    // First pass wants a non-finishing activity of the package that also
                    // occludesParent.
                    ActivityRecord activity = content.getActivity(ar -> packageName.equals(ar.packageName) && !ar.finishing && ar.occludesParent());
                    if (activity == null) {
                        // Fall back to any non-finishing activity of the package.
                        Slog.w(TAG, "search for activity to restart again displaycontent id=" + content.getDisplayId());
                        activity = content.getActivity(ar -> packageName.equals(ar.packageName) && !ar.finishing);
                    }
                    if (activity == null) {
                        Slog.w(TAG, "restartPackage No Activity found for package name: " + packageName + " displaycontent id=" + content.getDisplayId());
                    } else {
                        Slog.i(TAG, "restartPackage " + activity);
                        // Re-applies the orientation declared in the activity's info before
                        // restarting its process.
                        activity.setOrientation(activity.info.screenOrientation);
                        activity.restartProcessIfVisible();
                    }
                });
            }
        } finally {
            WindowManagerService.resetPriorityAfterLockedSection();
        }
    }

    public void updateAppBounds(String packageName) {
        WindowManagerService.boostPriorityForLockedSection();
        try {
            synchronized (mGlobalLock) {
                // An exception from the per-display walk is caught inside the lock and printed
                // rather than propagated; the priority reset still runs afterwards.
                try {
                    mService.mRootWindowContainer.forAllDisplays(content -> {
                        // Unlike restartPackage, this matches any non-finishing activity of the
                        // package, with no occlusion preference.
                        ActivityRecord activity = content.getActivity(ar -> packageName.equals(ar.packageName) && !ar.finishing);
                        if (activity == null) {
                            Slog.w(TAG, "updateAppBounds No Activity found for package name: " + packageName + " displaycontent id=" + content.getDisplayId());
                        } else {
                            Slog.i(TAG, "updateAppBounds " + activity);
                            // Passes the display's current requested override configuration back
                            // into its own change handler, so the display re-resolves
                            // configuration without changing the requested values.
                            activity.getDisplayContent().onRequestedOverrideConfigurationChanged(activity.getDisplayContent().getRequestedOverrideConfiguration());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            WindowManagerService.resetPriorityAfterLockedSection();
        }
    }

    public void startHome(int displayId) {
        WindowManagerService.boostPriorityForLockedSection();
        try {
            synchronized (mGlobalLock) {
                Slog.d(TAG, "startHome");
                // Passes 0 and the reason string "gameassist" along with the caller's display id.
                mService.mRootWindowContainer.startHomeOnDisplay(0, "gameassist", displayId);
            }
        } finally {
            WindowManagerService.resetPriorityAfterLockedSection();
        }
    }

    public static boolean isGameLockScreen(Context context) {
        // Reads a global setting that defaults to 0 when unset; any nonzero value counts as true,
        // for example 2 returns true.
        int state = Settings.Global.getInt(context.getContentResolver(), "nubia_game_lock_screen", 0);
        return state != 0;
    }

    public static boolean isGameScene(Context context) {
        // Follows the same rule: unset or 0 gives false, and any other value gives true.
        int state = Settings.Global.getInt(context.getContentResolver(), "nubia_game_scene", 0);
        return state != 0;
    }
}
