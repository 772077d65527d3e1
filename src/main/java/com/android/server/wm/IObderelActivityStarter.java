/*
 * Activity-start hooks whose defaults leave behavior unchanged. setService keeps nothing, and
 * adjustLaunchParams returns the options it was given. The three boolean checks return false, so
 * launches are neither blocked nor task-recycled unless an implementation overrides them.
 */
package com.android.server.wm;

import android.app.ActivityOptions;
import android.app.IApplicationThread;

import com.obderel.utils.IObderelBase;

public interface IObderelActivityStarter extends IObderelBase {
    default void setService(ActivityTaskManagerService service) {}
    default ActivityOptions adjustLaunchParams(LaunchParamsController.LaunchParams launchParams, ActivityRecord source,
                                               ActivityOptions options) { return options; }
    default boolean shouldBlockAutoVirtualDisplayLaunch(int sourcePid, ActivityOptions checkedOptions, ActivityRecord sourceRecord, IApplicationThread caller) { return false; }
    default boolean recycleTask(Task intentActivity, LaunchParamsController.LaunchParams mLaunchParams) { return false; }
    default boolean blockAppLaunch(DisplayContent targetDisplay, String packageName) { return false; }
}
