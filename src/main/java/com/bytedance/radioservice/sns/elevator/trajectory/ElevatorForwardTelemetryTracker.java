/*
 * Keeps two separate diagnostic tracks under one lock and reduces each to a snapshot when the
 * elevator is entered. The path track keeps the highest-ranked prediction reason from
 * recordCandidate or recordPathState, plus a terminal reason from recordPredictionTerminated;
 * snapshotPathAtEnter prefers an active session, then a fresh terminal reason, then the fresh best
 * reason. The NR track gathers source, valid-sample, decay and blocked-reason evidence, which
 * snapshotNrAtEnter reduces to one reason. Both tracks age out through isExpired after three
 * minutes, and a timestamp earlier than the stored one also counts as expired.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

/**
 * Tracks the most advanced forward path-prediction reason and the NR decay
 * diagnosis, so that both can be reported as snapshots at elevator entry.
 */
public final class ElevatorForwardTelemetryTracker {

    public static final String PATH_REASON_NOT_EVALUATED = "no_prediction_evaluation";
    public static final String PATH_REASON_FEATURE_DISABLED = "feature_disabled";
    public static final String PATH_REASON_ELEVATOR_MODE_DISABLED = "elevator_mode_disabled";
    public static final String PATH_REASON_NO_PROFILE = "no_profile_recalled";
    public static final String PATH_REASON_QUERY_DWELL_PENDING = "query_dwell_pending";
    public static final String PATH_REASON_QUERY_CANCELLED_CELL_CHANGED = "query_cancelled_cell_changed";
    public static final String PATH_REASON_QUERY_FAILED = "query_failed";
    public static final String PATH_REASON_SESSION_START_REJECTED = "prediction_session_start_rejected";
    public static final String PATH_REASON_TURNED_AWAY = "prediction_turned_away_before_enter";
    public static final String PATH_REASON_EXPIRED = "prediction_expired_before_enter";
    public static final String PATH_REASON_CAE_EXPIRED = "cae_evidence_expired_before_enter";
    public static final String PATH_REASON_CAE_REVOKED = "cae_evidence_revoked_before_enter";
    public static final String PATH_REASON_CONTEXT_RESET = "prediction_context_reset_before_enter";

    public static final String NR_REASON_NONE = "none";
    public static final String NR_REASON_FEATURE_DISABLED = "feature_disabled";
    public static final String NR_REASON_NO_SOURCE = "no_active_prediction_source";
    public static final String NR_REASON_NO_VALID_SAMPLE = "no_valid_nr_sample";
    public static final String NR_REASON_WEAK_THRESHOLD = "weak_rsrp_threshold_not_met";
    public static final String NR_REASON_WEAK_HOLD = "weak_hold_not_completed";
    public static final String NR_REASON_DROP_THRESHOLD = "drop_threshold_not_met";
    public static final String NR_REASON_SIGNAL_RECOVERED = "signal_recovered_before_hold";
    public static final String NR_REASON_INVALID_RSRP = "invalid_nr_rsrp";
    public static final String NR_REASON_INVALID_CELL = "invalid_serving_cell";
    public static final String NR_REASON_CELL_CHANGED = "serving_cell_changed_during_detection";
    public static final String NR_REASON_NOT_SERVING_NR = "not_serving_nr";

    /**
     * 180_000 ms. isExpired compares with a strict greater-than, so evidence exactly this old
     * still counts as fresh.
     */
    public static final long MAX_DIAGNOSTIC_AGE_MS = 3L * 60L * 1000L;

    private String mBestPathReason = PATH_REASON_NOT_EVALUATED;
    private int mBestPathRank;
    /**
     * A value of -1 means there is no evidence, and isExpired treats any negative timestamp as
     * expired.
     */
    private long mBestPathElapsedMs = -1L;
    private String mPredictionTerminalReason = "";
    private long mPredictionTerminalElapsedMs = -1L;

    private boolean mNrSourceSeen;
    private boolean mNrValidSampleSeen;
    private boolean mNrRapidDecayTriggered;
    private String mNrBlockedReason = "";
    /**
     * Set to Integer.MAX_VALUE once rapid decay triggers, so no blocked reason can outrank the
     * trigger until the NR track resets.
     */
    private int mNrBlockedRank;
    private long mNrLastEvidenceElapsedMs = -1L;

    /** Clears all prediction diagnostics. */
    public synchronized void reset() {
        mBestPathReason = PATH_REASON_NOT_EVALUATED;
        mBestPathRank = 0;
        mBestPathElapsedMs = -1L;
        mPredictionTerminalReason = "";
        mPredictionTerminalElapsedMs = -1L;
        mNrSourceSeen = false;
        mNrValidSampleSeen = false;
        mNrRapidDecayTriggered = false;
        mNrBlockedReason = "";
        mNrBlockedRank = 0;
        mNrLastEvidenceElapsedMs = -1L;
    }

    /** Preserves the most advanced path-stage diagnosis rather than the last scan. */
    public synchronized void recordPathState(String reason,
                                             int rank,
                                             long elapsedMs) {
        if (reason == null || reason.isEmpty()) {
            return;
        }
        // Any path state at or after a recorded termination wipes the terminal reason and the best
        // path. The rank comparison below then starts again from zero.
        clearTerminatedBeforeFreshState(elapsedMs);
        // Equal ranks replace the stored reason, so the later one wins a tie. A stale or missing
        // best reason is replaced by any rank, even a lower one.
        if (rank >= mBestPathRank || isExpired(mBestPathElapsedMs, elapsedMs)) {
            mBestPathReason = reason;
            // A negative rank is stored as 0.
            mBestPathRank = Math.max(0, rank);
            mBestPathElapsedMs = elapsedMs;
        }
    }

    /** Rank favours structure qualification, then matched nodes, exact matches and observation span. */
    public synchronized void recordCandidate(ForwardElevatorApproachResult candidate,
                                             long elapsedMs) {
        if (candidate == null || "NONE".equals(candidate.stage)) {
            return;
        }
        // Worked example: a structure-qualified candidate with 3 matched nodes, 2 exact matches
        // and a 45_500 ms span ranks 1_000_000 + 30_000 + 2_000 + 45 = 1_032_045.
        int structural = candidate.structureQualified ? 1_000_000 : 0;
        int signalMatch = Math.min(99, candidate.matchedNodeCount) * 10_000;
        int continuity = Math.min(99, candidate.exactMatchedNodeCount) * 1_000;
        // Integer division truncates the span to whole seconds, capped at 999.
        int timing = Math.min(999, (int) (candidate.observationSpanMs / 1_000L));
        recordPathState(candidate.predictionReason,
                structural + signalMatch + continuity + timing,
                elapsedMs);
    }

    /** A newly accepted session invalidates any old turned-away/expired diagnosis. */
    public synchronized void recordPredictionStarted(long elapsedMs) {
        mPredictionTerminalReason = "";
        mPredictionTerminalElapsedMs = -1L;
        // Only the timestamp is refreshed. The stored best reason and rank stay, and remain fresh
        // for another three minutes from the session start.
        mBestPathElapsedMs = elapsedMs;
    }

    public synchronized void recordPredictionTerminated(String reason,
                                                        long elapsedMs) {
        if (reason == null || reason.isEmpty()) {
            return;
        }
        // Overwrites any earlier terminal reason but leaves the best path alone. The next
        // recordPathState at or after this time clears both.
        mPredictionTerminalReason = reason;
        mPredictionTerminalElapsedMs = elapsedMs;
    }

    /**
     * Precedence: the feature flag, then elevator mode, then an active non-NONE session (the only
     * success), then a fresh terminal reason, then the fresh best path reason, then
     * PATH_REASON_NOT_EVALUATED.
     */
    public synchronized PathSnapshot snapshotPathAtEnter(boolean featureEnabled,
                                                         boolean elevatorMode,
                                                         boolean sessionActive,
                                                         ForwardElevatorApproachResult active,
                                                         long sessionStartElapsedMs,
                                                         long enterElapsedMs) {
        if (!featureEnabled) {
            return new PathSnapshot(false, PATH_REASON_FEATURE_DISABLED, -1L);
        }
        if (!elevatorMode) {
            return new PathSnapshot(false, PATH_REASON_ELEVATOR_MODE_DISABLED, -1L);
        }
        if (sessionActive && active != null && !"NONE".equals(active.stage)) {
            String label = active.predictionReason;
            if (label == null || label.isEmpty()) {
                // Fallback label for an active result that carries no prediction reason, chosen by
                // its match mode.
                label = "CONFIRMED_TWO_CELL".equals(active.matchMode)
                        ? "confirmed_two_cell_path_qualified"
                        : "standard_path_qualified";
            }
            // Example: a session start of 10_000 and an entry at 14_500 give a lead of 4_500. A
            // negative start gives 0, and an entry earlier than the start is clamped to 0.
            long leadMs = sessionStartElapsedMs >= 0L
                    ? Math.max(0L, enterElapsedMs - sessionStartElapsedMs)
                    : 0L;
            return new PathSnapshot(true, label, leadMs);
        }
        // A terminal reason older than three minutes is skipped, so the check falls through to the
        // best path reason.
        if (!mPredictionTerminalReason.isEmpty() && !isExpired(mPredictionTerminalElapsedMs, enterElapsedMs)) {
            return new PathSnapshot(false, mPredictionTerminalReason, -1L);
        }
        if (!isExpired(mBestPathElapsedMs, enterElapsedMs)) {
            return new PathSnapshot(false, mBestPathReason, -1L);
        }
        return new PathSnapshot(false, PATH_REASON_NOT_EVALUATED, -1L);
    }

    public synchronized void recordNrSourceStarted(long elapsedMs) {
        // Evidence older than three minutes is dropped before the new fact is added, so flags from
        // an earlier episode are not mixed in. Before any evidence exists, the -1 timestamp makes
        // this a plain reset.
        resetNrIfExpired(elapsedMs);
        mNrSourceSeen = true;
        mNrLastEvidenceElapsedMs = elapsedMs;
    }

    public synchronized void resetNr() {
        mNrSourceSeen = false;
        mNrValidSampleSeen = false;
        mNrRapidDecayTriggered = false;
        mNrBlockedReason = "";
        mNrBlockedRank = 0;
        mNrLastEvidenceElapsedMs = -1L;
    }

    public synchronized void recordNrValidSample(long elapsedMs) {
        resetNrIfExpired(elapsedMs);
        mNrSourceSeen = true;
        mNrValidSampleSeen = true;
        mNrLastEvidenceElapsedMs = elapsedMs;
    }

    public synchronized void recordNrBlocked(String reason,
                                             int rank,
                                             long elapsedMs) {
        resetNrIfExpired(elapsedMs);
        // After a trigger, blocked reasons are ignored. The expiry reset above has already run
        // even when the call returns here.
        if (mNrRapidDecayTriggered || reason == null || reason.isEmpty()) {
            return;
        }
        mNrSourceSeen = true;
        mNrLastEvidenceElapsedMs = elapsedMs;
        // The highest-ranked blocked reason is kept, and a tie goes to the latest one.
        if (rank >= mNrBlockedRank) {
            mNrBlockedReason = reason;
            mNrBlockedRank = Math.max(0, rank);
        }
    }

    public synchronized void recordNrRapidDecayTriggered(long elapsedMs) {
        resetNrIfExpired(elapsedMs);
        mNrSourceSeen = true;
        mNrValidSampleSeen = true;
        mNrRapidDecayTriggered = true;
        mNrBlockedReason = NR_REASON_NONE;
        mNrBlockedRank = Integer.MAX_VALUE;
        mNrLastEvidenceElapsedMs = elapsedMs;
    }

    public synchronized NrSnapshot snapshotNrAtEnter(boolean featureEnabled, long elapsedMs) {
        if (!featureEnabled) {
            return new NrSnapshot(false, NR_REASON_FEATURE_DISABLED);
        }
        resetNrIfExpired(elapsedMs);
        // Order of checks: a trigger wins, then a missing source, then a recorded blocker, then
        // the sample-based fallback below.
        if (mNrRapidDecayTriggered) {
            return new NrSnapshot(true, NR_REASON_NONE);
        }
        if (!mNrSourceSeen) {
            return new NrSnapshot(false, NR_REASON_NO_SOURCE);
        }
        if (!mNrBlockedReason.isEmpty()) {
            return new NrSnapshot(false, mNrBlockedReason);
        }
        // The source was seen with no blocker. If a valid sample arrived, the drop threshold was
        // not met; otherwise no valid sample was seen.
        return new NrSnapshot(false,
                mNrValidSampleSeen ? NR_REASON_DROP_THRESHOLD : NR_REASON_NO_VALID_SAMPLE);
    }

    private void clearTerminatedBeforeFreshState(long elapsedMs) {
        // Runs only when a termination is recorded and the new time is not earlier than it.
        if (mPredictionTerminalElapsedMs < 0L || elapsedMs < mPredictionTerminalElapsedMs) {
            return;
        }
        mPredictionTerminalReason = "";
        mPredictionTerminalElapsedMs = -1L;
        mBestPathReason = PATH_REASON_NOT_EVALUATED;
        mBestPathRank = 0;
        mBestPathElapsedMs = -1L;
    }

    private void resetNrIfExpired(long elapsedMs) {
        if (isExpired(mNrLastEvidenceElapsedMs, elapsedMs)) {
            resetNr();
        }
    }

    /**
     * Example: with a last time of 1_000, a time of 181_000 is a 180_000 difference and still
     * fresh, while 181_001 is expired. A time earlier than the last time is also expired.
     */
    private static boolean isExpired(long lastElapsedMs, long elapsedMs) {
        return lastElapsedMs < 0L
                || elapsedMs < lastElapsedMs
                || elapsedMs - lastElapsedMs > MAX_DIAGNOSTIC_AGE_MS;
    }

    /**
     * leadTimeMs is 0 or more only when succeeded is true. Every failed snapshot carries -1.
     */
    public static final class PathSnapshot {
        public final boolean succeeded;
        public final String reason;
        public final long leadTimeMs;

        PathSnapshot(boolean succeeded, String reason, long leadTimeMs) {
            this.succeeded = succeeded;
            this.reason = reason;
            this.leadTimeMs = leadTimeMs;
        }
    }

    /**
     * triggered is true only together with NR_REASON_NONE.
     */
    public static final class NrSnapshot {
        public final boolean triggered;
        public final String blockedReason;

        NrSnapshot(boolean triggered, String blockedReason) {
            this.triggered = triggered;
            this.blockedReason = blockedReason;
        }
    }
}
