package com.android.server.pm;

import android.content.pm.IPackageDeleteObserver2;

/**
 * Delete hooks. The package manager service is passed in by the caller.
 */
public interface IZswDeletePackageHelper {

    /**
     * Checks whether deleting the package is restricted.
     *
     * @param packageName to be removed
     * @param observer    delete observer
     * @param pm          package manager service
     * @return true: caller should halt the deletePackage operation.
     */
    boolean deleteRestrictedByZTE(String packageName, IPackageDeleteObserver2 observer,
                                  PackageManagerService pm);

    /**
     * Hook called when a package is deleted.
     */
    void deletePackage(String packageName, int userId, int mode, PackageManagerService pm);
}
