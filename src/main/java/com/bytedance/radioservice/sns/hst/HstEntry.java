/*
 * Bridges HST state and scene events from the RadioServiceListener singleton to local callbacks,
 * the attached NetworkBrainStateMachine and its HstManager. setEnabled(true) registers a
 * worker-thread Handler for both event types, and the bus delivers AsyncResult messages that the
 * worker unpacks. The worker drops any value equal to the stored one before acting on it. State 1
 * notifies the state machine of entry and re-applies the last scene, and state 2 notifies exit.
 * Scenes reach HstManager only while the stored state is 1. Callbacks are stored under mLock and
 * copied before each dispatch, so they run outside the lock on the worker thread. destroy()
 * unregisters, drops queued work, clears callbacks and quits the worker.
 */
package com.bytedance.radioservice.sns.hst;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.ArraySet;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.NetworkBrainStateMachine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight HST runtime entry attached to a {@link com.bytedance.radioservice.sns.NetworkBrainStateMachine}.
 *
 * <p>It translates listener callbacks into {@link HstManager} calls and dispatches HST state
 * changes to registered callbacks.</p>
 */
public final class HstEntry {
    private static final String TAG = "HstEntry";

    /**
     * These codes are handed to the bus at registration and come back as msg.what.
     */
    private static final int EVENT_HST_STATE_CHANGED = 1;
    private static final int EVENT_HST_SCENE_CHANGED = 2;

    public interface Callback {
        void onHstStateChanged(int hstState);
    }

    /**
     * Guards only mCallbacks; the state fields are not protected by it.
     */
    private final Object mLock = new Object();
    private final ArraySet<Callback> mCallbacks = new ArraySet<>();
    private final HandlerThread mWorkerThread;
    private final Handler mWorkerHandler;

    private boolean mEnabled;
    private volatile boolean mStateRegistered;
    private volatile boolean mSceneRegistered;
    /**
     * Set only on the worker thread by dispatchHstStateChanged. It is 0 before any event, and the
     * code treats 1 as entered and 2 as exited.
     */
    private int mCurrentHstState = 0;
    /**
     * Scene 1 maps to station and 2 to tunnel; any other value, including the initial 0, maps to
     * run in applyHstScene.
     */
    private int mCurrentHstScene = 0;
    private volatile boolean mDestroyed;

    private NetworkBrainStateMachine mStateMachine;
    private HstManager mHstManager;

    public HstEntry(Context context) {
        mWorkerThread = new HandlerThread("HstEntrySceneWorker");
        mWorkerThread.start();
        // The worker thread starts in the constructor, so messages can be handled as soon as
        // registration happens.
        mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages still in flight after destroy() are dropped here.
                if (mDestroyed) {
                    return;
                }
                // Codes other than the two HST events fall through to the default Handler
                // behaviour.
                if (msg.what != EVENT_HST_STATE_CHANGED && msg.what != EVENT_HST_SCENE_CHANGED) {
                    super.handleMessage(msg);
                    return;
                }
                if (!(msg.obj instanceof AsyncResult)) {
                    Log.w(TAG, "ignore invalid HST message, what=" + msg.what + ", obj=" + msg.obj);
                    return;
                }
                AsyncResult result = (AsyncResult) msg.obj;
                if (msg.what == EVENT_HST_STATE_CHANGED) {
                    handleHstStateChanged(result);
                } else {
                    handleHstSceneChanged(result);
                }
            }
        };
    }

    /**
     * Pushes the current enabled flag so the machine matches this entry before any events. Passing
     * null detaches both the machine and the HstManager.
     */
    public void attach(NetworkBrainStateMachine stateMachine) {
        mStateMachine = stateMachine;
        mHstManager = stateMachine == null ? null : stateMachine.getHstManager();
        if (mStateMachine != null) {
            mStateMachine.setHstModeEnabled(mEnabled);
        }
    }

    public void registerCallback(Callback callback) {
        if (callback == null || mDestroyed) {
            return;
        }
        synchronized (mLock) {
            if (mDestroyed) {
                return;
            }
            mCallbacks.add(callback);
        }
        // The new callback hears the current state at once on the caller's thread, outside the
        // lock. A duplicate registration leaves the set unchanged but still gets this call.
        callback.onHstStateChanged(mCurrentHstState);
    }

    public void unregisterCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        synchronized (mLock) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Does nothing when the value is unchanged or after destroy().
     */
    public void setEnabled(boolean enabled) {
        if (mDestroyed || mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (mStateMachine != null) {
            mStateMachine.setHstModeEnabled(enabled);
        }
        if (!enabled) {
            unregisterForHstStateChanged();
            unregisterForHstSceneChanged();
            // 2 = HST exit
            mWorkerHandler.post(() -> dispatchHstStateChanged(2));
            return;
        }
        registerForHstStateChanged();
        registerForHstSceneChanged();
        // Re-checks after registering; a disable or destroy from another thread in between would
        // otherwise leave the registrations active.
        if (!mEnabled || mDestroyed) {
            unregisterForHstStateChanged();
            unregisterForHstSceneChanged();
        }
    }

    /**
     * Sets mDestroyed first so handleMessage and dispatch drop in-flight work. It then
     * unregisters, clears queued messages and callbacks, and quits the worker with quitSafely.
     */
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        unregisterForHstStateChanged();
        unregisterForHstSceneChanged();
        mWorkerHandler.removeCallbacksAndMessages(null);
        synchronized (mLock) {
            mCallbacks.clear();
        }
        mStateMachine = null;
        mHstManager = null;
        mWorkerThread.quitSafely();
    }

    /**
     * Reads the fields on the caller's thread without taking mLock.
     */
    public JSONObject getDebugSnapshot() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("enabled", mEnabled);
        obj.put("stateRegistered", mStateRegistered);
        obj.put("sceneRegistered", mSceneRegistered);
        obj.put("state", mCurrentHstState);
        obj.put("scene", mCurrentHstScene);
        obj.put("destroyed", mDestroyed);
        obj.put("workerAlive", mWorkerThread.isAlive());
        obj.put("stateMachineAttached", mStateMachine != null);
        return obj;
    }

    /**
     * Forwards directly to HstManager without the state-1 check in applyHstScene and without
     * updating mCurrentHstScene.
     */
    public void notifyStationEnter() {
        if (mHstManager != null) {
            mHstManager.notifyStationEnter();
        }
    }

    public void notifyTunnelEnter() {
        if (mHstManager != null) {
            mHstManager.notifyTunnelEnter();
        }
    }

    private void registerForHstStateChanged() {
        if (mStateRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.registerForHstStateChanged(mWorkerHandler, EVENT_HST_STATE_CHANGED, null);
            // The flag is set only when the singleton exists; otherwise nothing is registered and
            // a later enable tries again.
            mStateRegistered = true;
            // HST may be on already, entered before this registration: the bus's state is read on
            // the worker thread, after any change queued before it.
            mWorkerHandler.post(() -> {
                // Skips the read if a disable ran before this task reached the worker.
                if (mStateRegistered) {
                    dispatchHstStateChanged(listener.getHstState());
                }
            });
        }
    }

    private void unregisterForHstStateChanged() {
        if (!mStateRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForHstStateChanged(mWorkerHandler);
        }
        // Cleared even when the singleton is missing, so the next register call is not blocked.
        mStateRegistered = false;
    }

    private void registerForHstSceneChanged() {
        if (mSceneRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.registerForHstSceneChanged(mWorkerHandler, EVENT_HST_SCENE_CHANGED, null);
            mSceneRegistered = true;
        }
    }

    private void unregisterForHstSceneChanged() {
        if (!mSceneRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForHstSceneChanged(mWorkerHandler);
        }
        mSceneRegistered = false;
    }

    private void handleHstSceneChanged(AsyncResult result) {
        // Unlike state messages, scene messages are not filtered on the registration flag.
        if (mDestroyed || result == null || result.exception != null || !(result.result instanceof Integer)) {
            return;
        }
        dispatchHstSceneChanged((Integer) result.result);
    }

    private void handleHstStateChanged(AsyncResult result) {
        // The mStateRegistered check drops state messages that were queued before unregistering.
        if (mDestroyed || !mStateRegistered || result == null || result.exception != null
                || !(result.result instanceof Integer)) {
            return;
        }
        dispatchHstStateChanged((Integer) result.result);
    }

    private void dispatchHstSceneChanged(int scene) {
        if (mDestroyed || mCurrentHstScene == scene) {
            return;
        }
        // The scene is stored even when HST is not entered, so entering later applies it from
        // dispatchHstStateChanged.
        mCurrentHstScene = scene;
        applyHstScene(scene);
    }

    private void applyHstScene(int scene) {
        // Scenes only apply while HST is entered (state 1)
        if (mHstManager == null || mCurrentHstState != 1) {
            return;
        }
        if (scene == 1) {
            mHstManager.notifyStationEnter();
        } else if (scene == 2) {
            mHstManager.notifyTunnelEnter();
        } else {
            mHstManager.notifyRunEnter();
        }
    }

    /**
     * Example: the state is 0 and the scene is 2, and a message with 1 arrives. The method stores
     * 1, notifies each callback and calls notifyHstEnter. It then calls applyHstScene(2), which
     * passes the state check and calls notifyTunnelEnter. Values other than 1 and 2 reach only the
     * callbacks.
     */
    private void dispatchHstStateChanged(int hstState) {
        if (mDestroyed || mCurrentHstState == hstState) {
            return;
        }
        mCurrentHstState = hstState;
        // The set is copied under the lock and iterated outside it, so a callback can register or
        // unregister during dispatch without blocking.
        ArraySet<Callback> callbacks = new ArraySet<>();
        synchronized (mLock) {
            callbacks.addAll(mCallbacks);
        }
        for (int i = 0; i < callbacks.size(); i++) {
            try {
                callbacks.valueAt(i).onHstStateChanged(hstState);
            } catch (Throwable t) {
                Log.e(TAG, "dispatch HST state callback failed, state=" + hstState, t);
            }
        }
        if (mStateMachine != null) {
            if (hstState == 1) {
                mStateMachine.notifyHstEnter();
                applyHstScene(mCurrentHstScene);
            } else if (hstState == 2) {
                mStateMachine.notifyHstExit();
            }
        }
    }
}
