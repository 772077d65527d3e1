/*
 * Callback that AppDiedDispatcher calls with a package name.
 */
package com.android.server.dispatcher;

public interface AppDiedObserver extends AbsDispatcher.IObserver {

    void onAppDied(String packageName);
}
