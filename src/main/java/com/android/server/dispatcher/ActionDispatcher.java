/*
 * Routes named actions to one observer per key class. Observers are stored in a map keyed by a
 * Class, and notifyAction looks up the class and calls its observer directly on the caller's
 * thread, bypassing the base list and the handler.
 */
package com.android.server.dispatcher;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionDispatcher extends AbsDispatcher<ActionObserver> {
    public static final String TAG = "GameAssist.ActionDispatcher";
    private static final Lazy<ActionDispatcher> INSTANCE = new Lazy<>(ActionDispatcher::new);
    protected final Map<Class<?>, ActionObserver> mActionMap = new ConcurrentHashMap<>();

    private ActionDispatcher() {
    }

    public static ActionDispatcher getInstance() {
        return INSTANCE.get();
    }

    /**
     * Keys by the observer's own runtime class; a later observer with the same key replaces the
     * earlier one.
     */
    public void registerObserver(ActionObserver observer) {
        registerObserver(observer.getClass(), observer);
    }

    public void registerObserver(Class<?> clazz, ActionObserver observer) {
        mActionMap.put(clazz, observer);
    }

    public void unregisterObserver(ActionObserver observer) {
        unregisterObserver(observer.getClass());
    }

    public void unregisterObserver(Class<?> clazz) {
        if (clazz != null) {
            mActionMap.remove(clazz);
        }
    }

    /**
     * Sends a new empty Bundle.
     */
    public void notifyAction(Class<?> clazz, String action) {
        notifyAction(clazz, action, new Bundle());
    }

    /**
     * Nothing happens when no observer is registered for clazz.
     */
    public void notifyAction(Class<?> clazz, String action, Bundle bundle) {
        ActionObserver observer = mActionMap.get(clazz);
        if (observer != null) {
            observer.onAction(action, bundle);
        }
    }
}
