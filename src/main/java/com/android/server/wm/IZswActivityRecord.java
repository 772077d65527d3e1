/*
 * Declares activity-record callbacks and queries, plus one static helper that reports a resumed
 * activity to the scene-decision local service. The helper acts only when the manager's ENABLED
 * flag is set, the service is registered and the record is non-null. Otherwise it does nothing.
 */
package com.android.server.wm;

import android.content.ComponentName;
import android.os.Bundle;

import com.android.server.LocalServices;
import com.android.server.scene.ZteSceneDecisionInternal;
import com.zte.performance.scene.ZteSceneDecisionManager;

public interface IZswActivityRecord {

    boolean shouldBypassSizeCompatMode(DisplayContent display, ActivityRecord activityRecord);

    boolean isCameraTaskZTE(ComponentName component);

    boolean isCameraTaskZTE(ActivityRecord activity);

    boolean isAlterCameraSnapshotZTE(ActivityRecord activity);

    boolean isJankedActivitiesDrawFinished(ActivityRecord activity);

    void notifyActivityDisplayChanged(DisplayContent newContent, DisplayContent oldContent, ActivityRecord activityRecord);

    void noteStoppingActivity(int displayId, int uid, int taskId, String packageName, String className, int pid);

    void noteMovedToDisplay(Bundle mAssistData);

    public static void noteAppNotifyActivityResumed(ActivityRecord record) {
        if (ZteSceneDecisionManager.ENABLED) {
            ZteSceneDecisionInternal zteSceneDecisionInternal = LocalServices.getService(ZteSceneDecisionInternal.class);
            // A null record or a missing service is skipped silently.
            if (zteSceneDecisionInternal != null && record != null) {
                // Sends the root task id, app uid, process pid, component package and class, user
                // and display. record.app must be non-null, because getPid is called on it
                // directly.
                zteSceneDecisionInternal.noteAppNotifyActivityResumed(record.getRootTaskId(), record.info.applicationInfo.uid, record.app.getPid(),
                        record.mActivityComponent.getPackageName(), record.mActivityComponent.getClassName(),
                        record.mUserId, record.getDisplayId());
            }
        }
    }

}
