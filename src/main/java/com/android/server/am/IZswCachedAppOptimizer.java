package com.android.server.am;

import com.android.server.ServiceThread;

/**
 * Compaction and freezer hooks. The CpuFreezer methods keep per-uid freeze state through the
 * get/set pair below.
 */
public interface IZswCachedAppOptimizer {
    void updateUseFreezer(String useFreezer);

    boolean isSkipCompact(CachedAppOptimizer.CompactProfile pendingCompactionProfile, int lastOomAdj, String processName, long[] lastCompactAction, ProcessRecord mProcess);

    int getRssThrottleCompactionType(CachedAppOptimizer.CompactProfile pendingCompactionProfile, int lastOomAdj, String processName, long[] lastCompactAction, ProcessRecord mProcess);

    void beginCompact(ServiceThread resource2, CachedAppOptimizer.CompactProfile compactProfile, int lastOomAdj, String processName, long[] lastCompactAction, ProcessRecord mProcess);

    void endCompact(ServiceThread resource2, int oomadj_filter);

    boolean shouldSkipCompact();

    Object getUnfreezeSyncLock();

    void freezeProcess4CpuFreezer(ProcessRecord process);

    void freezeAppAsyncInternalLSP4CpuFreezer(ProcessRecord reason, boolean compactTarget);

    void unfreezeAppLSP4CpuFreezer(ProcessRecord reason, int f);

    /**
     * Getter and setter share the uid key, so both must use the same uid form.
     */
    boolean getUidFreezeState4CpuFreezer(int uid);
    void setUidFreezeState4CpuFreezer(int uid, boolean freeze);
}
