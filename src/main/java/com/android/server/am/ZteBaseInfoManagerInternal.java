/*
 * Declares abstract queries about packages, pids and uids, along with sleep mode and power test
 * flags stored through setter and getter pairs, and an init call that passes in system services.
 */
package com.android.server.am;

public abstract class ZteBaseInfoManagerInternal {
    /**
     * Takes the uid as a boxed Integer, unlike the other uid parameters, which are plain ints.
     */
    public abstract boolean isApp(String pkgName, Integer uid);

    public abstract boolean isSystemApp(String pkgName);

    public abstract Integer getAppId(String pkgName);

    public abstract String getPackageName(int pid);

    public abstract boolean isLockedApp(String pkgName);

    /**
     * Pairs with getSleepModeStatus; setPowerTestting and isPowerTestting form a similar pair.
     */
    public abstract void setSleepModeStatus(boolean status);

    public abstract boolean getSleepModeStatus();

    public abstract boolean isTopLaunchApp(String pkgName, int uid);

    public abstract boolean isForegroundNow(int uid, int pid);

    public abstract long getScreenOffDuration();

    public abstract boolean isTopApp(int pid);

    public abstract int getAppTypeId(String pkgName);

    public abstract String[] getForceStopPkgList();

    public abstract  int getAppPowerOptimizeType(String pkgName);

    public abstract boolean isProtectApp(String packageName);

    public abstract boolean isCurrentInputMethod(String packageName);

    public abstract boolean isCurrentLiveWallpaper(String packageName);

    public abstract long getUsedMemory(String packageName);

    public abstract void addPss(String packageName, String processName,long pss);

    public abstract boolean isLongBackground(int pid, long duration);

    /**
     * Passes in the battery stats service, the activity manager constants and the activity manager
     * service.
     */
    public abstract void init(BatteryStatsService batteryStatsService, ActivityManagerConstants constants, ActivityManagerService service);

    /**
     * Reads a long array selected by the type code; setLongArrayWithType stores one for the same
     * code and returns a boolean result.
     */
    public abstract long[] getLongArrayWithType(int type);

    public abstract boolean setLongArrayWithType(long[] array, int type);

    public abstract boolean isInNight(long startTime, long endTime);

    public abstract boolean isNotificationEnabled(String packageName, int uid);

    public abstract long[] getNightBoundaries();

    public abstract boolean isPowerTestting();

    public abstract void setPowerTestting(boolean isTest);
}
