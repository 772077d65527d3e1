/*
 * Wraps a LogicalDisplay so callers can read its id, display info, primary device and that
 * device's unique id. The id, info, unique-id and toString methods fall back to -1, null or "null"
 * when no display is held.
 */
package com.android.server.display;

import android.view.DisplayInfo;

public class LogicalDisplayWrap {
    private static final String TAG = "NDMCtrl.LogicalDisplayWrap";

    LogicalDisplay mLogicalDisplay;

    public LogicalDisplayWrap(LogicalDisplay logicalDisplay) {
        mLogicalDisplay = logicalDisplay;
    }

    public LogicalDisplay getLogicalDisplay() {
        return mLogicalDisplay;
    }

    public int getDisplayIdLocked() {
        if (mLogicalDisplay == null) {
            return -1;
        }
        return mLogicalDisplay.getDisplayIdLocked();
    }


    public DisplayInfo getDisplayInfoLocked() {
        if (mLogicalDisplay == null) {
            return null;
        }
        return mLogicalDisplay.getDisplayInfoLocked();
    }

    public DisplayDevice getPrimaryDisplayDeviceLocked() {
        return mLogicalDisplay.getPrimaryDisplayDeviceLocked();
    }

    /**
     * Checks both the display and its primary device, returning null if either is missing, before
     * reading the unique id.
     */
    public String getPrimaryDisplayDeviceUniqueId() {
        if (mLogicalDisplay == null || mLogicalDisplay.getPrimaryDisplayDeviceLocked() == null) {
            return null;
        }
        return mLogicalDisplay.getPrimaryDisplayDeviceLocked().getUniqueId();
    }

    public String toString() {
        if (mLogicalDisplay == null) {
            return "null";
        }
        return mLogicalDisplay.toString();
    }


}
