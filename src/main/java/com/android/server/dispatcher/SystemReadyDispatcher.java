/*
 * Delivers a one-time system-ready event, with its Context, to observers through a lazily created
 * singleton. Observers registered before the event are queued and called once, and the queue is
 * then emptied. Observers registered afterwards are called at once with the saved Context.
 */
package com.android.server.dispatcher;

import android.content.Context;

public class SystemReadyDispatcher extends AbsDispatcher<SystemReadyObserver> {
    public static final String TAG = "GameAssist." + SystemReadyDispatcher.class.getSimpleName();
    private boolean mIsSystemReady;
    private Context mContext;
    private SystemReadyDispatcher() {
    }

    private static final Lazy<SystemReadyDispatcher> INSTANCE = new Lazy<>(SystemReadyDispatcher::new);

    public static SystemReadyDispatcher getInstance() {
        return INSTANCE.get();
    }

    @Override
    public void registerObserver(SystemReadyObserver observer) {
        // notifySystemReady also holds this lock while it sets the flag, notifies and clears, so a
        // registration cannot land between those steps. Such an observer is either queued and
        // notified, or called directly; it is never missed or called twice.
        synchronized (mObservers) {
            if (mIsSystemReady) {
                observer.onSystemReady(mContext);
            } else {
                super.registerObserver(observer);
            }
        }
    }

    public void notifySystemReady(Context context) {
        if (switchThreads(() -> {notifySystemReady(context); })) {
            return;
        }
        synchronized (mObservers) {
            mIsSystemReady = true;
            mContext = context;
            notifyObserver(observer -> observer.onSystemReady(context));
            mObservers.clear();
        }
    }
}
