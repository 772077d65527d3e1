/*
 * Declares one callback that reports a display's doze state change with brightness and reason.
 */
package com.android.server.display;

public interface IZswDisplayPowerState {
    void onDisplayDozeStateChanged(int displayId, float brightness, int zteReason);
}
