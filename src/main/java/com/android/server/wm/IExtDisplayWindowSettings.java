/*
 * Declares one hook that maps a display's width, height, rotation and stored override settings
 * entry to an int array.
 */
package com.android.server.wm;

import android.pico.utils.IExtBase;

public interface IExtDisplayWindowSettings extends IExtBase {
    int[] handleResolutionMigration(DisplayContent displayContent, int width, int height,
                                    int rotation, DisplayWindowSettings.SettingsProvider.SettingsEntry overrideSettings, boolean isUnknown);
}
