/*
 * Declares hooks for adding and releasing a logical display.
 */
package com.android.server.display;

public interface IZswDisplayManagerService {
    void releaseDisplayAndEmitEventForPerfCube(LogicalDisplay display);

    void handleLogicalDisplayAddedLocked(LogicalDisplay display);
}
