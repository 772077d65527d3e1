/*
 * Keeps a process-wide record of radio-off state changes and tags each one with its cause. A
 * caller about to change the state can register an expected change. An observed change that comes
 * within ten seconds and matches the expected on/off value takes that source; any other change
 * counts as user-triggered. Each accepted change becomes an immutable Snapshot, is stored in a
 * bounded history and is pushed to listeners after the lock is released. mLock guards the
 * expectation and the history, while the volatile current snapshot can be read without locking.
 */
package com.bytedance.radioservice.sns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RadioOffTracker {
    public static final long INVALID_TIMESTAMP_MILLIS = -1L;

    public static final int SOURCE_INITIAL_STATE = 0;
    public static final int SOURCE_USER = 1;
    public static final int SOURCE_AIRPORT_AUTO = 2;
    public static final int SOURCE_ELEVATOR_AUTO = 3;
    public static final int SOURCE_SUBWAY_AUTO = 4;
    public static final int SOURCE_UNKNOWN = 5;

    public interface Listener {
        void onRadioOffChanged(Snapshot snapshot);
    }

    public static final class Snapshot {
        public final boolean enabled;
        public final long changeTimestampMillis;

        public final int source;

        Snapshot(boolean enabled, long changeTimestampMillis, int source) {
            this.enabled = enabled;
            this.changeTimestampMillis = changeTimestampMillis;
            this.source = source;
        }

        public boolean isUserTriggered() {
            return source == SOURCE_USER;
        }
    }

    private static final long EXPECTED_CHANGE_MATCH_WINDOW_MILLIS = 10_000L;
    private static final int MAX_HISTORY_SIZE = 64;

    private static final RadioOffTracker sInstance = new RadioOffTracker();
    private final Object mLock = new Object();
    private volatile Snapshot mCurrentSnapshot;
    private ExpectedChange mPendingExpectedChange;
    private final ArrayList<Snapshot> mHistory = new ArrayList<>();
    /**
     * Copy-on-write, so dispatch can iterate without the lock while listeners are added or
     * removed.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    private RadioOffTracker() {
    }

    public static RadioOffTracker getInstance() {
        return sInstance;
    }

    public void registerListener(Listener listener) {
        if (listener == null) {
            return;
        }
        // addIfAbsent keeps one listener from being notified twice per change.
        mListeners.addIfAbsent(listener);
    }

    public void unregisterListener(Listener listener) {
        if (listener == null) {
            return;
        }
        mListeners.remove(listener);
    }

    /**
     * Only one expectation is held, so a new call replaces any earlier one.
     */
    public void recordExpectedChange(int source, boolean enabled, long timestampMillis) {
        synchronized (mLock) {
            mPendingExpectedChange = new ExpectedChange(source, enabled, normalizeTimestamp(timestampMillis));
        }
    }

    /**
     * Clears only when both source and on/off value match, so an expectation from a different
     * caller survives.
     */
    public void clearExpectedChange(int source, boolean enabled) {
        synchronized (mLock) {
            if (mPendingExpectedChange == null) {
                return;
            }
            if (mPendingExpectedChange.source == source && mPendingExpectedChange.enabled == enabled) {
                mPendingExpectedChange = null;
            }
        }
    }

    public void reset() {
        synchronized (mLock) {
            mCurrentSnapshot = null;
            mPendingExpectedChange = null;
            mHistory.clear();
        }
    }

    /**
     * Unlike reset, also drops every listener.
     */
    public void destroy() {
        reset();
        mListeners.clear();
    }

    /**
     * Sets the baseline only when no snapshot exists, so it never overwrites an observed state;
     * listeners are not notified.
     */
    public void initCurrentSystemAirplaneMode(boolean enabled, long timestampMillis) {
        synchronized (mLock) {
            if (mCurrentSnapshot != null) {
                return;
            }
            mCurrentSnapshot = new Snapshot(enabled, normalizeTimestamp(timestampMillis), SOURCE_INITIAL_STATE);
            appendHistoryLocked(mCurrentSnapshot);
        }
    }

    public void onObservedSystemAirplaneModeChanged(boolean enabled, long timestampMillis) {
        dispatchRadioOffChanged(enabled, timestampMillis);
    }

    public void onApiRadioOffStateChanged(boolean enabled, long timestampMillis) {
        dispatchRadioOffChanged(enabled, timestampMillis);
    }

    /**
     * The source is resolved before the duplicate check, so a repeat of the current state still
     * consumes a matching or stale expectation even though nothing is recorded.
     */
    private void dispatchRadioOffChanged(boolean enabled, long timestampMillis) {
        Snapshot snapshot;
        synchronized (mLock) {
            long normalizedTimestampMillis = normalizeTimestamp(timestampMillis);
            int source = resolveObservedSourceLocked(enabled, normalizedTimestampMillis);
            if (mCurrentSnapshot != null && mCurrentSnapshot.enabled == enabled) {
                return;
            }

            snapshot = new Snapshot(enabled, normalizedTimestampMillis, source);

            mCurrentSnapshot = snapshot;
            appendHistoryLocked(snapshot);
        }

        // Listeners run on the caller's thread after the lock is released, and all of them receive
        // the same Snapshot object.
        for (Listener listener : mListeners) {
            listener.onRadioOffChanged(snapshot);
        }
    }

    public Snapshot getCurrentSnapshot() {
        return mCurrentSnapshot;
    }

    /**
     * Both bounds are inclusive and results keep insertion order, covering at most the last 64
     * changes.
     */
    public List<Snapshot> querySnapshots(long startTimeMillis, long endTimeMillis) {
        ArrayList<Snapshot> snapshots = new ArrayList<>();
        synchronized (mLock) {
            for (Snapshot snapshot : mHistory) {
                if (snapshot.changeTimestampMillis < startTimeMillis || snapshot.changeTimestampMillis > endTimeMillis) {
                    continue;
                }
                snapshots.add(snapshot);
            }
        }
        return snapshots;
    }

    /**
     * Example: an expectation of SUBWAY_AUTO, enabled, at 1000 ms matches an enabled change at
     * 8000 ms (7000 apart) and returns SUBWAY_AUTO. At 12000 ms the gap is 11000, so the
     * expectation is discarded and USER is returned.
     */
    private int resolveObservedSourceLocked(boolean enabled, long timestampMillis) {
        ExpectedChange pendingExpectedChange = mPendingExpectedChange;
        if (pendingExpectedChange == null) {
            return SOURCE_USER;
        }
        if (Math.abs(timestampMillis - pendingExpectedChange.expectedTimestampMillis) > EXPECTED_CHANGE_MATCH_WINDOW_MILLIS) {
            mPendingExpectedChange = null;
            return SOURCE_USER;
        }
        // A mismatched on/off value keeps the expectation for a later matching change.
        if (pendingExpectedChange.enabled != enabled) {
            return SOURCE_USER;
        }
        int source = pendingExpectedChange.source;
        mPendingExpectedChange = null;
        return source;
    }

    /**
     * Adding a 65th entry drops the oldest, so at most 64 are kept.
     */
    private void appendHistoryLocked(Snapshot snapshot) {
        mHistory.add(snapshot);
        if (mHistory.size() > MAX_HISTORY_SIZE) {
            mHistory.remove(0);
        }
    }

    /**
     * Zero or negative timestamps are replaced with the current time.
     */
    private long normalizeTimestamp(long timestampMillis) {
        return timestampMillis > 0L ? timestampMillis : System.currentTimeMillis();
    }

    /**
     * Values outside the known constants also map to UNKNOWN, with the raw number kept in the
     * text.
     */
    public static String sourceToString(int source) {
        switch (source) {
            case SOURCE_INITIAL_STATE:
                return "INITIAL_STATE(" + source + ")";
            case SOURCE_USER:
                return "USER(" + source + ")";
            case SOURCE_AIRPORT_AUTO:
                return "AIRPORT_AUTO(" + source + ")";
            case SOURCE_ELEVATOR_AUTO:
                return "ELEVATOR_AUTO(" + source + ")";
            case SOURCE_SUBWAY_AUTO:
                return "SUBWAY_AUTO(" + source + ")";
            case SOURCE_UNKNOWN:
                return "UNKNOWN(" + source + ")";
            default:
                return "UNKNOWN(" + source + ")";
        }
    }

    private static final class ExpectedChange {
        final int source;
        final boolean enabled;
        final long expectedTimestampMillis;

        ExpectedChange(int source, boolean enabled, long expectedTimestampMillis) {
            this.source = source;
            this.enabled = enabled;
            this.expectedTimestampMillis = expectedTimestampMillis;
        }
    }
}
