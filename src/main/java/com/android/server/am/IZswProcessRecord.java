/*
 * Hooks on a process record for kills, skipping kills for special reasons, and a pre-start flag
 * with its getter and setter.
 */
package com.android.server.am;

public interface IZswProcessRecord {
    void killLocked(int reason, String reasonStr);

    boolean shouldSkipKillForSpecialReason(String reason, String packageName);

    void setIsPreStartProc(boolean preStartProc);

    boolean isPreStartProc();
}
