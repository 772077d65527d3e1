/*
 * Tracks outstanding command acknowledgements by integer token and resolves each tracked record
 * into a success or failure outcome. track() registers a pending record whose deadline is the
 * configured ACK timeout, capped by the session's lease. onAck() removes the matching record and
 * checks its command and slot. An ACK that arrives before its track() call is cached for up to 30
 * seconds and consumed when that token is tracked. A sweep posted on the main looper fails overdue
 * records as timeouts. Maps and the schedule marker are guarded by mLock, while completions are
 * built under the lock and delivered after it is released, updating the session and then calling
 * the listener.
 */
package com.bytedance.radioservice.sns.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class HstCommandAckTracker {
    public static final String COMMAND_L2NR_SELECTION = "l2nr_selection";
    public static final String COMMAND_DATA_STALL = "data_stall";
    public static final String COMMAND_NR_DUBIOUS = "nr_dubious";
    public static final String COMMAND_LTE_DUBIOUS = "lte_dubious";
    public static final String COMMAND_SYSTEM_SELECTION_PREF = "system_selection_pref";
    public static final String COMMAND_PREFERRED_CELL_LIST = "preferred_cell_list";

    private static final String TAG = "HstCommandAckTracker";
    /**
     * When the pending map grows past this size, the oldest-inserted record is failed with reason
     * "ack_pending_overflow".
     */
    private static final int MAX_PENDING_RECORDS = 1024;
    /**
     * Once more than this many early ACKs are cached, the oldest-inserted ones are dropped and
     * each drop counts as a stale ACK.
     */
    private static final int MAX_EARLY_ACK_RECORDS = 16;
    /**
     * Caps how many recently completed tokens are remembered for late-ACK detection; the
     * oldest-inserted are dropped first.
     */
    private static final int MAX_COMPLETED_TOKEN_RECORDS = 64;
    /**
     * Shared age limit for cached early ACKs and for remembered completed tokens, on the
     * elapsedRealtime clock.
     */
    private static final long EARLY_ACK_TTL_MS = 30L * 1000L;
    private static final HstCommandAckTracker sInstance = new HstCommandAckTracker();

    private final Object mLock = new Object();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order matters: the first iterator entry is treated as the eldest for overflow
     * eviction, and replacing an existing key keeps its original position.
     */
    private final LinkedHashMap<Integer, AckRecord> mPendingRecords = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, EarlyAckRecord> mEarlyAckRecords = new LinkedHashMap<>();
    /**
     * Maps a token to the elapsedRealtime at which it was completed, so an ACK for it within the
     * TTL is counted as late instead of cached as early.
     */
    private final LinkedHashMap<Integer, Long> mCompletedTokens = new LinkedHashMap<>();
    /**
     * Incremented for each delivered completion that is not a success: failed ACKs, mismatches,
     * timeouts, replacements, overflow and disconnects.
     */
    private final AtomicInteger mAckFailureCount = new AtomicInteger();
    /**
     * Counts negative-token ACKs, late ACKs for completed tokens, and early ACKs dropped by expiry
     * or eviction.
     */
    private final AtomicInteger mStaleAckCount = new AtomicInteger();
    private final AtomicInteger mTimeoutCount = new AtomicInteger();
    /**
     * Deadline for which the sweep is currently posted; Long.MAX_VALUE means no sweep is expected.
     */
    private long mScheduledTimeoutElapsedMs = Long.MAX_VALUE;

    private final Runnable mTimeoutSweepRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // Cleared under the lock because this posted run has fired;
                // collectExpiredCompletions then sets it again from the remaining records.
                mScheduledTimeoutElapsedMs = Long.MAX_VALUE;
            }
            // Expired records are collected under the lock but delivered here after release, on
            // the main looper thread.
            completeAll(collectExpiredCompletions(SystemClock.elapsedRealtime()));
        }
    };

    private HstCommandAckTracker() {
    }

    public static HstCommandAckTracker getInstance() {
        return sInstance;
    }

    public void track(int token,
                      String command,
                      int slotId,
                      HstControlSession session,
                      Listener listener) {
        // A negative token, null session or null listener is ignored silently, without marking the
        // session pending.
        if (token < 0 || session == null || listener == null) {
            return;
        }

        // Marked before the lock so an immediately matched early ACK below overwrites this with
        // its final result.
        session.markAckPending();

        Completion replaced = null;
        Completion overflow = null;
        Completion earlyCompletion = null;
        synchronized (mLock) {
            long now = SystemClock.elapsedRealtime();
            pruneEarlyLocked(now);
            pruneCompletedLocked(now);
            // Forgetting the token lets a reused token be acknowledged again instead of being
            // treated as a late ACK.
            mCompletedTokens.remove(token);

            // Example with a configured timeout of 5000: now 100000 gives 105000; a lease deadline
            // of 103000 lowers it to 103000, while a lease deadline of 0 or one already passed is
            // ignored.
            long timeoutDeadline = now + HstConfig.getLong(HstConfigContract.COMMAND_ACK_TIMEOUT);
            long deadline = timeoutDeadline;
            if (session.leaseDeadlineElapsedMs > now) {
                deadline = Math.min(session.leaseDeadlineElapsedMs, deadline);
            }
            AckRecord record = new AckRecord(token, command, slotId, session, listener, deadline);
            EarlyAckRecord early = mEarlyAckRecords.remove(token);
            // A cached ACK for this token completes the record at once; it never enters the
            // pending map, so no sweep is scheduled for it.
            if (early != null) {
                earlyCompletion = completionForAck(record, early.command, early.slotId, early.success);
            } else {
                // A duplicate token replaces the older record, which is then failed with
                // "ack_token_replaced" after the lock is released.
                AckRecord previous = mPendingRecords.put(token, record);
                if (previous != null) {
                    Log.w(TAG, "replace pending ACK token=" + token
                            + ", oldCommand=" + previous.command);
                    replaced = new Completion(previous, false, "ack_token_replaced");
                }
                // Only one record is added per call, so at most one eviction is needed to get back
                // under the cap.
                if (mPendingRecords.size() > MAX_PENDING_RECORDS) {
                    Iterator<Map.Entry<Integer, AckRecord>> iterator = mPendingRecords.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<Integer, AckRecord> eldest = iterator.next();
                        iterator.remove();
                        overflow = new Completion(eldest.getValue(), false, "ack_pending_overflow");
                    }
                }
                // When this is the only pending record, any stored marker refers to records no
                // longer pending; resetting it lets the next call post a sweep for this deadline
                // even if it is later.
                if (mPendingRecords.size() == 1) {
                    mScheduledTimeoutElapsedMs = Long.MAX_VALUE;
                }
                scheduleEarlierTimeoutLocked(now, deadline);
            }
        }
        // Delivery happens outside mLock because complete() takes the lock itself and then runs
        // listener code; null completions are skipped.
        complete(replaced);
        complete(overflow);
        complete(earlyCompletion);
    }

    public void onAck(String command, int slotId, int token, boolean success) {
        // Negative tokens can never match a tracked record, since track() rejects them, so they
        // are counted as stale and dropped.
        if (token < 0) {
            mStaleAckCount.incrementAndGet();
            Log.w(TAG, "ignore invalid ACK token, command=" + command + ", slotId=" + slotId);
            return;
        }

        AckRecord record;
        synchronized (mLock) {
            long now = SystemClock.elapsedRealtime();
            pruneEarlyLocked(now);
            pruneCompletedLocked(now);
            record = mPendingRecords.remove(token);
            if (record == null) {
                // The token finished within the last 30 seconds, so this ACK is late and is not
                // cached.
                if (mCompletedTokens.containsKey(token)) {
                    mStaleAckCount.incrementAndGet();
                    Log.w(TAG, "ignore late ACK token=" + token + ", command=" + command);
                } else {
                    // ACK arrived before the command was tracked; keep it for a later track() call
                    putEarlyAckLocked(token, new EarlyAckRecord(command, slotId, success, now));
                    Log.d(TAG, "cache early ACK token=" + token + ", command=" + command
                            + ", slotId=" + slotId + ", success=" + success);
                }
            }
            // Only when the removed record owned the posted deadline does the sweep need
            // recomputing; otherwise the posted deadline is still the earliest or earlier.
            if (record != null && record.deadlineElapsedMs == mScheduledTimeoutElapsedMs) {
                rescheduleTimeoutSweepLocked(now);
            }
        }
        // The record was removed under the lock, so no other path can complete it; null command is
        // treated as an empty string in the match.
        Completion completion = record == null ? null : completionForAck(record, command, slotId, success);
        complete(completion);
    }

    /**
     * Fails every pending record with reason "transport_disconnected:" plus the given reason, and
     * drops cached early ACKs without counting them as stale. The completed-token memory is
     * cleared, but delivering the failures below records those tokens as completed again.
     */
    public void onTransportDisconnected(String reason) {
        List<Completion> completions = new ArrayList<>();
        synchronized (mLock) {
            mHandler.removeCallbacks(mTimeoutSweepRunnable);
            mScheduledTimeoutElapsedMs = Long.MAX_VALUE;
            for (AckRecord record : mPendingRecords.values()) {
                completions.add(new Completion(record, false, "transport_disconnected:" + reason));
            }
            mPendingRecords.clear();
            mEarlyAckRecords.clear();
            mCompletedTokens.clear();
        }
        completeAll(completions);
    }

    public int getPendingCount() {
        // Runs the expiry sweep synchronously first, so overdue records are delivered as timeouts
        // on the calling thread and excluded from the count.
        completeAll(collectExpiredCompletions(SystemClock.elapsedRealtime()));
        synchronized (mLock) {
            return mPendingRecords.size();
        }
    }

    public int getAckFailureCount() {
        return mAckFailureCount.get();
    }

    public int getStaleAckCount() {
        return mStaleAckCount.get();
    }

    public int getTimeoutCount() {
        return mTimeoutCount.get();
    }

    private Completion completionForAck(AckRecord record,
                                        String command,
                                        int slotId,
                                        boolean success) {
        // A null ACK command compares as an empty string, matching a record tracked with a null or
        // empty command.
        boolean commandMatched = record.command.equals(command == null ? "" : command);
        // A negative slot on either side acts as a wildcard that matches any slot.
        boolean slotMatched = record.slotId < 0 || slotId < 0 || record.slotId == slotId;

        if (!commandMatched) {
            Log.w(TAG, "ACK command mismatch token=" + record.token
                    + ", expected=" + record.command + ", actual=" + command);
        }
        if (!slotMatched) {
            Log.w(TAG, "ACK slot mismatch token=" + record.token
                    + ", expected=" + record.slotId + ", actual=" + slotId);
        }

        boolean accepted = success && commandMatched && slotMatched;
        // Reason precedence is command mismatch, then slot mismatch, then success or failure.
        // Example: record slot 0, ACK slot 1 with success true gives accepted false and
        // "ack_slot_mismatch".
        String reason = !commandMatched ? "ack_command_mismatch"
                : !slotMatched ? "ack_slot_mismatch"
                : accepted ? "ack_success" : "ack_failed";
        return new Completion(record, accepted, reason);
    }

    private void putEarlyAckLocked(int token, EarlyAckRecord record) {
        // Re-caching an already cached token replaces its value but keeps its insertion position.
        // Example: caching a 17th distinct token evicts the first one cached.
        mEarlyAckRecords.put(token, record);
        while (mEarlyAckRecords.size() > MAX_EARLY_ACK_RECORDS) {
            Iterator<Map.Entry<Integer, EarlyAckRecord>> iterator = mEarlyAckRecords.entrySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
            mStaleAckCount.incrementAndGet();
        }
    }

    private void pruneEarlyLocked(long now) {
        Iterator<Map.Entry<Integer, EarlyAckRecord>> iterator = mEarlyAckRecords.entrySet().iterator();
        while (iterator.hasNext()) {
            EarlyAckRecord record = iterator.next().getValue();
            // An entry survives only if 0 <= age < 30000 ms; a receive time later than now is also
            // treated as invalid and dropped.
            if (now >= record.receivedElapsedMs
                    && now - record.receivedElapsedMs < EARLY_ACK_TTL_MS) {
                continue;
            }
            iterator.remove();
            mStaleAckCount.incrementAndGet();
        }
    }

    private void pruneCompletedLocked(long now) {
        Iterator<Map.Entry<Integer, Long>> iterator = mCompletedTokens.entrySet().iterator();
        while (iterator.hasNext()) {
            long completedAt = iterator.next().getValue();
            // Same age window as for early ACKs, but dropping a completed token is not counted
            // anywhere.
            if (now >= completedAt && now - completedAt < EARLY_ACK_TTL_MS) {
                continue;
            }
            iterator.remove();
        }
    }

    private void markCompletedLocked(int token, long elapsedRealtime) {
        mCompletedTokens.put(token, elapsedRealtime);
        // Tokens re-added after track() removed them land at the end, so eviction removes the
        // token completed longest ago.
        while (mCompletedTokens.size() > MAX_COMPLETED_TOKEN_RECORDS) {
            Iterator<Map.Entry<Integer, Long>> iterator = mCompletedTokens.entrySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private List<Completion> collectExpiredCompletions(long now) {
        List<Completion> completions = new ArrayList<>();
        synchronized (mLock) {
            Iterator<Map.Entry<Integer, AckRecord>> iterator = mPendingRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                AckRecord record = iterator.next().getValue();
                // The deadline is inclusive: a record whose deadline equals now is timed out.
                if (now >= record.deadlineElapsedMs) {
                    iterator.remove();
                    completions.add(new Completion(record, false, "ack_timeout"));
                    mTimeoutCount.incrementAndGet();
                }
            }
            pruneEarlyLocked(now);
            // Removes any posted sweep and posts one for the earliest remaining deadline, or none
            // if nothing is pending.
            rescheduleTimeoutSweepLocked(now);
        }
        return completions;
    }

    private void scheduleEarlierTimeoutLocked(long now, long deadline) {
        // Only moves the sweep earlier; a later deadline is picked up when the existing sweep runs
        // and reschedules.
        if (deadline >= mScheduledTimeoutElapsedMs) {
            return;
        }
        mHandler.removeCallbacks(mTimeoutSweepRunnable);
        mScheduledTimeoutElapsedMs = deadline;
        // A deadline already in the past is clamped to a zero delay so the sweep runs as soon as
        // the looper gets to it.
        mHandler.postDelayed(mTimeoutSweepRunnable, Math.max(0L, deadline - now));
    }

    private void rescheduleTimeoutSweepLocked(long now) {
        mHandler.removeCallbacks(mTimeoutSweepRunnable);
        long next = Long.MAX_VALUE;
        // Linear scan over all pending records, bounded by MAX_PENDING_RECORDS.
        for (AckRecord record : mPendingRecords.values()) {
            next = Math.min(next, record.deadlineElapsedMs);
        }
        mScheduledTimeoutElapsedMs = next;
        if (next != Long.MAX_VALUE) {
            mHandler.postDelayed(mTimeoutSweepRunnable, Math.max(0L, next - now));
        }
    }

    private void completeAll(List<Completion> completions) {
        if (completions == null) {
            return;
        }
        for (Completion completion : completions) {
            complete(completion);
        }
    }

    private void complete(Completion completion) {
        if (completion == null || completion.record == null) {
            return;
        }
        // Order per completion: count failure, remember the token as completed, update the
        // session, then call the listener.
        if (!completion.success) {
            mAckFailureCount.incrementAndGet();
        }
        synchronized (mLock) {
            markCompletedLocked(completion.record.token, SystemClock.elapsedRealtime());
        }
        completion.record.session.markAckResult(completion.success, completion.reason);
        // Listener exceptions are logged and swallowed so the rest of a completeAll batch is still
        // delivered.
        try {
            completion.record.mListener.onCommandAck(completion.record, completion.success, completion.reason);
        } catch (Throwable throwable) {
            Log.e(TAG, "ACK listener failed token=" + completion.record.token
                    + ", command=" + completion.record.command, throwable);
        }
    }

    public interface Listener {
        void onCommandAck(AckRecord record, boolean success, String reason);
    }

    /**
     * Carries an outcome from inside the lock to delivery after the lock is released.
     */
    private static final class Completion {
        final AckRecord record;
        final boolean success;
        final String reason;

        Completion(AckRecord record, boolean success, String reason) {
            this.record = record;
            this.success = success;
            this.reason = reason;
        }
    }

    private static final class EarlyAckRecord {
        final String command;
        final int slotId;
        final boolean success;
        final long receivedElapsedMs;

        EarlyAckRecord(String command, int slotId, boolean success, long receivedElapsedMs) {
            // Normalized to an empty string so it can be compared against a tracked command in
            // completionForAck.
            this.command = command == null ? "" : command;
            this.slotId = slotId;
            this.success = success;
            this.receivedElapsedMs = receivedElapsedMs;
        }
    }

    /**
     * Passed to listeners with public read-only fields; only the tracker can construct it, and the
     * listener is kept private so only the tracker calls it.
     */
    public static final class AckRecord {
        public final int token;
        public final String command;
        public final int slotId;
        public final HstControlSession session;
        public final long deadlineElapsedMs;
        private final Listener mListener;

        private AckRecord(int token,
                          String command,
                          int slotId,
                          HstControlSession session,
                          Listener listener,
                          long deadlineElapsedMs) {
            this.token = token;
            this.command = command == null ? "" : command;
            this.slotId = slotId;
            this.session = session;
            this.deadlineElapsedMs = deadlineElapsedMs;
            this.mListener = listener;
        }
    }
}
