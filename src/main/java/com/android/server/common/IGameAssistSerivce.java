/*
 * Interface to the game-assist service for sending named commands, checking game-space apps, mutex
 * windows and game scenes, and giving its binder token. The one-argument send passes a new empty
 * Bundle to the two-argument form, which each implementation must supply.
 */
package com.android.server.common;

import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

public interface IGameAssistSerivce {
    default void sendToGameAssistServices(String method) {
        sendToGameAssistServices(method, new Bundle());
    }
    void sendToGameAssistServices(String method, Bundle args);

    boolean isGameSpaceListApp(String packageName);

    boolean isMutexWindow(String name, WindowManager.LayoutParams attrs);

    IBinder getToken();

    boolean isGameScene();

}
