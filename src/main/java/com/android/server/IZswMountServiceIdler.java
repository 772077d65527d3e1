/*
 * Idle-maintenance hook: a Context-based run decision and a boolean check on a JobInfo.Builder.
 */
package com.android.server;

import android.app.job.JobInfo;
import android.content.Context;

public interface IZswMountServiceIdler {
    boolean shouldPerformIdleMaintenance(Context context);

    boolean useZteIdleMaintence(JobInfo.Builder builder);
}
