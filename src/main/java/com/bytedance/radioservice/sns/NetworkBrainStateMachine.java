package com.bytedance.radioservice.sns;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.bytedance.radioservice.sns.hst.HstManager;

/**
 * The brain's state machine: normal operation or HST (high-speed train). It owns the
 * {@link HstManager} and forwards the HST mode, enter and exit that {@code HstEntry} reports.
 * HstManager's own {@code HstStateMachine} runs the HST scenes; this one only tracks whether
 * the brain is in HST.
 */
public final class NetworkBrainStateMachine extends StateMachine {
    private static final String TAG = "NetworkBrainStateMachine";

    private static final int EVENT_SET_HST_MODE = 1;
    private static final int EVENT_HST_ENTER = 2;
    private static final int EVENT_HST_EXIT = 3;

    private final State mDefaultState = new DefaultState();
    private final State mNormalState = new NormalState();
    private final State mHstState = new HstState();
    private final HstManager mHstManager;
    private boolean mHstModeEnabled;

    /** {@code hstExitCallback} runs after HST exits, when the brain resumes its normal work. */
    public NetworkBrainStateMachine(Context context, HstManager.Callback hstExitCallback) {
        super(TAG);
        mHstManager = new HstManager(context, hstExitCallback);
        addState(mDefaultState);
        addState(mNormalState, mDefaultState);
        addState(mHstState, mDefaultState);
        setInitialState(mNormalState);
        start();
    }

    public HstManager getHstManager() {
        return mHstManager;
    }

    public void setHstModeEnabled(boolean enabled) {
        sendMessage(EVENT_SET_HST_MODE, enabled ? 1 : 0);
    }

    public void notifyHstEnter() {
        sendMessage(EVENT_HST_ENTER);
    }

    public void notifyHstExit() {
        sendMessage(EVENT_HST_EXIT);
    }

    public void destroy() {
        mHstManager.destroy();
        quitNow();
    }

    private final class DefaultState extends State {
        @Override
        public boolean processMessage(Message msg) {
            if (msg.what != EVENT_SET_HST_MODE) {
                return false;
            }
            mHstModeEnabled = msg.arg1 == 1;
            mHstManager.setHstModeEnabled(mHstModeEnabled);
            // HstManager leaves HST by itself when the mode goes off.
            if (!mHstModeEnabled && getCurrentState() == mHstState) {
                transitionTo(mNormalState);
            }
            return true;
        }
    }

    private final class NormalState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case EVENT_HST_ENTER:
                    if (!mHstModeEnabled) {
                        Log.d(TAG, "HST enter ignored: HST mode off");
                        return true;
                    }
                    mHstManager.enterHst();
                    transitionTo(mHstState);
                    return true;
                case EVENT_HST_EXIT:
                    return true;
                default:
                    return false;
            }
        }
    }

    private final class HstState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case EVENT_HST_EXIT:
                    mHstManager.exitHst();
                    transitionTo(mNormalState);
                    return true;
                case EVENT_HST_ENTER:
                    return true;
                default:
                    return false;
            }
        }
    }
}
