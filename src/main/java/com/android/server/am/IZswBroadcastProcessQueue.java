/*
 * Hooks a broadcast process queue calls for freezability checks, log text, saved scheduling state,
 * and each record's enqueue and dequeue.
 */
package com.android.server.am;

public interface IZswBroadcastProcessQueue {
    boolean setProcessFreezable(BroadcastProcessQueue queue, boolean leaf);

    String getLogString();

    void setOldScheduleBroadcast(BroadcastRecord oldScheduleRecord, Object mPendingUrgent,
            int index);

    void onBroadcastEnqueued(BroadcastRecord record, int index);

    void onBroadcastDequeued(BroadcastRecord record);
}
