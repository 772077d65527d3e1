/*
 * Decides on, and tracks, a pre-downgrade action around elevator entries. PreDowngradePolicy and
 * ActionPolicy turn an approach prediction into a qualify-or-reject reason. PreDowngradeGate then
 * combines runtime conditions into a final allow decision, and PreDowngradeLifecycle limits each
 * prediction to one attempt, with a pre-enter hold after a real dispatch. NrRapidDecayTracker and
 * NrToLteTransitionTracker consume serving-cell samples on a caller-supplied elapsed clock.
 * NrToLteHistoryPolicy ages and scores downgrade counts, and NrToLteHistoryAttribution picks the
 * cluster an encounter's outcome is recorded under. ActionOutcomeTracker checks whether LTE
 * followed a dispatch within its window.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ElevatorForwardActionController {

    /**
     * Never instantiated; the class only groups the nested policy and tracker types.
     */
    private ElevatorForwardActionController() {
    }

    /**
     * Stateless checks that map an approach result to a Decision. The first failing check in
     * evaluate sets the reject reason, so reordering checks changes which reason callers see.
     */
    public static final class PreDowngradePolicy {
        public static final String REJECT_NONE = "none";
        public static final String REJECT_NO_MATCH = "no_match";
        public static final String REJECT_STRUCTURE = "structure_not_qualified";
        public static final String REJECT_SHADOW = "shadow_not_qualified";
        public static final String REJECT_CLUSTER = "cluster_unconfirmed";
        public static final String REJECT_SUPPORT = "profile_support_lt_2";
        public static final String REJECT_NOT_NEAR_TAIL = "not_near_tail";
        public static final String REJECT_ETA = "eta_unavailable_or_above_60s";
        public static final String REJECT_RELIABILITY = "reliability_below_0_60";
        public static final String REJECT_COOLDOWN = "profile_cooldown";
        public static final String REJECT_OUTCOME_SAMPLES = "outcome_samples_lt_2";
        public static final String REJECT_ORDER_VIOLATION = "order_violation";
        /**
         * Inclusive upper bound on the estimated ETA when the approaching-stage extension is used;
         * 60,000 ms is the 60 s named in REJECT_ETA.
         */
        public static final long MAX_APPROACHING_ETA_MS = 60_000L;

        private PreDowngradePolicy() {
        }

        public static final class Decision {
            public final boolean qualified;
            public final String rejectReason;
            public final boolean approachingExtensionUsed;

            Decision(boolean qualified, String rejectReason, boolean approachingExtensionUsed) {
                this.qualified = qualified;
                // A null reason is stored as REJECT_NONE, so rejectReason is never null.
                this.rejectReason = rejectReason == null ? REJECT_NONE : rejectReason;
                this.approachingExtensionUsed = approachingExtensionUsed;
            }
        }

        /**
         * Order is: no match, then path checks, then profile evidence, then either direct
         * qualification when actionQualified is set or the approaching extension. Example: stage
         * APPROACHING, etaGateReason eta_above_threshold, actionQualified false, estimatedEtaMs
         * 45,000 and every other check passing gives qualified with approachingExtensionUsed true.
         * The same result with 61,000 ms is rejected with REJECT_ETA.
         */
        public static Decision evaluate(ForwardElevatorApproachResult result) {
            // A null result and stage NONE are both treated as no match, so the helpers below can
            // read fields without a null test.
            if (result == null || "NONE".equals(result.stage)) {
                return reject(REJECT_NO_MATCH);
            }
            // Helpers return null to mean passed and a rejecting Decision otherwise.
            Decision pathDecision = evaluatePathQualification(result);
            if (pathDecision != null) {
                return pathDecision;
            }
            Decision evidenceDecision = evaluateProfileEvidence(result);
            if (evidenceDecision != null) {
                return evidenceDecision;
            }
            if (result.actionQualified) {
                return qualified(false);
            }
            return evaluateApproachingExtension(result);
        }

        private static Decision evaluatePathQualification(ForwardElevatorApproachResult result) {
            // Any order violation or a non-zero backtrack depth rejects first, ahead of the
            // structure, cooldown, shadow and cluster checks, so with several failures the reason
            // is order_violation.
            if (result.orderViolationCount > 0 || result.backtrackDepth > 0) {
                return reject(REJECT_ORDER_VIOLATION);
            }
            if (!result.structureQualified) {
                return reject(REJECT_STRUCTURE);
            }
            if (result.cooldownActive) {
                return reject(REJECT_COOLDOWN);
            }
            if (!result.shadowQualified) {
                return reject(REJECT_SHADOW);
            }
            if (!result.clusterConfirmed) {
                return reject(REJECT_CLUSTER);
            }
            return null;
        }

        private static Decision evaluateProfileEvidence(ForwardElevatorApproachResult result) {
            // Both support and outcome counts need at least 2 before reliability is consulted. The
            // reliability rule is delegated to ProfileReliability.isActionReliable with the
            // outcome count and the reliability value.
            if (result.profileSupportCount < 2) {
                return reject(REJECT_SUPPORT);
            }
            if (result.outcomeCount < 2) {
                return reject(REJECT_OUTCOME_SAMPLES);
            }
            if (!ElevatorTrajectoryModels.ProfileReliability.isActionReliable(
                    result.outcomeCount, result.reliability)) {
                return reject(REJECT_RELIABILITY);
            }
            return null;
        }

        /**
         * Reached only when actionQualified is false. It accepts a result only when it is at stage
         * APPROACHING with etaGateReason eta_above_threshold, and its ETA is known and no more
         * than 60 s.
         */
        private static Decision evaluateApproachingExtension(ForwardElevatorApproachResult result) {
            if (!"APPROACHING".equals(result.stage)
                    || !"eta_above_threshold".equals(result.etaGateReason)) {
                return reject(REJECT_NOT_NEAR_TAIL);
            }
            // A negative ETA counts as unavailable; 0 and exactly 60,000 ms both pass.
            if (result.estimatedEtaMs < 0L || result.estimatedEtaMs > MAX_APPROACHING_ETA_MS) {
                return reject(REJECT_ETA);
            }
            return qualified(true);
        }

        private static Decision qualified(boolean approachingExtensionUsed) {
            return new Decision(true, REJECT_NONE, approachingExtensionUsed);
        }

        /**
         * Rejections never set the extension flag.
         */
        private static Decision reject(String reason) {
            return new Decision(false, reason, false);
        }
    }

    /**
     * 电梯模式 pre-downgrade 开关状态。OFF/DRY_RUN 都不能真实转网；
     * hold 只由真实动作成功后进入，并且只覆盖电梯预测生命周期到 enter。
     */
    public static final class PreDowngradeLifecycle {
        /**
         * Modes are plain ints; sanitizeMode maps any value other than MODE_DRY_RUN or
         * MODE_ENABLED to MODE_OFF.
         */
        public static final int MODE_OFF = 0;
        public static final int MODE_DRY_RUN = 1;
        public static final int MODE_ENABLED = 2;

        public static final class ModeChange {
            public final int oldMode;
            public final int newMode;
            public final boolean rollbackPreEnterHold;

            ModeChange(int oldMode, int newMode, boolean rollbackPreEnterHold) {
                this.oldMode = oldMode;
                this.newMode = newMode;
                this.rollbackPreEnterHold = rollbackPreEnterHold;
            }

            public boolean changed() {
                return oldMode != newMode;
            }
        }

        /**
         * mPredictionActive spans onPredictionStarted to onPredictionEnded or onElevatorEnter.
         * mActionAttempted limits each prediction to one dry-run or real attempt. mPreEnterHold is
         * set only by a real dispatch. mEnteredWithAction stays set after an enter that ended a
         * hold, until resetEncounter.
         */
        private int mMode = MODE_OFF;
        private boolean mPredictionActive;
        private boolean mActionAttempted;
        private boolean mPreEnterHold;
        private boolean mEnteredWithAction;

        /**
         * Example: with a hold active, switching from MODE_ENABLED (2) to 7 sanitizes to MODE_OFF
         * and returns oldMode 2, newMode 0, rollbackPreEnterHold true. Passing the current mode
         * still returns a ModeChange, with changed() false.
         */
        public ModeChange updateMode(int mode) {
            int oldMode = mMode;
            mMode = sanitizeMode(mode);
            // updateMode does not clear the hold, so mPreEnterHold stays set until
            // onPreEnterRollback, onElevatorEnter or resetEncounter. Every later call with a
            // non-enabled mode reports rollback again while it remains.
            boolean rollback = mPreEnterHold && mMode != MODE_ENABLED;
            return new ModeChange(oldMode, mMode, rollback);
        }

        /**
         * Refuses while a prediction is running, a hold is pending, or the encounter already
         * entered with an action. After an action-backed enter, a new prediction therefore needs
         * resetEncounter first. Starting clears mActionAttempted, which re-enables one attempt.
         */
        public boolean onPredictionStarted() {
            if (mPredictionActive || mPreEnterHold || mEnteredWithAction) {
                return false;
            }
            mPredictionActive = true;
            mActionAttempted = false;
            return true;
        }

        /**
         * A dry-run qualification consumes the attempt without creating a hold, so it never
         * produces a rollback on enter or on a mode change.
         */
        public boolean onDryRunQualified() {
            if (mMode != MODE_DRY_RUN || !canAttempt()) {
                return false;
            }
            mActionAttempted = true;
            return true;
        }

        /**
         * The only path that sets the hold. It returns false without changing state when the mode
         * is not ENABLED or canAttempt fails.
         */
        public boolean onRealActionDispatched() {
            if (mMode != MODE_ENABLED || !canAttempt()) {
                return false;
            }
            mActionAttempted = true;
            mPreEnterHold = true;
            return true;
        }

        /**
         * Clears the hold without ending the prediction. mActionAttempted stays true, so no new
         * attempt is possible until the next onPredictionStarted.
         */
        public boolean onPreEnterRollback() {
            if (!mPreEnterHold) {
                return false;
            }
            mPreEnterHold = false;
            return true;
        }

        /**
         * Always ends the prediction and returns true exactly when a hold was pending at enter. A
         * pending hold also latches mEnteredWithAction, which blocks further predictions in this
         * encounter.
         */
        public boolean onElevatorEnter() {
            mPredictionActive = false;
            boolean rollback = mPreEnterHold;
            mPreEnterHold = false;
            mEnteredWithAction = mEnteredWithAction || rollback;
            return rollback;
        }

        /**
         * Leaves the attempt, hold and enter flags untouched; only resetEncounter clears them all.
         */
        public void onPredictionEnded() {
            mPredictionActive = false;
        }

        public void resetEncounter() {
            mPredictionActive = false;
            mActionAttempted = false;
            mPreEnterHold = false;
            mEnteredWithAction = false;
        }

        public boolean isEvaluationEnabled() {
            return mMode != MODE_OFF;
        }

        public boolean isDryRun() {
            return mMode == MODE_DRY_RUN;
        }

        public boolean isRealActionEnabled() {
            return mMode == MODE_ENABLED;
        }

        public boolean isPredictionActive() {
            return mPredictionActive;
        }

        public boolean isActionAttempted() {
            return mActionAttempted;
        }

        public boolean isPreEnterHold() {
            return mPreEnterHold;
        }

        public boolean isEnteredWithAction() {
            return mEnteredWithAction;
        }

        public int getMode() {
            return mMode;
        }

        /**
         * An attempt needs an active prediction with no attempt yet, no pending hold and no
         * action-backed enter in this encounter.
         */
        private boolean canAttempt() {
            return mPredictionActive && !mActionAttempted && !mPreEnterHold && !mEnteredWithAction;
        }

        private static int sanitizeMode(int mode) {
            if (mode == MODE_DRY_RUN || mode == MODE_ENABLED) {
                return mode;
            }
            return MODE_OFF;
        }
    }

    /**
     * 一次电梯遭遇中 NR→LTE 历史记录的簇归属：记录 NR/转移观测，
     * 绑定轨迹会话后等待 canonical 簇解析，动作介入或被拒绝时不记录。
     */
    public static final class NrToLteHistoryAttribution {
        /**
         * Reasons reported by decision(); a suppressed encounter reports instead whatever reason
         * rejectCanonical stored.
         */
        public static final String REASON_NO_NR_OBSERVATION = "no_nr_observation";
        public static final String REASON_NO_CLUSTER = "no_cluster";
        public static final String REASON_CANONICAL_PENDING = "canonical_pending";
        public static final String REASON_ACTION_INTERVENED = "predowngrade_action_intervened";
        public static final String REASON_READY = "ready";

        public static final class Decision {
            public final boolean shouldRecord;
            public final String clusterId;
            public final String reason;
            public final String triggerClusterId;
            public final String canonicalClusterId;
            public final boolean transitionObserved;
            public final boolean actionTaken;

            Decision(boolean shouldRecord,
                     String clusterId,
                     String reason,
                     String triggerClusterId,
                     String canonicalClusterId,
                     boolean transitionObserved,
                     boolean actionTaken) {
                this.shouldRecord = shouldRecord;
                // Null strings become empty, so consumers can compare ids without null checks.
                this.clusterId = valueOrEmpty(clusterId);
                this.reason = valueOrEmpty(reason);
                this.triggerClusterId = valueOrEmpty(triggerClusterId);
                this.canonicalClusterId = valueOrEmpty(canonicalClusterId);
                this.transitionObserved = transitionObserved;
                this.actionTaken = actionTaken;
            }
        }

        /**
         * All state is guarded by this object's monitor. Every public method takes it, either by
         * being synchronized or through a synchronized block.
         */
        private boolean mEncounterActive;
        private boolean mNrObserved;
        private boolean mTransitionObserved;
        private boolean mActionTaken;
        private String mTriggerClusterId = "";
        private String mCanonicalClusterId = "";
        private String mTrajectorySessionId = "";
        /**
         * mCanonicalPending is true from bindTrajectory until resolveCanonical or rejectCanonical
         * for the same session. mSuppressed is set only by rejectCanonical and cleared by a later
         * bind or resolve.
         */
        private boolean mCanonicalPending;
        private boolean mSuppressed;
        private String mSuppressedReason = "";

        public synchronized void arm(String triggerClusterId, boolean transitionObserved) {
            // The two-argument form also treats transitionObserved as the NR observation.
            arm(triggerClusterId, transitionObserved, transitionObserved);
        }

        public synchronized void arm(String triggerClusterId,
                              boolean transitionObserved,
                              boolean nrObserved) {
            // Arming always starts from a clean slate, discarding any binding, canonical id,
            // suppression and action mark from a previous encounter.
            resetLocked();
            mTriggerClusterId = valueOrEmpty(triggerClusterId);
            mEncounterActive = true;
            mNrObserved = nrObserved;
            mTransitionObserved = transitionObserved;
            // A transition implies NR was seen, so nrObserved is forced true even if it was passed
            // as false.
            if (transitionObserved) {
                mNrObserved = true;
            }
        }

        public boolean observeNr() {
            synchronized (this) {
                // Observations are ignored before arm, after clear, and while a canonical
                // rejection suppresses the encounter.
                if (!isArmedLocked() || mSuppressed) {
                    return false;
                }
                mNrObserved = true;
                return true;
            }
        }

        public boolean observeTransition() {
            synchronized (this) {
                if (!isArmedLocked() || mSuppressed) {
                    return false;
                }
                mNrObserved = true;
                mTransitionObserved = true;
                return true;
            }
        }

        /**
         * Once set, decision() reports REASON_ACTION_INTERVENED and never records, provided NR was
         * observed; without NR it still reports REASON_NO_NR_OBSERVATION first.
         */
        public boolean markActionTaken() {
            synchronized (this) {
                if (!isArmedLocked() || mSuppressed) {
                    return false;
                }
                mActionTaken = true;
                return true;
            }
        }

        /**
         * Binding does not require an NR observation. Rebinding, even to another session, discards
         * any earlier canonical id or suppression and waits again.
         */
        public synchronized boolean bindTrajectory(String trajectorySessionId) {
            if (!isArmedLocked() || isEmpty(trajectorySessionId)) {
                return false;
            }
            mTrajectorySessionId = trajectorySessionId;
            mCanonicalClusterId = "";
            mCanonicalPending = true;
            mSuppressed = false;
            mSuppressedReason = "";
            return true;
        }

        public boolean resolveCanonical(String trajectorySessionId, String canonicalClusterId) {
            synchronized (this) {
                // Accepted only for the bound session while resolution is pending. A repeated or
                // late answer, or one for an older session, returns false and changes nothing.
                if (!matchesBoundSessionLocked(trajectorySessionId) || isEmpty(canonicalClusterId)) {
                    return false;
                }
                mCanonicalClusterId = canonicalClusterId;
                mCanonicalPending = false;
                mSuppressed = false;
                mSuppressedReason = "";
                return true;
            }
        }

        /**
         * The same session and pending rules as resolveCanonical apply. A null reason is stored as
         * an empty string, which decision() then reports as the reason.
         */
        public synchronized boolean rejectCanonical(String trajectorySessionId, String reason) {
            if (!matchesBoundSessionLocked(trajectorySessionId)) {
                return false;
            }
            mCanonicalPending = false;
            mSuppressed = true;
            mSuppressedReason = valueOrEmpty(reason);
            return true;
        }

        public synchronized boolean isArmed() {
            return isArmedLocked();
        }

        public synchronized boolean hasTransitionObserved() {
            return mTransitionObserved;
        }

        public synchronized boolean hasNrObserved() {
            return mNrObserved;
        }

        public synchronized String getDiagnosticClusterId() {
            // Prefers the canonical cluster once resolved and falls back to the trigger id; unlike
            // decision(), it ignores suppression and pending state.
            return !mCanonicalClusterId.isEmpty() ? mCanonicalClusterId : mTriggerClusterId;
        }

        /**
         * Precedence: missing NR, then action intervention, then not armed, then pending
         * canonical, then suppression, then cluster availability. Only the last case can set
         * shouldRecord.
         */
        public synchronized Decision decision() {
            if (!mNrObserved) {
                return new Decision(false, "", REASON_NO_NR_OBSERVATION,
                        mTriggerClusterId, mCanonicalClusterId,
                        false, mActionTaken);
            }
            if (mActionTaken) {
                return new Decision(false, "", REASON_ACTION_INTERVENED,
                        mTriggerClusterId, mCanonicalClusterId,
                        mTransitionObserved, true);
            }
            if (!isArmedLocked()) {
                return new Decision(false, "", REASON_NO_CLUSTER,
                        mTriggerClusterId, mCanonicalClusterId,
                        mTransitionObserved, false);
            }
            if (mCanonicalPending) {
                return new Decision(false, "", REASON_CANONICAL_PENDING,
                        mTriggerClusterId, mCanonicalClusterId,
                        mTransitionObserved, false);
            }
            if (mSuppressed) {
                return new Decision(false, "", mSuppressedReason,
                        mTriggerClusterId, mCanonicalClusterId,
                        mTransitionObserved, false);
            }
            // Without a binding, mCanonicalPending stays false and the trigger id is used
            // directly. Example: arm("c1", true) then decision() gives shouldRecord true,
            // clusterId c1, ready. After bindTrajectory("s1") it gives canonical_pending until
            // resolveCanonical("s1", "c9"), after which clusterId is c9.
            String clusterId = !mCanonicalClusterId.isEmpty()
                    ? mCanonicalClusterId
                    : mTriggerClusterId;
            return new Decision(!clusterId.isEmpty(), clusterId,
                    clusterId.isEmpty() ? REASON_NO_CLUSTER : REASON_READY,
                    mTriggerClusterId, mCanonicalClusterId,
                    mTransitionObserved, false);
        }

        public synchronized void clear() {
            resetLocked();
        }

        private boolean isArmedLocked() {
            return mEncounterActive;
        }

        private boolean matchesBoundSessionLocked(String trajectorySessionId) {
            // Requires a non-empty bound id and a pending resolution; a null argument is compared
            // as empty and so never matches.
            return mCanonicalPending
                    && !mTrajectorySessionId.isEmpty()
                    && mTrajectorySessionId.equals(valueOrEmpty(trajectorySessionId));
        }

        private void resetLocked() {
            mTriggerClusterId = "";
            mCanonicalClusterId = "";
            mTrajectorySessionId = "";
            mNrObserved = false;
            mTransitionObserved = false;
            mActionTaken = false;
            mEncounterActive = false;
            mCanonicalPending = false;
            mSuppressed = false;
            mSuppressedReason = "";
        }

        private static boolean isEmpty(String value) {
            return value == null || value.isEmpty();
        }

        private static String valueOrEmpty(String value) {
            return value != null ? value : "";
        }
    }

    public static final class NrToLteHistoryPolicy {
        /**
         * A history needs at least 3 NR entries before it can qualify.
         */
        public static final int MIN_NR_ENTRY_COUNT = 3;
        /**
         * Once counts reach MAX_EFFECTIVE_ENTRY_COUNT, applyOutcome rescales them to this size, so
         * older entries weigh less. After each update the total stays between 1 and 8.
         */
        private static final int COMPRESSED_ENTRY_COUNT = 4;
        public static final int MAX_EFFECTIVE_ENTRY_COUNT = 8;
        public static final double MIN_DOWNGRADE_RATIO = 0.60d;
        /**
         * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
         */
        public static final long MAX_DOWNGRADE_AGE_MS = 14L * 24L * 60L * 60L * 1000L;

        public static final String REASON_NONE = "none";
        public static final String REASON_UNKNOWN = "unknown";
        public static final String REASON_INSUFFICIENT_SAMPLES = "nr_entry_samples_lt_3";
        public static final String REASON_NO_RECENT_TRANSITION = "no_recent_nr_to_lte";
        public static final String REASON_TRANSITION_STALE = "nr_to_lte_older_than_14d";
        public static final String REASON_RATIO_LOW = "nr_to_lte_ratio_below_0_60";

        public static final class Decision {
            public final boolean qualified;
            public final String rejectReason;
            public final int downgradeCount;
            public final int nrEntryCount;
            public final double downgradeRatio;
            public final long lastDowngradeTimestampMillis;
            public final long downgradeAgeMs;

            Decision(boolean qualified, String rejectReason, int downgradeCount, int nrEntryCount,
                     double downgradeRatio,
                     long lastDowngradeTimestampMillis, long downgradeAgeMs) {
                this.qualified = qualified;
                // A null reason becomes REASON_UNKNOWN; counts and times are floored at 0, and the
                // ratio is clamped to 0..1.
                this.rejectReason = rejectReason == null ? REASON_UNKNOWN : rejectReason;
                this.downgradeCount = Math.max(0, downgradeCount);
                this.nrEntryCount = Math.max(0, nrEntryCount);
                this.downgradeRatio = Math.max(0d, Math.min(1d, downgradeRatio));
                this.lastDowngradeTimestampMillis = Math.max(0L, lastDowngradeTimestampMillis);
                this.downgradeAgeMs = Math.max(0L, downgradeAgeMs);
            }
        }

        private NrToLteHistoryPolicy() {
        }

        /** 单次 NR entry 之后的历史计数更新结果。 */
        public static final class Update {
            public final int downgradeCount;
            public final int nrEntryCount;
            public final long lastNrEntryTimestampMillis;
            public final long lastDowngradeTimestampMillis;

            Update(int downgradeCount, int nrEntryCount,
                   long lastNrEntryTimestampMillis,
                   long lastDowngradeTimestampMillis) {
                // Counts and timestamps are floored at 0, so a stored update never holds negative
                // values.
                this.downgradeCount = Math.max(0, downgradeCount);
                this.nrEntryCount = Math.max(0, nrEntryCount);
                this.lastNrEntryTimestampMillis = Math.max(0L, lastNrEntryTimestampMillis);
                this.lastDowngradeTimestampMillis = Math.max(0L, lastDowngradeTimestampMillis);
            }
        }

        /**
         * 应用一次 NR entry 的历史更新。
         *
         * <p>每次 total+1；观测到降级时 down+1 且 lastDowngrade=now。
         * NR entry 次数达到 8 时先按降级比例压缩为 4，再继续累加。
         */
        public static Update applyOutcome(int downgradeCount, int nrEntryCount,
                                   long lastDowngradeTimestampMillis,
                                   boolean downgradeObserved, long nowMillis) {
            // Negative inputs are floored at 0, and downgrades are capped at the entry count so
            // the ratio cannot exceed 1.
            int down = Math.max(0, downgradeCount);
            int total = Math.max(0, nrEntryCount);
            down = Math.min(total, down);
            // Example: down 5, total 8 gives ratio 0.625, scaled to 2.5 and rounded by Math.round
            // to 3, so the counts become 3 of 4. This outcome then yields 4 of 5 with a downgrade,
            // or 3 of 5 without. An input total of 7 is not compressed and becomes 8.
            if (total >= MAX_EFFECTIVE_ENTRY_COUNT) {
                double ratio = total > 0 ? down / (double) total : 0d;
                total = COMPRESSED_ENTRY_COUNT;
                down = Math.max(0, Math.min(total,
                        (int) Math.round(ratio * COMPRESSED_ENTRY_COUNT)));
            }
            total += 1;
            if (downgradeObserved) {
                down += 1;
            }
            long now = Math.max(0L, nowMillis);
            // Without a downgrade the previous downgrade time is kept; the NR entry time is always
            // this call's time.
            long lastDown = downgradeObserved ? now
                    : Math.max(0L, lastDowngradeTimestampMillis);
            return new Update(down, total, now, lastDown);
        }

        /**
         * Checks in order: enough entries, any recorded downgrade, its age, then the ratio. The
         * first failure names the reason, and every Decision carries the computed counts, ratio
         * and age.
         */
        public static Decision evaluate(int downgradeCount, int nrEntryCount,
                                 long lastDowngradeTimestampMillis,
                                 long nowMillis) {
            int entries = Math.max(0, nrEntryCount);
            int downgrades = Math.max(0, downgradeCount);
            downgrades = Math.min(entries, downgrades);
            double ratio = entries > 0 ? downgrades / (double) entries : 0d;
            long lastDowngrade = Math.max(0L, lastDowngradeTimestampMillis);
            // Age is 0 when no downgrade is recorded or the clock is not past it, so a current
            // time earlier than the stored one never makes history stale.
            long age = lastDowngrade > 0L && nowMillis > lastDowngrade
                    ? nowMillis - lastDowngrade : 0L;

            if (entries < MIN_NR_ENTRY_COUNT) {
                return new Decision(false, REASON_INSUFFICIENT_SAMPLES,
                        downgrades, entries, ratio, lastDowngrade, age);
            }
            if (lastDowngrade <= 0L) {
                return new Decision(false, REASON_NO_RECENT_TRANSITION,
                        downgrades, entries, ratio, lastDowngrade, age);
            }
            if (age > MAX_DOWNGRADE_AGE_MS) {
                return new Decision(false, REASON_TRANSITION_STALE,
                        downgrades, entries, ratio, lastDowngrade, age);
            }
            // The 1e-9 tolerance stops a ratio meant to equal 0.60 from failing through
            // floating-point rounding. For example, 3 of 5 passes and 2 of 4 (0.5) is rejected.
            if (ratio + 0.000000001d < MIN_DOWNGRADE_RATIO) {
                return new Decision(false, REASON_RATIO_LOW,
                        downgrades, entries, ratio, lastDowngrade, age);
            }
            return new Decision(true, REASON_NONE,
                    downgrades, entries, ratio, lastDowngrade, age);
        }

        /**
         * Rejecting Decision with every count and time zero and REASON_UNKNOWN.
         */
        public static Decision unknown() {
            return new Decision(false, REASON_UNKNOWN, 0, 0, 0d, 0L, 0L);
        }
    }

    /**
     * 基于同一小区在时间窗口内的 serving cell 观测，判断 NR 是否快速衰减到弱信号。
     */
    public static final class NrRapidDecayTracker {
        /**
         * Caps the peak deque; when exceeded, the oldest candidate, which is also the strongest,
         * is dropped from the front.
         */
        private static final int MAX_PEAK_CANDIDATES = 64;

        private static final class Sample {
            final long elapsedMs;
            final int rsrp;

            Sample(long elapsedMs, int rsrp) {
                this.elapsedMs = elapsedMs;
                this.rsrp = rsrp;
            }
        }

        private final long mWindowMs;
        private final int mDropThresholdDb;
        private final int mWeakRsrpThresholdDbm;
        private final long mWeakHoldMs;
        /**
         * Monotonic deque giving a sliding-window maximum: RSRP strictly decreases from front to
         * back, so peekFirst is the strongest sample still inside the window.
         */
        private final Deque<Sample> mPeakCandidates = new ArrayDeque<>();

        private String mExactKey = "";
        private String mRelaxedKey = "";
        /**
         * -1 and Integer.MIN_VALUE mark unset times and an unset peak.
         */
        private long mLastSampleElapsedMs = -1L;
        private long mWeakSignalStartElapsedMs = -1L;
        private int mDecayStartPeakRsrp = Integer.MIN_VALUE;
        private long mRapidDecayObservedElapsedMs = -1L;

        public NrRapidDecayTracker(long windowMs,
                            int dropThresholdDb,
                            int weakRsrpThresholdDbm,
                            long weakHoldMs) {
            // RSRP here is negative dBm, so the weak threshold must be below 0 while the window,
            // drop and hold must be positive; otherwise construction throws
            // IllegalArgumentException.
            if (windowMs <= 0L || dropThresholdDb <= 0
                    || weakRsrpThresholdDbm >= 0 || weakHoldMs <= 0L) {
                throw new IllegalArgumentException("invalid rapid-decay thresholds");
            }
            mWindowMs = windowMs;
            mDropThresholdDb = dropThresholdDb;
            mWeakRsrpThresholdDbm = weakRsrpThresholdDbm;
            mWeakHoldMs = weakHoldMs;
        }

        /**
         * Example with window 10,000 ms, drop 15 dB, weak -110 dBm, hold 2,000 ms: -90 at t=0;
         * -108 at 1,000 (not weak); -112 at 2,000 (22 dB below peak -90, so the weak phase
         * starts); -113 at 3,000; -111 at 4,000 (held 2,000 ms, decay observed). The tracker then
         * reports true until a query more than 10,000 ms after 4,000, or a sample above -110.
         */
        public synchronized boolean update(String exactKey, String relaxedKey, int rsrp, long elapsedMs) {
            String exact = normalize(exactKey);
            String relaxed = normalize(relaxedKey);
            // An unusable sample (no cell keys, a non-negative RSRP or a negative time) drops all
            // history, so a gap in valid readings restarts detection.
            if ((exact.isEmpty() && relaxed.isEmpty()) || rsrp >= 0 || elapsedMs < 0L) {
                resetInternal();
                return false;
            }
            // Time running backwards or a different cell restarts tracking. The cell check applies
            // only while candidates remain, since an empty deque adopts the new keys below.
            if (mLastSampleElapsedMs > elapsedMs
                    || (!mPeakCandidates.isEmpty() && !isSameCell(exact, relaxed))) {
                resetInternal();
            }
            // Eviction runs before the new sample is added, so if every earlier sample aged out,
            // the weak-signal evidence is cleared as well.
            evictExpired(elapsedMs);

            if (mPeakCandidates.isEmpty()) {
                mExactKey = exact;
                mRelaxedKey = relaxed;
            }
            // Samples no stronger than the new one can never again be the window maximum, so
            // removing them keeps the deque strictly decreasing.
            while (!mPeakCandidates.isEmpty() && mPeakCandidates.peekLast().rsrp <= rsrp) {
                mPeakCandidates.removeLast();
            }
            mPeakCandidates.addLast(new Sample(elapsedMs, rsrp));
            while (mPeakCandidates.size() > MAX_PEAK_CANDIDATES) {
                mPeakCandidates.removeFirst();
            }
            mLastSampleElapsedMs = elapsedMs;
            Sample peak = mPeakCandidates.peekFirst();

            // Any sample above the weak threshold cancels a pending or confirmed weak phase,
            // including an already observed decay.
            if (rsrp > mWeakRsrpThresholdDbm) {
                clearWeakSignalEvidence();
            } else if (mWeakSignalStartElapsedMs < 0L) {
                // A weak phase starts only if the window peak is at least mDropThresholdDb above
                // this sample; later weak samples retry the check until it passes.
                if (peak != null && peak.rsrp - rsrp >= mDropThresholdDb) {
                    mWeakSignalStartElapsedMs = elapsedMs;
                    mDecayStartPeakRsrp = peak.rsrp;
                }
            } else if (mRapidDecayObservedElapsedMs < 0L
                    && elapsedMs - mWeakSignalStartElapsedMs >= mWeakHoldMs) {
                mRapidDecayObservedElapsedMs = elapsedMs;
            }
            return isRapidDecayObservedInternal(elapsedMs);
        }

        public synchronized boolean isRapidDecayObserved(long nowElapsedMs) {
            // Read paths also evict by time, so a result expires without new samples; a query time
            // earlier than the last sample resets everything.
            if (nowElapsedMs < 0L || mLastSampleElapsedMs > nowElapsedMs) {
                resetInternal();
                return false;
            }
            evictExpired(nowElapsedMs);
            return isRapidDecayObservedInternal(nowElapsedMs);
        }

        public synchronized int getPeakRsrp(long nowElapsedMs) {
            if (nowElapsedMs < 0L || mLastSampleElapsedMs > nowElapsedMs) {
                resetInternal();
                return Integer.MIN_VALUE;
            }
            evictExpired(nowElapsedMs);
            Sample peak = mPeakCandidates.peekFirst();
            // Integer.MIN_VALUE when no candidate remains in the window.
            return peak != null ? peak.rsrp : Integer.MIN_VALUE;
        }

        public synchronized int getDecayStartPeakRsrp() {
            // The peak recorded when the weak phase began, or Integer.MIN_VALUE when none is
            // active.
            return mDecayStartPeakRsrp;
        }

        public synchronized long getWeakSignalDurationMs(long nowElapsedMs) {
            // Does not evict, so it measures from the stored start even if an evicting call would
            // clear it. It returns 0 when there is no weak phase or the query precedes the start.
            if (mWeakSignalStartElapsedMs < 0L || nowElapsedMs < mWeakSignalStartElapsedMs) {
                return 0L;
            }
            return nowElapsedMs - mWeakSignalStartElapsedMs;
        }

        /** 弱 NR 候选已确认，但需要连续保持窗才具备动作资格。 */
        public synchronized boolean isWeakSignalHoldActive() {
            return mWeakSignalStartElapsedMs >= 0L
                    && mRapidDecayObservedElapsedMs < 0L;
        }

        public synchronized long getWeakSignalRemainingMs(long nowElapsedMs) {
            if (!isWeakSignalHoldActive() || nowElapsedMs < mWeakSignalStartElapsedMs) {
                return 0L;
            }
            // Counts down the hold still needed; with hold 2,000 ms and start 2,000, a query at
            // 3,500 gives 500.
            return Math.max(0L, mWeakHoldMs - (nowElapsedMs - mWeakSignalStartElapsedMs));
        }

        public synchronized void reset() {
            resetInternal();
        }

        private boolean isSameCell(String exact, String relaxed) {
            // Exact keys decide when both sides have one. Otherwise both relaxed keys must be
            // present and equal, so a sample with only an exact key, compared with a stored
            // relaxed-only cell, counts as a different cell.
            if (!mExactKey.isEmpty() && !exact.isEmpty()) {
                return mExactKey.equals(exact);
            }
            return !mRelaxedKey.isEmpty() && !relaxed.isEmpty()
                    && mRelaxedKey.equals(relaxed);
        }

        private void evictExpired(long nowElapsedMs) {
            // Samples strictly older than now minus the window leave. A decay observation older
            // than the window clears the weak evidence, and an empty deque also forgets the cell
            // keys.
            long minTimestamp = nowElapsedMs - mWindowMs;
            while (!mPeakCandidates.isEmpty()
                    && mPeakCandidates.peekFirst().elapsedMs < minTimestamp) {
                mPeakCandidates.removeFirst();
            }
            if (mRapidDecayObservedElapsedMs >= 0L
                    && nowElapsedMs - mRapidDecayObservedElapsedMs > mWindowMs) {
                clearWeakSignalEvidence();
            }
            if (mPeakCandidates.isEmpty()) {
                mExactKey = "";
                mRelaxedKey = "";
                clearWeakSignalEvidence();
            }
        }

        private boolean isRapidDecayObservedInternal(long nowElapsedMs) {
            // True only for query times from the observation up to one window after it, both ends
            // included.
            return mRapidDecayObservedElapsedMs >= 0L
                    && nowElapsedMs >= mRapidDecayObservedElapsedMs
                    && nowElapsedMs - mRapidDecayObservedElapsedMs <= mWindowMs;
        }

        private void resetInternal() {
            mPeakCandidates.clear();
            mExactKey = "";
            mRelaxedKey = "";
            mLastSampleElapsedMs = -1L;
            clearWeakSignalEvidence();
        }

        private void clearWeakSignalEvidence() {
            mWeakSignalStartElapsedMs = -1L;
            mDecayStartPeakRsrp = Integer.MIN_VALUE;
            mRapidDecayObservedElapsedMs = -1L;
        }

        private static String normalize(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * 记录 NR 之后在限定间隔内出现的 LTE 转移；同一个 NR 锚点只计一次转移。
     */
    public static final class NrToLteTransitionTracker {
        /**
         * Times use the caller's elapsed clock, and -1 means unset. mLastTransitionNrAnchorMs
         * remembers which NR sample already produced a transition, so one anchor counts once.
         */
        private final long mMaxTransitionGapMs;
        private long mLastUpdateElapsedMs = -1L;
        private long mLastNrElapsedMs = -1L;
        private long mLastTransitionElapsedMs = -1L;
        private long mLastTransitionNrAnchorMs = -1L;

        public NrToLteTransitionTracker(long maxTransitionGapMs) {
            if (maxTransitionGapMs <= 0L) {
                throw new IllegalArgumentException("transition gap must be positive");
            }
            mMaxTransitionGapMs = maxTransitionGapMs;
        }

        public synchronized boolean update(boolean isNr, boolean isLte,
                                    boolean qualifyTransition,
                                    long elapsedMs) {
            // Negative times are ignored without touching any state.
            if (elapsedMs < 0L) {
                return false;
            }
            // A time earlier than the previous update means the clock went back, so the anchors
            // and the last transition are dropped.
            if (mLastUpdateElapsedMs > elapsedMs) {
                resetInternal();
            }
            mLastUpdateElapsedMs = elapsedMs;
            // Unqualified samples advance the update time but neither set nor clear the NR anchor.
            if (!qualifyTransition) {
                return false;
            }
            if (isNr) {
                mLastNrElapsedMs = elapsedMs;
                return false;
            }
            // A sample that is neither NR nor LTE breaks the NR-to-LTE chain.
            if (!isLte) {
                mLastNrElapsedMs = -1L;
                return false;
            }
            // Example with a 5,000 ms gap: NR at 1,000 and 2,000, then LTE at 6,000 counts (4,000
            // ms after anchor 2,000). Another LTE at 6,500 does not, since that anchor was used.
            // NR at 7,000 then LTE at 13,000 does not, because 6,000 ms exceeds the gap.
            if (mLastNrElapsedMs < 0L
                    || elapsedMs - mLastNrElapsedMs > mMaxTransitionGapMs
                    || mLastTransitionNrAnchorMs == mLastNrElapsedMs) {
                return false;
            }
            mLastTransitionNrAnchorMs = mLastNrElapsedMs;
            mLastTransitionElapsedMs = elapsedMs;
            return true;
        }

        public synchronized boolean hasTransitionSince(long startElapsedMs, long endElapsedMs) {
            // Both bounds are inclusive. Only the latest transition is kept, so an earlier one
            // inside the range is missed if a later one falls outside it.
            return mLastTransitionElapsedMs >= 0L
                    && mLastTransitionElapsedMs >= startElapsedMs
                    && mLastTransitionElapsedMs <= endElapsedMs;
        }

        public synchronized long getLastTransitionElapsedMs() {
            return mLastTransitionElapsedMs;
        }

        public synchronized void reset() {
            resetInternal();
        }

        private void resetInternal() {
            mLastUpdateElapsedMs = -1L;
            mLastNrElapsedMs = -1L;
            mLastTransitionElapsedMs = -1L;
            mLastTransitionNrAnchorMs = -1L;
        }
    }

    /**
     * Stateless final gate over runtime conditions supplied by the caller; decisions carry a
     * string reason, never null.
     */
    public static final class PreDowngradeGate {
        public static final String REJECT_NONE = "none";
        public static final String REJECT_FEATURE_DISABLED = "feature_disabled";
        public static final String REJECT_ACTION_NOT_QUALIFIED = "action_not_qualified";
        public static final String REJECT_ALREADY_ATTEMPTED = "already_attempted_this_session";
        public static final String REJECT_ELEVATOR_MODE_DISABLED = "elevator_mode_disabled";
        public static final String REJECT_NO_SERVING_CELL = "no_serving_cell";
        public static final String REJECT_IN_CALL = "in_call";
        public static final String REJECT_NOT_NR = "not_nr";
        public static final String REJECT_NO_NR_RAPID_DECAY = "no_nr_rapid_decay";
        public static final String REJECT_NO_DOWNGRADE_HISTORY = "no_downgrade_history";
        public static final String REJECT_DEPRI_PENDING = "depri_pending";
        public static final String REJECT_SCREEN_OFF = "screen_off";
        public static final String REJECT_NOT_PRE_ENTER = "not_pre_enter";

        public static final class Decision {
            public final boolean allowed;
            public final String rejectReason;

            Decision(boolean allowed, String rejectReason) {
                this.allowed = allowed;
                this.rejectReason = rejectReason == null ? REJECT_NONE : rejectReason;
            }
        }

        private PreDowngradeGate() {
        }

        /**
         * Checks run in a fixed order and the first failure is reported. With both history and
         * rapid decay missing, for instance, the reason is no_downgrade_history. Allowed only when
         * every flag has its required value.
         */
        public static Decision evaluate(boolean featureEnabled,
                                 boolean shouldAct,
                                 boolean actedThisSession,
                                 boolean elevatorModeEnabled,
                                 boolean cellListenerHasCell,
                                 boolean preElevatorRegionObserved,
                                 boolean inElevatorRegionObserved,
                                 boolean screenInteractive,
                                 boolean inCall,
                                 boolean currentNr,
                                 boolean depriTrialPending,
                                 boolean nrToLteHistoryQualifies,
                                 boolean nrRapidDecay) {
            if (!featureEnabled) {
                return new Decision(false, REJECT_FEATURE_DISABLED);
            }
            if (!shouldAct) {
                return new Decision(false, REJECT_ACTION_NOT_QUALIFIED);
            }
            if (actedThisSession) {
                return new Decision(false, REJECT_ALREADY_ATTEMPTED);
            }
            if (!elevatorModeEnabled) {
                return new Decision(false, REJECT_ELEVATOR_MODE_DISABLED);
            }
            if (!cellListenerHasCell) {
                return new Decision(false, REJECT_NO_SERVING_CELL);
            }
            // Requires the pre-elevator region to have been seen and the in-elevator region not
            // yet seen.
            if (!preElevatorRegionObserved || inElevatorRegionObserved) {
                return new Decision(false, REJECT_NOT_PRE_ENTER);
            }
            if (!screenInteractive) {
                return new Decision(false, REJECT_SCREEN_OFF);
            }
            if (inCall) {
                return new Decision(false, REJECT_IN_CALL);
            }
            if (!currentNr) {
                return new Decision(false, REJECT_NOT_NR);
            }
            if (depriTrialPending) {
                return new Decision(false, REJECT_DEPRI_PENDING);
            }
            if (!nrToLteHistoryQualifies) {
                return new Decision(false, REJECT_NO_DOWNGRADE_HISTORY);
            }
            if (!nrRapidDecay) {
                return new Decision(false, REJECT_NO_NR_RAPID_DECAY);
            }
            return new Decision(true, REJECT_NONE);
        }
    }

    /**
     * Narrower variant of PreDowngradePolicy: it qualifies only at stage IMMINENT, has no
     * approaching extension and no structure or backtrack check. Its literal reasons match the
     * PreDowngradePolicy constants except stage_not_imminent.
     */
    static final class ActionPolicy {
        static final int MIN_PROFILE_SUPPORT = 2;

        private ActionPolicy() {
        }

        static final class Decision {
            final boolean qualified;
            final String rejectReason;

            Decision(boolean qualified, String rejectReason) {
                this.qualified = qualified;
                this.rejectReason = rejectReason;
            }
        }

        static Decision evaluate(boolean shadowQualified,
                                 boolean actionQualified,
                                 boolean clusterConfirmed,
                                 int profileSupportCount,
                                 String stage,
                                 int orderViolationCount,
                                 int outcomeSamples,
                                 double reliability,
                                 boolean cooldownActive) {
            // Order differs from PreDowngradePolicy: shadow is checked before cooldown, and a
            // false actionQualified is also reported as shadow_not_qualified.
            if (orderViolationCount > 0) {
                return new Decision(false, "order_violation");
            }
            if (!shadowQualified) {
                return new Decision(false, "shadow_not_qualified");
            }
            if (cooldownActive) {
                return new Decision(false, "profile_cooldown");
            }
            if (!actionQualified) {
                return new Decision(false, "shadow_not_qualified");
            }
            if (!clusterConfirmed) {
                return new Decision(false, "cluster_unconfirmed");
            }
            if (profileSupportCount < MIN_PROFILE_SUPPORT) {
                return new Decision(false, "profile_support_lt_2");
            }
            // The stage check comes before the outcome-sample and reliability checks, so a
            // non-imminent stage hides weak evidence.
            if (!"IMMINENT".equals(stage)) {
                return new Decision(false, "stage_not_imminent");
            }
            if (outcomeSamples < 2) {
                return new Decision(false, "outcome_samples_lt_2");
            }
            if (!ElevatorTrajectoryModels.ProfileReliability.isActionReliable(outcomeSamples, reliability)) {
                return new Decision(false, "reliability_below_0_60");
            }
            return new Decision(true, "none");
        }
    }

    /**
     * 追踪一次 pre-downgrade 动作之后是否观测到 NR→LTE。
     *
     * <p>真实动作调度后进入等待状态；enter 只返回距调度的延迟，不作为成功/失败证据。
     * 只有当前为 LTE 且转移距调度仍在结果窗口内才算成功；超出窗口则结束等待并记为过期。
     */
    public static final class ActionOutcomeTracker {
        public static final class TransitionResult {
            /**
             * Shared instance returned whenever no action is pending, with elapsedMs -1 and
             * consumed false.
             */
            static final TransitionResult NOT_AWAITING =
                    new TransitionResult(false, false, -1L, "not_awaiting");

            public final boolean success;
            /**
             * consumed means the pending wait ended with this call, by success or by expiry.
             */
            public final boolean consumed;
            public final long elapsedMs;
            public final String reason;

            TransitionResult(boolean success, boolean consumed,
                             long elapsedMs, String reason) {
                this.success = success;
                this.consumed = consumed;
                this.elapsedMs = elapsedMs;
                this.reason = reason != null ? reason : "";
            }
        }

        private final long mMaxResultWindowMs;
        private boolean mAwaitingLte;
        private long mDispatchElapsedMs = -1L;

        public ActionOutcomeTracker(long maxResultWindowMs) {
            // Windows below 1 ms are raised to 1.
            mMaxResultWindowMs = Math.max(1L, maxResultWindowMs);
        }

        /**
         * A second dispatch restarts the wait from the new time; negative times are stored as 0.
         */
        public void onDispatched(long elapsedMs) {
            mAwaitingLte = true;
            mDispatchElapsedMs = Math.max(0L, elapsedMs);
        }

        /** 只返回距调度的延迟；enter 本身不是成功/失败证据。 */
        public long onEnter(long enterElapsedMs) {
            return elapsedSinceDispatch(enterElapsedMs);
        }

        /**
         * Example with a 30,000 ms window and dispatch at 10,000: an LTE transition at 25,000
         * succeeds with elapsed 15,000. One at 45,000 (35,000 ms) ends the wait as
         * result_window_expired.
         */
        public TransitionResult onNrToLte(long transitionElapsedMs, boolean currentIsLte) {
            if (!mAwaitingLte) {
                return TransitionResult.NOT_AWAITING;
            }
            long elapsed = elapsedSinceDispatch(transitionElapsedMs);
            // When the current network is not LTE, the call is reported but not consumed, so the
            // tracker keeps waiting for a later transition.
            if (!currentIsLte) {
                return new TransitionResult(false, false, elapsed,
                        "outside_action_lifecycle");
            }
            // A transition before dispatch (elapsed -1) also ends the wait as expired; exactly
            // mMaxResultWindowMs still succeeds.
            if (elapsed < 0L || elapsed > mMaxResultWindowMs) {
                mAwaitingLte = false;
                return new TransitionResult(false, true, elapsed, "result_window_expired");
            }
            mAwaitingLte = false;
            return new TransitionResult(true, true, elapsed, "lte_observed");
        }

        public boolean finish() {
            // Same as reset, but it reports whether an outcome was still pending.
            boolean hadPending = mAwaitingLte;
            mAwaitingLte = false;
            mDispatchElapsedMs = -1L;
            return hadPending;
        }

        public boolean isAwaitingLte() {
            return mAwaitingLte;
        }

        public void reset() {
            mAwaitingLte = false;
            mDispatchElapsedMs = -1L;
        }

        private long elapsedSinceDispatch(long currentElapsedMs) {
            // -1 signals that no dispatch is recorded or that the time precedes the dispatch.
            if (mDispatchElapsedMs < 0L || currentElapsedMs < mDispatchElapsedMs) {
                return -1L;
            }
            return currentElapsedMs - mDispatchElapsedMs;
        }
    }
}
