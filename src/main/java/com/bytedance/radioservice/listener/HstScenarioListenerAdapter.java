/*
 * Connects a scenario service to a local Callback by registering one IHstScenarioCallback stub
 * with whichever service is set, keeping the client id it returns and forwarding state and scene
 * events only when their client id matches. All mutable fields are guarded by mLock. setService
 * unregisters from the old service, registers with the new one, then replays events that arrived
 * for the new id while registerCallback was still running. clearService unregisters and drops the
 * service. Client callbacks always run outside the lock.
 */
package com.bytedance.radioservice.listener;

import android.os.RemoteException;
import android.util.Log;

import com.bytedance.radioservice.scenario.hst.IHstScenarioCallback;
import com.bytedance.radioservice.scenario.hst.IHstScenarioService;

public final class HstScenarioListenerAdapter {

    private static final String TAG = "HstScenarioListenerAdapter";

    public interface Callback {
        void onHstStateChanged(int state);

        void onHstSceneChanged(int scene);
    }

    private final Object mLock = new Object();
    private final Callback mCallback;

    private IHstScenarioService mService;
    /**
     * Zero means not registered; it is set from registerCallback and reset to zero on unregister
     * or registration failure.
     */
    private int mClientId;

    /**
     * True only while registerCallback runs under mLock, so a handler can see it only when the
     * event is delivered on the registering thread itself, which Java's reentrant monitor lets in.
     */
    private boolean mRegistering;
    /**
     * The buffer keeps just the latest state and latest scene; a second event of a kind overwrites
     * the first.
     */
    private int mPendingReplayClientId;
    private boolean mHasPendingState;
    private int mPendingState;
    private boolean mHasPendingScene;
    private int mPendingScene;

    private final IHstScenarioCallback mHstScenarioCallback =
            new IHstScenarioCallback.Stub() {

                @Override
                public void onHstStateChanged(int clientId, int state) {
                    Callback callback;
                    synchronized (mLock) {
                        // After re-registering as id 5, a late event tagged with the old id 3 is
                        // dropped here.
                        if (clientId != mClientId) {
                            // Events can arrive before registerCallback returns our id; keep them for replay.
                            if (mRegistering && mClientId == 0) {
                                mPendingReplayClientId = clientId;
                                mHasPendingState = true;
                                mPendingState = state;
                            }
                            return;
                        }
                        callback = mCallback;
                    }
                    // The callback is run after leaving mLock, so client code never executes while
                    // the adapter's lock is held.
                    if (callback != null) {
                        callback.onHstStateChanged(state);
                    }
                }

                @Override
                public void onHstSceneChanged(int clientId, int scene) {
                    Callback callback;
                    synchronized (mLock) {
                        if (clientId != mClientId) {
                            if (mRegistering && mClientId == 0) {
                                mPendingReplayClientId = clientId;
                                mHasPendingScene = true;
                                mPendingScene = scene;
                            }
                            return;
                        }
                        callback = mCallback;
                    }
                    if (callback != null) {
                        callback.onHstSceneChanged(scene);
                    }
                }
            };

    public HstScenarioListenerAdapter(Callback callback) {
        mCallback = callback;
    }

    public void setService(IHstScenarioService service) {
        PendingReplay replay = null;
        synchronized (mLock) {
            // Passing the current service again is a no-op; passing null while one is set
            // unregisters and leaves no service.
            if (mService == service) {
                return;
            }
            unregisterLocked();
            mService = service;
            replay = registerLocked();
        }
        // Replay happens outside the lock, state before scene.
        dispatchPendingReplay(replay);
    }

    public void clearService() {
        synchronized (mLock) {
            unregisterLocked();
            mService = null;
        }
    }

    private PendingReplay registerLocked() {
        if (mService == null) {
            return null;
        }
        // Cleared first so values buffered for an earlier registration cannot be replayed.
        clearPendingReplayLocked();
        mRegistering = true;
        try {
            mClientId = mService.registerCallback(mHstScenarioCallback);
            Log.d(TAG, "registerLocked clientId=" + mClientId);
        } catch (RemoteException e) {
            Log.e(TAG, "registerLocked failed", e);
            // Leaving zero makes unregisterLocked skip this service later.
            mClientId = 0;
        } finally {
            mRegistering = false;
        }
        // If events for id 7 were buffered and registerCallback returns 7 they are replayed; if it
        // returns 8 they are discarded.
        PendingReplay replay = (mClientId != 0 && mPendingReplayClientId == mClientId)
                ? new PendingReplay(mHasPendingState, mPendingState, mHasPendingScene, mPendingScene)
                : null;
        clearPendingReplayLocked();
        return replay;
    }

    private void unregisterLocked() {
        if (mService == null || mClientId == 0) {
            return;
        }
        try {
            mService.unregisterCallback(mClientId);
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterLocked failed", e);
        } finally {
            // Reset even when unregisterCallback throws, so the stale id is never used again.
            mClientId = 0;
            clearPendingReplayLocked();
        }
    }

    private void dispatchPendingReplay(PendingReplay replay) {
        // mCallback is final, so reading it without the lock is consistent.
        if (replay == null || mCallback == null) {
            return;
        }
        if (replay.hasState) {
            mCallback.onHstStateChanged(replay.state);
        }
        if (replay.hasScene) {
            mCallback.onHstSceneChanged(replay.scene);
        }
    }

    private void clearPendingReplayLocked() {
        mPendingReplayClientId = 0;
        mHasPendingState = false;
        mPendingState = 0;
        mHasPendingScene = false;
        mPendingScene = 0;
    }

    /**
     * Snapshot copied under mLock so dispatch can run after the lock is released.
     */
    private static final class PendingReplay {
        private final boolean hasState;
        private final int state;
        private final boolean hasScene;
        private final int scene;

        PendingReplay(boolean hasState, int state, boolean hasScene, int scene) {
            this.hasState = hasState;
            this.state = state;
            this.hasScene = hasScene;
            this.scene = scene;
        }
    }
}
