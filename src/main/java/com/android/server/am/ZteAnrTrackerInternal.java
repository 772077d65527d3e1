/*
 * Declares abstract start and end notifications for broadcast, service and foreground service
 * timeouts, CPU time queries by pid, and setup calls.
 */
package com.android.server.am;

import com.android.server.wm.WindowManagerService;

public abstract class ZteAnrTrackerInternal {
    public abstract float getTotalCpuPercent();

    public abstract void dumpLog(String packageName, String reason, int pid);

    /**
     * Each Start notification has a matching End that takes the same queue or record, so a start
     * can be paired with its end.
     */
    public abstract void noteBroadcastTimeoutStart(BroadcastProcessQueue pendingQueue, long broadcastStartTimeMs);
    public abstract void noteBroadcastTimeoutEnd(BroadcastProcessQueue pendingQueue);

    public abstract void noteServiceTimeoutStart(ProcessRecord app, Long noteStartTime);
    public abstract void noteServiceTimeoutEnd(ProcessRecord app);

    public abstract void noteFGServiceTimeoutStart(ServiceRecord r, long now);
    public abstract void noteFGServiceTimeoutEnd(ServiceRecord r);

    public abstract long getAppCpuTime(int pid);
    public abstract long getAppCpuDelayTime(int pid);

    /**
     * Passes in the WindowManagerService instance, separately from init, which passes in the
     * ActivityManagerService.
     */
    public abstract void setWindowManager(WindowManagerService w);

    public abstract void notifyNoFocusWindowAnr(String inputToken, int pid, long elapseTime);

    public abstract void notifyInputManagerTimeout(String inputToken);

    public abstract void init(ActivityManagerService service);
}
