/*
 * Declares task and configuration hooks; removeTaskExt takes the same task id as removeTask, adds
 * a kill-process flag and returns a boolean.
 */
package com.android.server.wm;

import android.content.res.Configuration;

public interface IZswActivityTaskManagerService {

    void removeTask(int taskId);
    boolean removeTaskExt(int taskId, boolean killProcess);

    void setLastResumedActivityUncheckLocked(ActivityRecord lastResumed);

    void updateGlobalConfigurationLocked(Configuration config);

    String getPkgNameForTask(int taskId);
}
