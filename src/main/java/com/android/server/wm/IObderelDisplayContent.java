/*
 * Display-content hooks: the handlers for removal, focus change, window removal and secure-state
 * change do nothing by default, and cutout calculation returns null for every rotation.
 */
package com.android.server.wm;

import android.view.DisplayCutout;

import com.obderel.utils.IObderelBase;

public interface IObderelDisplayContent extends IObderelBase {
    default void onDisplayRemoval() {}
    default DisplayCutout calculateDisplayCutoutForRotation(int rotation) { return null;}
    default void onFocusChanged(WindowState newFocus, WindowState oldFocus) {};
    default void onWindowRemoved(WindowState removingChild) {}
    default void onWindowSecureChanged(boolean lastHasSecureWindowInDisplay) {}
}
