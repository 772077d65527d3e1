/*
 * Receives system window additions and removals with their SystemWindow, and each focused-window
 * update.
 */
package com.android.server.dispatcher;

public interface SystemWindowObserver extends AbsDispatcher.IObserver {
    void onSystemWindowChanged(boolean add, SystemWindowManagerEventDispatcher.SystemWindow window);
    void onFocuesWindowChanged(SystemWindowManagerEventDispatcher.FocuesWindow window);
}
