/*
 * Window-state hooks: the getter reports false and the setter ignores its value, so both must be
 * overridden to keep a value. Layer-assignment and surface-visibility callbacks do nothing by
 * default.
 */
package com.android.server.wm;

import android.view.SurfaceControl;

import com.obderel.utils.IObderelBase;

public interface IObderelWindowState extends IObderelBase {
    default boolean shouldShowWhenLocked() { return false; }
    default void setShouldShowWhenLocked(boolean showWhenLocked) {}
    default void onAssignLayer(SurfaceControl.Transaction transaction) {}
    default void onSurfaceShownChanged(boolean shown) {}
}
