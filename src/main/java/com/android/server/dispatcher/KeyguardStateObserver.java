/*
 * Callback that KeyguardStateDispatcher calls with a display id and that display's new keyguard
 * state.
 */
package com.android.server.dispatcher;

public interface KeyguardStateObserver extends AbsDispatcher.IObserver {
    void onKeyguardStateChanged(int displayId, KeyguardStateDispatcher.KeyguardState state);

}
