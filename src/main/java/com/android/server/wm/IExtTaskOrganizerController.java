/*
 * Declares one hook returning a boolean for an activity and its starting-window removal info.
 */
package com.android.server.wm;

import android.pico.utils.IExtBase;
import android.window.StartingWindowRemovalInfo;

public interface IExtTaskOrganizerController extends IExtBase {
    boolean deferStartingWindowRemove(ActivityRecord activity, StartingWindowRemovalInfo removalInfo);
}
