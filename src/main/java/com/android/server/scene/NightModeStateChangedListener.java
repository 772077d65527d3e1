/*
 * Callback that receives the new night-mode flag when that state changes.
 */
package com.android.server.scene;

public interface NightModeStateChangedListener {
    public void onNightModeStateChanged(boolean nightMode);
}
