/*
 * Singleton that passes a package name to every registered observer's onAppDied, calling each in
 * turn on the caller's thread under the base list lock.
 */
package com.android.server.dispatcher;

public class AppDiedDispatcher extends AbsDispatcher<AppDiedObserver> {
    public static final String TAG = "GameAssist.AppDiedDispatcher";
    private static final Lazy<AppDiedDispatcher> INSTANCE = new Lazy<>(AppDiedDispatcher::new);

    private AppDiedDispatcher() {
    }

    public static AppDiedDispatcher getInstance() {
        return INSTANCE.get();
    }

    public void notifyAppDied(String packageName) {
        notifyObserver(observer -> observer.onAppDied(packageName));
    }

}
