/*
 * Declares the window-policy hooks that an implementation must supply, with no default behaviour.
 * They cover key interception before queueing and dispatching, the power key's down, up and press
 * events, wake-up and screen-off, screenshots and freezing, and music launch. Callers supply the
 * Context per call, with init taking one up front. The boolean methods leave the meaning of true
 * and false to each implementation.
 */
package com.android.server.policy;

import android.content.Context;
import android.view.KeyEvent;

import com.android.server.policy.keyguard.KeyguardServiceDelegate;

public interface IZswPhoneWindowManager {
    void broadcastScreenOff(Context context);
    boolean interceptKeyBeforeQueueing(Context context, int keyCode, KeyEvent event, KeyguardServiceDelegate delegate);
    void finishedWakingUp(int cause);
    boolean interceptPowerKeyUp();
    boolean interceptPowerPress();
    boolean interceptPowerKeyDown(KeyEvent event);
    boolean isInEmode(Context context);
    boolean isMusicAppRunning(Context context);
    void launchMusicPlayWhenhandsetInsert(Context context);
    void handleKeyGesture(KeyEvent event);
    void handleFreezer();
    void init(Context context);
    void interceptKeyBeforeDispatching(KeyEvent event);
    boolean handleScreenShot(Context context);
    void shutdownWhenWizardFirst30Min(Context context);
}
