/*
 * Task-manager service hooks with inert defaults: callbacks do nothing, boolean queries and
 * listener registrations return false, the agent uid is 0, and the binder extension is null.
 * getTopDisplayFocusedRootTask alone has a working default, delegating to the service passed in.
 */
package com.android.server.wm;

import android.app.IObricActivityTaskManager;
import android.app.IObricBackNavigationListener;

import com.android.server.appop.AppOpsService;
import com.obderel.utils.IObderelBase;

public interface IObderelActivityTaskManagerService extends IObderelBase {
    /**
     * A null default means no extension binder exists, so callers must handle null.
     */
    default IObricActivityTaskManager getIObderelExt() { return null; }
    default void activityPaused(ActivityRecord activityRecord) {}

    default void reportUsageInfo(ActivityRecord record, int usageType) {}

    default boolean shouldBeBlockInVisibleRange(Task task, int mOpenAppNumInTaskFpsPolicy) {
        return false;
    }

    default boolean isAppBlockedByAuto(String packageName) {
        return false;
    }

    default int getRobotsAgentUid() { return 0; }

    default boolean writeRobotsLog(String packageName, String cmd, String message,
                                   String processId, String dialogFilePath) {return false;}

    default void addDisablePackage(String[] packageName) {}

    /**
     * By default, registering and unregistering both return false, so a caller can tell that
     * nothing was recorded.
     */
    default boolean registerBackNavigationListener(IObricBackNavigationListener listener) {
        return false;
    }

    default boolean unregisterBackNavigationListener(IObricBackNavigationListener listener) {
        return false;
    }

    default void onBackNavigationStarted(WindowState focus) {
    }

    default void onBackNavigationDone(WindowManagerService windowManagerService) {
    }

    /**
     * The default asks the given service for its top focused root task; an override can substitute
     * a different task.
     */
    default Task getTopDisplayFocusedRootTask(ActivityTaskManagerService atms) {
        return atms.getTopDisplayFocusedRootTask();
    }

    default void updateMuteStatus(boolean muted) {}

    default void updateMutePackageLocked() {}

    default void setAppops(AppOpsService aos) {}

    default boolean filterTaskFromRecents(Task task) {
        return false;
    }

    default boolean registerBackNavigationInVirtualDisplayListenerEx(IObricBackNavigationListener listener) {return false;}
    default boolean unregisterBackNavigationInVirtualDisplayListenerEx(IObricBackNavigationListener listener) {return false;}
}
