/*
 * Hooks that decide whether to dump traces for the first pids, rename a process's trace file by
 * uid, and note an app-not-responding event.
 */
package com.android.server.am;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;

public interface IZswProcessErrorStateRecord {
    public boolean shouldDoDump(ArrayList<Integer> firstPids, ProcessRecord app,
            ProcessRecord parent, boolean isSilentAnr);

    public void renameTraceName(File tracesFile, ProcessRecord app, int uid);

    public void appNotResponding(String eventType, ProcessRecord app, ApplicationInfo info);
}
