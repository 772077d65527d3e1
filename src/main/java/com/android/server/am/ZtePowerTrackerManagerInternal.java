/*
 * Declares abstract process and power queries keyed by pid or uid, usage and process event
 * reports, and an init call that passes in system services, so callers depend only on these
 * signatures.
 */
package com.android.server.am;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

public abstract class ZtePowerTrackerManagerInternal {
    /**
     * Takes the process list that the caller passes in as an ArrayList of ProcessRecord.
     */
    public abstract void checkPowerUsageLocked(ArrayList<ProcessRecord> lruProcesses);

    /**
     * Receives two ApplicationInfo objects together with the uid, the process name and a startup
     * flag.
     */
    public abstract void noteProcessStart(ApplicationInfo info, ApplicationInfo mInfo, int uid, String procName, boolean startup);

    public abstract String getAppType(int uid);

    public abstract boolean isGpsRunningOrShortPause(int pid, long duration);

    public abstract void noteUpdateForStrategy();

    public abstract boolean isRegisteredWakeLockNow(int pid);

    public abstract boolean isRegisteredWakeupGpsNow(int pid);

    public abstract boolean isRegisteredWakeupSensorNow(int pid);

    public abstract boolean isRegisteredGpsReceiverNow(int pid);

    /**
     * Passes in the battery stats service, the constants, a Context and the activity manager
     * service.
     */
    public abstract void init(BatteryStatsService stats, ActivityManagerConstants constants, Context context, ActivityManagerService service);

    public abstract boolean isGmsAllowed();

    public abstract boolean isAudioRunningOrShortPause(int pid, long duration);

    public abstract void reportHighCpuWarning(ProcessRecord app, long delayTime, long totTime);

    public abstract boolean isNavigationApp(String str);

    public abstract boolean isAlarmAlignWhitelistApp(String callingPackage);

    public abstract boolean isRecentMoving();
    /**
     * The two reportEvent overloads accept either a UsageEvents.Event with a token and user id, or
     * an event type code with a pid and a name.
     */
    public abstract void reportEvent(UsageEvents.Event event,long token,int userId);
    public abstract void reportEvent(int eventType,int pid,String name);
}
