/*
 * Hooks for per-display clipboard handling. Every method has a default that does nothing and
 * returns null or false, so an implementation overrides only the hooks it needs and all others act
 * as if the feature were off.
 */
package com.android.server.clipboard;

import android.content.ClipData;
import android.content.IObricClipboardManager;

import com.android.server.wm.IObderelWindowManagerInternal;
import com.obderel.utils.IObderelBase;

public interface IObderelClipboardService extends IObderelBase {
    default Object getClipboardLockedInOautoDisplay(int userId, int displayId) {
        return null;
    }

    default void clearOautoPrimaryClipLocked(int userId, int displayId) {
        return;
    }

    default IObricClipboardManager getIObderelExt() {
        return null;
    }

    default boolean isClipDataFromOauto(ClipData clip) {
        return false;
    }

    default boolean isClipboardIsolated() {
        return false;
    }

    /**
     * The default discards the value, so isClipboardIsolated keeps returning false unless both
     * methods are overridden.
     */
    default void setClipboardIsolate(boolean b) {

    }

    default boolean isAppLaunchInOautoDisplay(IObderelWindowManagerInternal wm) {
        return false;
    }

}
