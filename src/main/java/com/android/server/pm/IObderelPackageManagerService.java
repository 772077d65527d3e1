/*
 * Package-manager hooks where every method has a default: lifecycle calls and setters do nothing,
 * boolean checks return false, the extension accessor returns null, and the pre-delete hook
 * returns deleteFlags unchanged, so an empty implementation changes nothing.
 */
package com.android.server.pm;

import android.content.pm.IObricPackageManager;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.VersionedPackage;

import com.obderel.utils.IObderelBase;

public interface IObderelPackageManagerService extends IObderelBase {

    default void beforeScan() {}

    default void systemReady() {}

    default IObricPackageManager getIObderelExt() {
        return null;
    }

    default void setPendingClearAppData(String packageName) {}

    default void deletePackageVersionedAfter(VersionedPackage versionedPackage,
            int deleteFlags, DeletePackageHelper deletePackageHelper,
            IPackageDeleteObserver2 observer, int uid, int callingUid) {}

    default boolean recoveryRemovableSystemApp(String packageName, String codePath) {
        return false;
    }

    /**
     * The default returns its input, e.g. deleteFlags 2 gives 2, so only an override can add or
     * clear bits.
     */
    default int deletePackageVersionedBefore(VersionedPackage versionedPackage, int deleteFlags,
            int callingUid) {
        return deleteFlags;
    }

    default boolean isRemovableSysApp(String packageName) {
        return false;
    }
    default void clearObderelAssistPermission(String packageName, int uid) {}
}
