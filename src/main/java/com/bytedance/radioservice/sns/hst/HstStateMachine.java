/*
 * Serialises HST enter, exit, mode-enable, scene and destroy requests onto the thread of an
 * android StateMachine. Public methods only post messages, and IdleState and ActiveState handle
 * them. In Idle, an enter succeeds only while mode is enabled; it calls onHstStart, moves to
 * Active and replays the single most recent scene event cached while idle. In Active, scene events
 * go straight to the Controller, and exit runs the cleanup Callback and then onHstStop. A stored
 * state of 1 coincides with ActiveState, because each change of one happens in the same message as
 * the other.
 */
package com.bytedance.radioservice.sns.hst;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runtime state machine for HST enter/exit flow.
 */
public final class HstStateMachine extends StateMachine {

    private static final String TAG = "HstStateMachine";
    public static final int EVENT_HST_ENTER = 1;
    public static final int EVENT_HST_EXIT = 2;
    private static final int EVENT_HST_MODE_ENABLED_CHANGED = 100;
    private static final int EVENT_HST_DESTROY = 101;
    private static final long DESTROY_WAIT_TIMEOUT_MS = 5_000;

    public static final int EVENT_HST_STATION_ENTER = 3;

    public static final int EVENT_HST_TUNNEL_ENTER = 4;

    public static final int EVENT_HST_RUN_ENTER = 5;

    public interface Controller {
        void onRunEnter();

        void onStationEnter();

        void onTunnelEnter();

        void onHstStart();

        void onHstStop();
    }

    public interface Callback {
        void onHstExitCleanup();
    }

    private final State mIdleState = new IdleState();
    private final State mActiveState = new ActiveState();
    private final Controller mController;
    private final Callback mCallback;
    /**
     * Ensures destroy() runs once even when called concurrently.
     */
    private final AtomicBoolean mDestroyStarted = new AtomicBoolean();

    // 1 = entered, 2 = exited
    private int mCurrentHstState = 2;
    /**
     * 0 means nothing is cached; otherwise it holds one of the three scene codes, and a later
     * event overwrites an earlier one.
     */
    private int mPendingSceneEvent;
    /**
     * Starts true, so an enter works before any setHstModeEnabled call.
     */
    private volatile boolean mEnabled = true;

    public HstStateMachine(Controller controller, Callback callback) {
        super("HstStateMachine");
        mController = controller;
        mCallback = callback;
        addState(mIdleState);
        addState(mActiveState);
        setInitialState(mIdleState);
        // The machine starts in the constructor, so messages can be sent immediately.
        start();
    }

    public int getCurrentHstState() {
        return mCurrentHstState;
    }

    public void enterHst() {
        sendMessage(EVENT_HST_ENTER);
    }

    public void exitHst() {
        sendMessage(EVENT_HST_EXIT);
    }

    public void setHstModeEnabled(boolean enabled) {
        sendMessage(EVENT_HST_MODE_ENABLED_CHANGED, enabled ? 1 : 0, 0);
    }

    public void notifyStationEnter() {
        sendMessage(EVENT_HST_STATION_ENTER);
    }

    public void notifyTunnelEnter() {
        sendMessage(EVENT_HST_TUNNEL_ENTER);
    }

    public void notifyRunEnter() {
        sendMessage(EVENT_HST_RUN_ENTER);
    }

    public void destroy() {
        if (!mDestroyStarted.compareAndSet(false, true)) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // On the machine's own thread, waiting on the latch would block the very message that
        // releases it, so cleanup runs inline.
        if (getHandler().getLooper() == Looper.myLooper()) {
            handleDestroy(latch);
        } else {
            sendMessage(EVENT_HST_DESTROY, latch);
            try {
                // On timeout, destroy returns after logging, and the cleanup may still run later
                // on the machine's thread.
                if (!latch.await(DESTROY_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Log.e(TAG, "destroy timed out waiting for state-machine cleanup");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                Log.e(TAG, "destroy interrupted while waiting for cleanup", e);
            }
        }
    }

    private final class IdleState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case EVENT_HST_ENTER:
                    handleEnter();
                    // The enter is ignored while mode is disabled, so the state is checked before
                    // moving to Active.
                    if (mCurrentHstState == 1) {
                        transitionTo(mActiveState);
                        // Example: a tunnel event arrives while idle, and then an enter.
                        // onHstStart runs, then onTunnelEnter, and the cache returns to 0.
                        dispatchPendingSceneEvent();
                    }
                    return true;
                case EVENT_HST_EXIT:
                    // An exit while idle only drops the cached scene.
                    mPendingSceneEvent = 0;
                    return true;
                case EVENT_HST_MODE_ENABLED_CHANGED:
                    handleModeEnabledChanged(msg.arg1 == 1);
                    return true;
                case EVENT_HST_DESTROY:
                    handleDestroy((CountDownLatch) msg.obj);
                    return true;
                case EVENT_HST_STATION_ENTER:
                case EVENT_HST_TUNNEL_ENTER:
                case EVENT_HST_RUN_ENTER:
                    cacheSceneEvent(msg.what);
                    return true;
                default:
                    return false;
            }
        }
    }

    private final class ActiveState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case EVENT_HST_EXIT:
                    handleExit();
                    transitionTo(mIdleState);
                    return true;
                case EVENT_HST_MODE_ENABLED_CHANGED:
                    handleModeEnabledChanged(msg.arg1 == 1);
                    return true;
                case EVENT_HST_DESTROY:
                    handleDestroy((CountDownLatch) msg.obj);
                    return true;
                case EVENT_HST_STATION_ENTER:
                case EVENT_HST_TUNNEL_ENTER:
                case EVENT_HST_RUN_ENTER:
                    handleSceneEvent(msg.what);
                    return true;
                case EVENT_HST_ENTER:
                    // A repeated enter while active is swallowed, so onHstStart does not run
                    // twice.
                    return true;
                default:
                    return false;
            }
        }
    }

    private void handleEnter() {
        if (!mEnabled) {
            Log.d(TAG, "ignore enter because HST mode disabled");
            return;
        }
        mCurrentHstState = 1;
        if (mController != null) {
            mController.onHstStart();
        }
    }

    /**
     * Clears the cache and state first, then runs the cleanup callback before onHstStop.
     */
    private void handleExit() {
        mPendingSceneEvent = 0;
        mCurrentHstState = 2;
        if (mCallback != null) {
            mCallback.onHstExitCleanup();
        }
        if (mController != null) {
            mController.onHstStop();
        }
    }

    /**
     * onHstStop runs even when not entered. The latch is released in finally so a waiting caller
     * unblocks even if cleanup throws.
     */
    private void handleDestroy(CountDownLatch latch) {
        try {
            if (mCurrentHstState == 1) {
                handleExit();
            } else if (mController != null) {
                mController.onHstStop();
            }
        } finally {
            latch.countDown();
        }
        // quitNow discards the messages still queued.
        quitNow();
    }

    /**
     * Enabling never enters by itself; a later enter message is needed. Disabling while idle only
     * clears the cache, and scene events that arrive afterwards are cached again.
     */
    private void handleModeEnabledChanged(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            mPendingSceneEvent = 0;
        }
        if (!enabled && mCurrentHstState == 1) {
            handleExit();
            transitionTo(mIdleState);
        }
    }

    private void cacheSceneEvent(int sceneEvent) {
        mPendingSceneEvent = sceneEvent;
        Log.d(TAG, "cache scene event in idle: " + sceneEvent);
    }

    private void dispatchPendingSceneEvent() {
        if (mPendingSceneEvent == 0) {
            return;
        }
        int pending = mPendingSceneEvent;
        mPendingSceneEvent = 0;
        handleSceneEvent(pending);
    }

    /**
     * Codes other than the three scene events are ignored.
     */
    private void handleSceneEvent(int sceneEvent) {
        if (mController == null) {
            return;
        }
        if (sceneEvent == EVENT_HST_STATION_ENTER) {
            mController.onStationEnter();
        } else if (sceneEvent == EVENT_HST_TUNNEL_ENTER) {
            mController.onTunnelEnter();
        } else if (sceneEvent == EVENT_HST_RUN_ENTER) {
            mController.onRunEnter();
        }
    }
}
