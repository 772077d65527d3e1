/*
 * Contract with a single boolean query and no state or default behaviour.
 */
package com.android.server.storage;

public interface IZswDeviceStorageMonitorService {
    boolean useZteLowStorageNotify();
}
