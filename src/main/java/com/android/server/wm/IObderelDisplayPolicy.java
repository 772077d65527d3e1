/*
 * Display-policy hooks with pass-through defaults. checkAllowShowToastWhenLocked returns the def
 * value it receives, and both IME flag methods return false. The remaining callbacks do nothing.
 */
package com.android.server.wm;

import android.content.Context;
import android.os.Handler;
import android.view.InsetsState;

import com.obderel.utils.IObderelBase;

public interface IObderelDisplayPolicy extends IObderelBase {
    default void onInit(DisplayContent displayContent, Context uiContext, Handler mHandler) {}
    default boolean checkAllowShowToastWhenLocked(WindowState win, boolean def) { return def; }
    default void adjustInsetsForWindow(WindowState win, InsetsState state) {}

    /**
     * Null means no substitute insets info for this rotation, width and height.
     */
    default DisplayPolicy.DecorInsets.Info getDecorInsetsInfo(int rotation, int w, int h) { return null; }

    default boolean isAutoImeShowing() { return false; }
    default boolean setAutoImeShowing(boolean show) {return false;}
    default void adjustImeInAuto(InsetsControlTarget imeTarget, int uid) {}
}
