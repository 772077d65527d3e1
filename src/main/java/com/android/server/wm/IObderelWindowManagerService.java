/*
 * Window-manager service hooks, each with a default so implementers override only what they need.
 * Defaults return null for objects, false for booleans and 0 for the display id, and callbacks do
 * nothing. hasInputMethodClientFocus is the exception, returning -5. getLocalService returns the
 * internal interface declared alongside, or null by default.
 */
package com.android.server.wm;

import android.app.ActivityManager;
import android.app.IObricDisplayInfoCallback;
import android.app.IObricTaskStackListener;
import android.app.ITopActivityAssistDataReceiver;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Pair;
import android.view.IObricWindowManager;
import android.view.WindowManager;

import com.obderel.utils.IObderelBase;

public interface IObderelWindowManagerService extends IObderelBase {
    default IObricWindowManager getIObderelExt() { return null; }
    /**
     * With the null default, callers receive no internal service unless an implementation
     * overrides this method.
     */
    default IObderelWindowManagerInternal getLocalService() { return null; }
    default void onInputMethodShown(boolean connected) {}
    default void onDisplayStatusBarChanged(int displayId, int displayStatusBarFlags) {}
    default int getAutoDisplayId() { return 0; }
    default void onDisplayCaptured(int displayId) {}
    default void updateWindowStateShowWhenKeyguard(WindowManager.LayoutParams attrs, int callingUid, int callingPid, WindowState win) {}
    default boolean isAutoActionRunning() { return false; }
    default boolean onWindowSecureChanged(DisplayContent displayContent, boolean hasWindowSecure, boolean lastHasWindowSecure) { return false; }
    /**
     * The default is -5, not 0, for every uid.
     */
    default int hasInputMethodClientFocus(int uid) { return -5; }
    default boolean shouldDispatchToAutoDisplay() { return false; }
    default void onWindowLostFocus(WindowState win) {}
    default void onWindowGainedFocus(WindowState win) {}
    default Bitmap takeAssistScreenshotForTopApp() { return null; }
    default void onTaskRemovedBeforeFocusChanged(ActivityManager.RunningTaskInfo taskInfo) {}
    default void onWindowRemoved(WindowState win) {}
    default void onTaskToBackground(ActivityManager.RunningTaskInfo taskInfo) {}
    default void onDisplaySecureChanged(int displayId, boolean secure) {}
    default void reportError(WindowProcessController host, int errorcode) {}
    default void setAutoFocusedPkg(String pkg) {}
    default void reportErrorToListener(int userId, int errorcode) {}
    default DisplayContent getAutoVirtualDisplayContent() {return null;}
    /**
     * A null pair means no token and display were chosen, so callers must check for null before
     * reading either element.
     */
    default Pair<WindowToken, DisplayContent> findSuitableWindowTokenLocked(boolean disablePreview, WindowState focusedWindow, WindowManager.LayoutParams attrs, WindowToken token) {
        return null;
    }
    default boolean isPackageVisibleOnDisplay(String packageName, int displayId) { return false; }
    /**
     * Here the void overload takes a uid; the internal interface's void hideImeInAuto takes a
     * display id instead.
     */
    default void hideImeInAuto(int uid) {}
    default boolean showImeInAuto(IBinder imeInputTarget, int vis) { return false;}
    default void enableCallUser(boolean enable) {}

    /**
     * Both mute hooks do nothing by default; the delay is a boxed Long and may be null.
     */
    default void tryToMute(boolean mute) {};
    default void tryToMuteDelay(Long delay) {};
    /**
     * Returns false by default and does nothing with the task, display or mute flag.
     */
    default boolean moveTaskToDisplay(int taskId, int displayId, boolean mute) { return false; }
    default ActivityManager.RunningTaskInfo getCurrentTaskInfo(int userId) {return null; }

    default boolean requestTopActivityAssistData(int windowMode, int requestOptions, ITopActivityAssistDataReceiver cb) { return false; }

    /**
     * The register and unregister pairs for display-info and task-stack listeners all return false
     * by default.
     */
    default boolean registerDisplayInfoListenerEx(IObricDisplayInfoCallback cb) { return false;}
    default boolean unregisterObderelDisplayInfoCallback(IObricDisplayInfoCallback cb) { return false; }

    default boolean registerTaskStackListenerEx(IObricTaskStackListener obderelTaskStackListener) { return false;}
    default boolean unregisterTaskStackListenerEx(IObricTaskStackListener obderelTaskStackListener) { return false;}

    default void onAutoBlacklistAppOpen(String packageName) {}
}
