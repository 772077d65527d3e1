/*
 * Tracks keyguard and always-on-display visibility per display and tells observers only when a
 * display's state changes. Each report moves to the handler thread if one is set and is compared
 * with the last state stored for that display. When the two differ, the report is stored and
 * broadcast.
 */
package com.android.server.dispatcher;

import android.os.Bundle;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class KeyguardStateDispatcher extends AbsDispatcher<KeyguardStateObserver> {
    public static final String TAG = "GameAssist.KeyguardStateDispatcher";
    private static final Lazy<KeyguardStateDispatcher> INSTANCE = new Lazy<>(KeyguardStateDispatcher::new);
    /**
     * Last reported state per display id; an entry is added on a display's first report and is
     * never removed.
     */
    private final Map<Integer, KeyguardState> mKeyguardStateMap = new ConcurrentHashMap<>();

    private KeyguardStateDispatcher() {
    }

    public static KeyguardStateDispatcher getInstance() {
        return INSTANCE.get();
    }

    public void notifyKeyguardState(int displayId, boolean isKeyguardShowing, boolean isAodShowing) {
        if (switchThreads(() -> notifyKeyguardState(displayId, isKeyguardShowing, isAodShowing))) {
            return;
        }
        KeyguardState state = new KeyguardState(displayId, isKeyguardShowing, isAodShowing);
        // Compares with the previous state. For display 0, a first report (true, false) finds no
        // entry, so it is stored and sent. Repeating (true, false) is equal and sends nothing, and
        // (false, false) differs and is sent. A missing entry never matches, because equals
        // returns false for null.
        if (!state.equals(mKeyguardStateMap.get(displayId))) {
            mKeyguardStateMap.put(displayId, state);
            notifyObserver((observer) -> observer.onKeyguardStateChanged(displayId, state));
        }
    }

    /**
     * Value object whose equality covers all three fields, which the change check in
     * notifyKeyguardState relies on.
     */
    public static class KeyguardState {
        public final int mDisplayId;
        public final boolean mIsKeyguardShowing;
        public final boolean mIsAodShowing;

        public KeyguardState(int displayId, boolean isKeyguardShowing, boolean isAodShowing) {
            this.mDisplayId = displayId;
            this.mIsKeyguardShowing = isKeyguardShowing;
            this.mIsAodShowing = isAodShowing;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyguardState that = (KeyguardState) o;
            return mDisplayId == that.mDisplayId
                    && mIsKeyguardShowing == that.mIsKeyguardShowing
                    && mIsAodShowing == that.mIsAodShowing;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDisplayId, mIsKeyguardShowing, mIsAodShowing);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("displayId", mDisplayId);
            bundle.putBoolean("keyguardShowing", mIsKeyguardShowing);
            bundle.putBoolean("aodShowing", mIsAodShowing);
            return bundle;
        }

        @Override
        public String toString() {
            return "KeyguardState{mDisplayId=" + mDisplayId +
                    ", mIsKeyguardShowing=" + mIsKeyguardShowing +
                    ", mIsAodShowing=" + mIsAodShowing +
                    '}';
        }
    }

}
