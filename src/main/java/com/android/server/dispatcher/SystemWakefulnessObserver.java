/*
 * Receives the global and per-group wakefulness snapshots after each accepted change.
 */
package com.android.server.dispatcher;

public interface SystemWakefulnessObserver extends AbsDispatcher.IObserver {
    void onUpdateGlobalWakefulness(SystemWakefulnessEventDispatcher.GlobalWakefulness newWakefulness);
    void onWakefulnessChanged(SystemWakefulnessEventDispatcher.Wakefulness newWakefulness);
}
