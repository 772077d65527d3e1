/*
 * Declares three boolean queries; isCameraTaskZTE is overloaded to take either a component name or
 * an activity record.
 */
package com.android.server.wm;

import android.content.ComponentName;

public interface IZswAbsAppSnapshotController {

    /**
     * Camera application.
     */
    boolean isCameraTaskZTE(ComponentName component);

    /**
     * Camera application.
     */
    boolean isCameraTaskZTE(ActivityRecord activity);

    /**
     * Task snapshot.
     */
    boolean isAlterCameraSnapshotZTE(ActivityRecord activity);
}
