/*
 * Internal interface with no default bodies, so every implementation must supply all fourteen
 * methods. hideImeInAuto is overloaded: one form takes a binder and visibility and returns a
 * boolean, the other takes a display id and returns nothing.
 */
package com.android.server.wm;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.InputEvent;

import com.android.internal.inputmethod.IRemoteInputConnection;

public interface IObderelWindowManagerInternal {
    IBinder getAutoFocusedWindowToken();
    boolean shouldClipBoardIsolate();
    boolean isPkgRunWithOAuto(String packageName);
    void onInputEventInjectedForRobots(InputEvent event);
    Bitmap getWallPaperScreenShot(IBinder displayToken);
    boolean hideImeInAuto(IBinder imeInputTarget, int vis);
    boolean showImeInAuto(IBinder imeInputTarget, int vis);
    void hideImeInAuto(int displayId);
    int getCallingFocusedDisplayId();
    boolean shouldDispatchToAutoDisplay();
    void setFakeInputConnection(IRemoteInputConnection inputContext);
    int getRobotsAgentUid();
    boolean shouldBlockVibrationForAuto(String packageName);
    int getAutoDisplayId();
}
