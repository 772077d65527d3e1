/*
 * Hooks for uid updates, idling, cached-time tracking, applied adj values and whether to skip a
 * kill.
 */
package com.android.server.am;

public interface IZswOomAdjuster {
    void updateUidsLSP(UidRecord uidRec);

    void idleUidsLocked(UidRecord uidRec);

    void updateProcCachedTime(String activeUid, ProcessStateRecord processstate);

    void defendApplyOomAdjLSP(ProcessRecord scr, ProcessStateRecord state);

    boolean shouldSkipAmKill(ProcessRecord app);
}
