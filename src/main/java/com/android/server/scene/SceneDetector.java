/*
 * Base class for scene detectors. Subclasses supply updateData and reportData. This class keeps
 * one SceneChangeListener list per event type and passes a Bundle to every listener registered for
 * a type. All access to the listener map goes through mLock, so registration and notification
 * never interleave.
 */
package com.android.server.scene;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;

import java.util.ArrayList;

public abstract class SceneDetector {
    private static final String TAG = "Scene-Detector";
    protected final Object mLock = new Object();
    protected Context mContext;
    protected int mSceneType = SceneUtils.SCENE_TYPE_NONE;

    protected ArrayMap<Integer, ArrayList<SceneChangeListener>> mSceneChangeListenerMap =
        new ArrayMap<Integer, ArrayList<SceneChangeListener>>();

    SceneDetector(Context context, int type) {
        mContext = context;
        mSceneType = type;
    }

    protected abstract void updateData(Bundle bundle);

    protected abstract void reportData(Bundle bundle);

    /**
     * Registers a listener for the given event type.
     */
    public void registerSceneChangeListener(int eventType, SceneChangeListener listener) {
        synchronized (mLock) {
            // The list is created on the first registration for a type. Duplicates are kept, so a
            // listener added twice is notified twice.
            if (null == mSceneChangeListenerMap.get(eventType)) {
                ArrayList<SceneChangeListener> listeners = new ArrayList<SceneChangeListener>();
                mSceneChangeListenerMap.put(eventType, listeners);
            }
            mSceneChangeListenerMap.get(eventType).add(listener);
        }
    }

    /**
     * Returns the list stored in the map, not a copy, or null if no listener was registered for
     * that type.
     */
    protected ArrayList<SceneChangeListener> getSceneChangListener(int sceneType){
        synchronized (mLock) {
            return mSceneChangeListenerMap.get(sceneType);
        }
    }

    protected void notifySceneChanged(int sceneType, Bundle bundle) {
        synchronized(mLock) {
            // Java monitors are reentrant, so re-locking mLock inside getSceneChangListener does
            // not deadlock. Listeners run while the lock is held.
            ArrayList<SceneChangeListener> listeners = getSceneChangListener(sceneType);
            if (listeners != null && !listeners.isEmpty()) {
                for (SceneChangeListener listener : listeners) {
                    listener.notifySceneChanged(bundle);
                }
            }
        }
    }
}
