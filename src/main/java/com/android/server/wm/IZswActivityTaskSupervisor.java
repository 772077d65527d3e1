/*
 * Declares supervisor hooks: notifications for foreground change, pausing, resuming and activity
 * starts. It also declares boolean checks on recents state, on a calling uid, and on whether a
 * process kill is skipped by package or process name.
 */
package com.android.server.wm;

import android.content.Context;
import android.content.Intent;

public interface IZswActivityTaskSupervisor {
    public boolean updateIsRecents();

    public void noteAppForeground(ActivityRecord prev, ActivityRecord next);

    public void notePausingActivity(ActivityRecord activityRecord);

    public boolean skipKillProcessForSpecialApp(Intent baseIntent, String pkgName, String processName);

    public boolean shouldSkiProcesspKill(String processName);

    public void noteResumingActivityEvent(ActivityRecord next);

    public boolean isHSCallingUid(Context context, int callingUid);

    public void noteStartActivity(String callingPackage, String targetPackage);
}
