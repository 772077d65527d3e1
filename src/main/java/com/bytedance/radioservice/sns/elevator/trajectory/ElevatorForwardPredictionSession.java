/*
 * Tracks one forward elevator-approach prediction from a qualified trigger until it is cleared.
 * `start` records the trigger and its time, and refuses while a session is already active. Later
 * results for the same trigger profile may replace the latest match, refresh the last-evidence
 * time, or signal a turn-away. The validity window comes from the latest match's ETA, clamped to
 * 90–180 seconds. All state is guarded by the instance lock, and `clear` must run before a new
 * trigger can start.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

public final class ElevatorForwardPredictionSession {

    public static final long MIN_VALIDITY_WINDOW_MS = 90000L;
    public static final long MAX_VALIDITY_WINDOW_MS = 180000L;
    public static final long ETA_GRACE_MS = 45000L;
    /**
     * Depth 1 is handled by `holdForEntranceTailReselection`; only depth 2 or more counts toward
     * turning away.
     */
    static final int MIN_TURN_AWAY_BACKTRACK_DEPTH = 2;

    private ForwardElevatorApproachResult mTriggerMatch =
            ForwardElevatorApproachResult.NONE;
    private ForwardElevatorApproachResult mLatestMatch =
            ForwardElevatorApproachResult.NONE;
    /**
     * -1 in either time field means no session; `isActive` checks the trigger time against this.
     */
    private long mTriggerElapsedMs = -1L;
    private long mLastEvidenceElapsedMs = -1L;

    /**
     * Expects a non-negative elapsed time. A negative value would leave `isActive` false even
     * though the trigger fields are set.
     */
    public boolean start(ForwardElevatorApproachResult trigger,
                         long nowElapsedMs) {
        synchronized (this) {
            if (isActive() || !isValidTrigger(trigger)) {
                return false;
            }
            mTriggerMatch = trigger;
            mLatestMatch = trigger;
            mTriggerElapsedMs = nowElapsedMs;
            mLastEvidenceElapsedMs = nowElapsedMs;
            return true;
        }
    }

    public synchronized boolean isActive() {
        return mTriggerElapsedMs >= 0L
                && !mTriggerMatch.profileId.isEmpty();
    }

    public synchronized boolean matchesProfile(ForwardElevatorApproachResult result) {
        return result != null && matchesProfile(result.profileId);
    }

    /**
     * Compares against the trigger's profile, not the latest match's, so the session stays bound
     * to the profile it started with.
     */
    public synchronized boolean matchesProfile(String profileId) {
        return isActive() && profileId != null && !profileId.isEmpty()
                && mTriggerMatch.profileId.equals(profileId);
    }

    /**
     * Replaces the latest match without touching the evidence time, so an unqualified update does
     * not lengthen the session's evidence freshness.
     */
    public boolean updateIfSameProfile(ForwardElevatorApproachResult result) {
        synchronized (this) {
            if (!matchesProfile(result)) {
                return false;
            }
            mLatestMatch = result;
            return true;
        }
    }

    public boolean updateQualifiedIfSameProfile(ForwardElevatorApproachResult result,
                                                long nowElapsedMs) {
        synchronized (this) {
            if (!matchesProfile(result) || !result.shadowQualified) {
                return false;
            }
            mLatestMatch = result;
            // Using `Math.max` keeps the evidence time from moving backward if an older timestamp
            // arrives late.
            mLastEvidenceElapsedMs = Math.max(mLastEvidenceElapsedMs, nowElapsedMs);
            return true;
        }
    }

    /**
     * Counts an unqualified depth-1 result as evidence only when the latest stage is IMMINENT and
     * the route position has not dropped. The latest match itself is kept. For example, latest
     * IMMINENT at position 5 with a result at 5 refreshes the evidence; a result at 4 returns
     * false.
     */
    public boolean holdForEntranceTailReselection(ForwardElevatorApproachResult result,
                                                  long nowElapsedMs) {
        synchronized (this) {
            if (!matchesProfile(result) || result.shadowQualified
                    || result.backtrackDepth != 1
                    || !"IMMINENT".equals(mLatestMatch.stage)
                    || result.currentRoutePosition < mLatestMatch.currentRoutePosition) {
                return false;
            }
            mLastEvidenceElapsedMs = Math.max(mLastEvidenceElapsedMs, nowElapsedMs);
            return true;
        }
    }

    public synchronized boolean shouldTurnAway(ForwardElevatorApproachResult result) {
        return matchesProfile(result)
                && !result.shadowQualified
                && result.backtrackDepth >= MIN_TURN_AWAY_BACKTRACK_DEPTH;
    }

    public synchronized String getTriggerProfileId() {
        return isActive() ? mTriggerMatch.profileId : "";
    }

    public synchronized long getTriggerElapsedMs() {
        return mTriggerElapsedMs;
    }

    /**
     * Returns 0 when inactive, and clamps to 0 if the clock reading is earlier than the trigger.
     */
    public synchronized long getAgeMs(long nowElapsedMs) {
        return isActive() ? Math.max(0L, nowElapsedMs - mTriggerElapsedMs) : 0L;
    }

    /**
     * Measured from the trigger time or the latest evidence refresh, whichever came later.
     */
    public synchronized long getEvidenceAgeMs(long nowElapsedMs) {
        return isActive()
                ? Math.max(0L, nowElapsedMs - mLastEvidenceElapsedMs)
                : 0L;
    }

    public synchronized long getValidityWindowMs() {
        return calculateValidityWindowMs(mLatestMatch);
    }

    /**
     * Worked example: ETA 60000 plus 45000 gives 105000, which is kept. ETA 20000 gives 65000,
     * raised to 90000. ETA 200000 gives 245000, cut to 180000. An unusable ETA gives 90000.
     */
    public static long calculateValidityWindowMs(ForwardElevatorApproachResult result) {
        if (!hasUsableEta(result)) {
            return MIN_VALIDITY_WINDOW_MS;
        }
        // Saturate instead of overflowing when adding the grace period.
        long etaWindow = result.estimatedEtaMs > Long.MAX_VALUE - ETA_GRACE_MS
                ? Long.MAX_VALUE
                : result.estimatedEtaMs + ETA_GRACE_MS;
        return Math.max(
                MIN_VALIDITY_WINDOW_MS,
                Math.min(MAX_VALIDITY_WINDOW_MS, etaWindow));
    }

    public synchronized ForwardElevatorApproachResult getTriggerMatch() {
        return mTriggerMatch;
    }

    public synchronized ForwardElevatorApproachResult getLatestMatch() {
        return mLatestMatch;
    }

    public synchronized void clear() {
        mTriggerMatch = ForwardElevatorApproachResult.NONE;
        mLatestMatch = ForwardElevatorApproachResult.NONE;
        mTriggerElapsedMs = -1L;
        mLastEvidenceElapsedMs = -1L;
    }

    /**
     * A trigger must be shadow-qualified, carry a profile id and have a stage other than "NONE".
     */
    private static boolean isValidTrigger(ForwardElevatorApproachResult result) {
        return result != null
                && result.shadowQualified
                && !result.profileId.isEmpty()
                && !"NONE".equals(result.stage);
    }

    /**
     * An ETA is usable only if it is non-negative, backed by at least one timing sample, and not
     * flagged by either of the two gate reasons.
     */
    private static boolean hasUsableEta(ForwardElevatorApproachResult result) {
        return result != null
                && result.estimatedEtaMs >= 0L
                && result.etaTimingSampleCount >= 1
                && !"speed_ratio_out_of_range".equals(result.etaGateReason)
                && !"eta_unavailable".equals(result.etaGateReason);
    }
}
