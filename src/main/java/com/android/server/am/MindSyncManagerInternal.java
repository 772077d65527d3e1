/*
 * Declares an abstract set of package-level queries, notifications and lifecycle calls that take
 * package names, uids and user ids. Callers use only these signatures, so a concrete subclass
 * decides how each answer is produced.
 */
package com.android.server.am;

import android.os.Bundle;

import java.util.List;

public abstract class MindSyncManagerInternal {
    public abstract boolean isAllowedInNightMode(String packageName);
    /**
     * Receives a list of PreStartProcInfo entries, each holding a package name, a uid and an
     * identity string.
     */
    public abstract void NotifyPreStartResult(List<PreStartProcInfo> list);
    public abstract void noteIdleCleanup(List<String> list);
    public abstract int getRgstGPSThredholdInNightMode();
    public abstract int getRgstGPSControllerState(String packageName);
    public abstract int getReportStateForPassiveProvider(String packageName);
    public abstract int getRgstHighFreqGPSState(String packageName);
    public abstract boolean isAllowedPreStartProcess(String packageName);
    public abstract String getCurrentLauncherPkgName();
    public abstract void monitorPrestartProcess(String packageName, int uid);
    public abstract void smartStartApp();
    public abstract void smartStartAppTest(String packageName);
    public abstract boolean isMDMAliveApp(String packageName);
    public abstract String dumpSimple();
    public abstract void shutdown();
    /**
     * Takes the package and user id followed by three option ints and a policy int, all passed as
     * plain values.
     */
    public abstract void setPackagePolicy(String packageName, int userId, int option1, int option2, int option3, int policy);
    public abstract void setCurrentLauncherPkgName(String packageName);
    public abstract boolean isAppProctected(String packageName);
    public abstract void updateCoreSettings(Bundle bundle, String pkgName, int userId, int callingUid);
    public abstract void addAliveApp(String packageName);
    public abstract void removeAliveApp(String packageName);
    /**
     * Passes in the ActivityManagerService instance that the other calls can then depend on.
     */
    public abstract void systemReady(ActivityManagerService service);
}
