/*
 * Declares abstract checks and alignment calls for alarms, each keyed by package name, uid or
 * PendingIntent, so callers depend only on these signatures.
 */
package com.android.server.am;

import android.app.PendingIntent;

public abstract class ZteAlarmControllerManagerInternal {
    public abstract boolean isForbidSetRepeatAlarm(String packageName, PendingIntent pendingIntent);

    public abstract boolean isNoNeedEqualsAlarm(String packageName, PendingIntent pendingIntent);

    /**
     * Returns a long array computed from the alarm type, real time, window length, intent, uid,
     * package, an int flag and the doze state.
     */
    public abstract long[] setAlign(int type, long realTime, long windowLength, PendingIntent pendingIntent, int uid, String packageName, int alarmLocal, boolean doze);

    public abstract boolean isAlarmNeedControl(String packageName, int uid, PendingIntent pendingIntent);

    public abstract void notifyAlarmSpecialAlign(boolean allow);

    /**
     * Pairs with removeUnFreezerOperationFromMap, which takes the same PendingIntent key.
     */
    public abstract boolean inTriggerMapForUnFreezerOperation(PendingIntent pendingIntent);

    public abstract void removeUnFreezerOperationFromMap(PendingIntent pendingIntent);

    public abstract boolean isUnremoveAlarm(int uid);
}
