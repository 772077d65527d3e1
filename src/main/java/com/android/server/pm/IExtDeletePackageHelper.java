/*
 * Clears persisted task data for a package, across all users or the given users array and count.
 */
package com.android.server.pm;

import android.pico.utils.IExtBase;

public interface IExtDeletePackageHelper extends IExtBase {

    /**
     * clear task persist data
     **/
    void clearTaskPersistData(String packageName, boolean allUsers, int[] users, int userSize);
}
