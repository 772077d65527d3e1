/*
 * Static debug helpers that log sync state at warning level under the "DEBU_WC" tag.
 */
package com.android.server.wm;

import android.util.ArraySet;
import android.util.Slog;

import java.util.ArrayList;

public interface IZswBLASTSyncEngine {
    public static void printWindowContainers(ArraySet<WindowContainer> set) {
        // Walks from the last index down, so entries print in reverse order; an empty set prints
        // nothing.
        for (int i = set.size() - 1; i >= 0; --i) {
            Slog.w("DEBU_WC", "WindowContainer[" + i + "]: " + set.valueAt(i));
        }
    }

    public static void printDependencySyncGroup(ArrayList<BLASTSyncEngine.SyncGroup> mPendingOrder) {
        for (int i = mPendingOrder.size() - 1; i >= 0; --i) {
            // For each pending group, logs its sync id first and then its root members.
            Slog.w("DEBU_WC", "Dependency[" + i + "] mSyncId = " + mPendingOrder.get(i).mSyncId);
            printWindowContainers(mPendingOrder.get(i).mRootMembers);
        }
    }

}
