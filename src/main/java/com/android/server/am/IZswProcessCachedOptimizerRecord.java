/*
 * Getter and setter for a per-process count of freeze reschedules.
 */
package com.android.server.am;

public interface IZswProcessCachedOptimizerRecord {
    int getRescheduleFreezeCounts();

    void setRescheduleFreezeCounts(int counts);
}
