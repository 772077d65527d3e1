/*
 * Immutable value types for elevator trajectory data: recorded forward trajectories made of timed
 * cell nodes, an entrance fingerprint for where a trajectory began, and learned profiles that
 * carry success and miss statistics. ProfileReliability turns raw success and miss counts into a
 * smoothed reliability score and a time-bound cooldown. The full Profile constructor, which every
 * shorter one chains into, calls it so each Profile stores an evaluation fixed at the timestamp it
 * was built with. PredictionOutcome holds the profile a prediction came from and, through resolve,
 * weighs it against the landing profile to decide which profile to credit and whether to record.
 * Shared helpers turn null strings into empty ones and copy lists into unmodifiable snapshots, so
 * list fields are never null.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holder for the nested model types and their shared normalization helpers; the private
 * constructor stops instances.
 */
public final class ElevatorTrajectoryModels {
    private ElevatorTrajectoryModels() {
    }

    /**
     * Returns the shared empty list for null or empty input, otherwise a copied snapshot wrapped
     * as unmodifiable, so later changes to the caller's list never reach the model.
     */
    private static List<ElevatorCellToken> immutableCellCopy(List<ElevatorCellToken> cells) {
        return cells == null || cells.isEmpty()
                ? Collections.<ElevatorCellToken>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(cells));
    }

    /**
     * Same snapshot rule as immutableCellCopy, for node lists; Profile and ForwardTrajectory rely
     * on it so their nodes field is never null and can be sized or iterated directly.
     */
    private static List<Node> immutableNodeCopy(List<Node> nodes) {
        return nodes == null || nodes.isEmpty()
                ? Collections.<Node>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(nodes));
    }

    /**
     * Lets the models call isEmpty and equals on string fields without null checks.
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Stateless scoring rules: turns success and miss counts into a reliability score and decides
     * whether a profile is in cooldown.
     */
    public static final class ProfileReliability {
        /**
         * isActionReliable needs both this score floor and MIN_ACTION_OUTCOME_COUNT outcomes, so
         * one lucky success cannot qualify a profile.
         */
        public static final double MIN_ACTION_RELIABILITY = 0.60d;
        public static final int MIN_ACTION_OUTCOME_COUNT = 2;
        /**
         * Miss thresholds pick the cooldown tier: 3 to 4 misses give the short cooldown, 5 to 7
         * the medium one, 8 or more the long one.
         */
        public static final int COOLDOWN_MISSED_THRESHOLD = 3;
        public static final int MEDIUM_COOLDOWN_MISSED_THRESHOLD = 5;
        public static final int LONG_COOLDOWN_MISSED_THRESHOLD = 8;
        /**
         * Cooldown lengths in milliseconds: 30 minutes, 2 hours and 6 hours.
         */
        public static final long SHORT_COOLDOWN_MS = 30L * 60L * 1000L;
        public static final long MEDIUM_COOLDOWN_MS = 2L * 60L * 60L * 1000L;
        public static final long LONG_COOLDOWN_MS = 6L * 60L * 60L * 1000L;

        /**
         * Reason strings reported in Evaluation.cooldownReason; the probe-window reason means a
         * zero-success profile qualifies for cooldown but no cooldown is running now, either
         * because it expired or because no outcome timestamp is known.
         */
        public static final String COOLDOWN_NONE = "none";
        public static final String COOLDOWN_PROBE_WINDOW = "zero_success_probe_window";
        public static final String COOLDOWN_ZERO_SUCCESS = "zero_success_missed_ge_3";

        private ProfileReliability() {
        }

        /**
         * Computes reliability and cooldown state at nowTimestampMillis; pure, so the same inputs
         * always give the same Evaluation.
         */
        public static Evaluation evaluate(
                int successCount,
                int missedCount,
                long lastOutcomeTimestampMillis,
                long nowTimestampMillis
        ) {
            // Negative counts are clamped to zero before any arithmetic.
            int normalizedSuccessCount = Math.max(0, successCount);
            int normalizedMissedCount = Math.max(0, missedCount);
            // Summed as long so two large ints cannot overflow; the reported outcomeCount is then
            // capped at Integer.MAX_VALUE while the score keeps the exact sum.
            long rawOutcomeCount = (long) normalizedSuccessCount + normalizedMissedCount;
            int outcomeCount = (int) Math.min(Integer.MAX_VALUE, rawOutcomeCount);
            // Add-one smoothing keeps the score strictly between 0 and 1: with no outcomes it is
            // 0.5, with 0 successes and 3 misses it is 1/5 = 0.2, and with 2 successes and no
            // misses it is 3/4 = 0.75.
            double reliability = (normalizedSuccessCount + 1.0d) / (rawOutcomeCount + 2.0d);
            // Cooldown applies only to profiles that have never succeeded and have at least 3
            // misses; a single success removes it whatever the miss count.
            boolean probeWindow = normalizedSuccessCount == 0
                    && normalizedMissedCount >= COOLDOWN_MISSED_THRESHOLD;
            long cooldownDurationMs = probeWindow ? cooldownDurationMs(normalizedMissedCount) : 0L;
            // The cooldown is anchored at the last outcome; a timestamp of zero or below counts as
            // unknown and leaves cooldownUntil at 0, so there is no active cooldown even inside
            // the probe window.
            long cooldownUntilMillis = probeWindow && lastOutcomeTimestampMillis > 0L
                    ? saturatedAdd(lastOutcomeTimestampMillis, cooldownDurationMs)
                    : 0L;
            // Active only while now is non-negative and strictly before the end. Example: last
            // outcome at 1,000,000 with 5 misses gives 1,000,000 + 7,200,000 = 8,200,000; at now =
            // 2,000,000 the cooldown is active with 6,200,000 ms remaining.
            boolean cooldownActive = cooldownUntilMillis > 0L
                    && nowTimestampMillis >= 0L
                    && nowTimestampMillis < cooldownUntilMillis;
            String cooldownReason = cooldownActive
                    ? COOLDOWN_ZERO_SUCCESS
                    : (probeWindow ? COOLDOWN_PROBE_WINDOW : COOLDOWN_NONE);
            long cooldownRemainingMs = cooldownActive
                    ? cooldownUntilMillis - nowTimestampMillis
                    : 0L;
            return new Evaluation(
                    normalizedSuccessCount,
                    normalizedMissedCount,
                    outcomeCount,
                    reliability,
                    cooldownActive,
                    cooldownUntilMillis,
                    cooldownRemainingMs,
                    cooldownReason
            );
        }

        /**
         * Example: 2 successes and 0 misses score 0.75 and pass; 1 success and 1 miss score 2/4 =
         * 0.5 and fail the 0.60 floor; a single success scores 0.67 but fails the two-outcome
         * minimum.
         */
        public static boolean isActionReliable(int outcomeCount, double reliability) {
            return outcomeCount >= MIN_ACTION_OUTCOME_COUNT && reliability >= MIN_ACTION_RELIABILITY;
        }

        /**
         * Tiers are tested from longest to shortest so the first match is the largest applicable;
         * fewer than 3 misses give 0, meaning no cooldown.
         */
        public static long cooldownDurationMs(int missedCount) {
            if (missedCount >= LONG_COOLDOWN_MISSED_THRESHOLD) {
                return LONG_COOLDOWN_MS;
            }
            if (missedCount >= MEDIUM_COOLDOWN_MISSED_THRESHOLD) {
                return MEDIUM_COOLDOWN_MS;
            }
            if (missedCount >= COOLDOWN_MISSED_THRESHOLD) {
                return SHORT_COOLDOWN_MS;
            }
            return 0L;
        }

        /**
         * Clamps at Long.MAX_VALUE instead of wrapping negative; a wrapped sum would make
         * cooldownUntil negative and evevaluate would then treat it as no cooldown.
         */
        private static long saturatedAdd(long left, long right) {
            if (right > 0L && left > Long.MAX_VALUE - right) {
                return Long.MAX_VALUE;
            }
            return left + right;
        }

        /**
         * Snapshot of one evaluate call; the constructor is package-private, so it is built only
         * inside this file.
         */
        public static final class Evaluation {
            public final int successCount;
            public final int missedCount;
            public final int outcomeCount;
            public final double reliability;
            public final boolean cooldownActive;
            public final long cooldownUntilTimestampMillis;
            public final long cooldownRemainingMs;
            public final String cooldownReason;

            Evaluation(
                    int successCount,
                    int missedCount,
                    int outcomeCount,
                    double reliability,
                    boolean cooldownActive,
                    long cooldownUntilTimestampMillis,
                    long cooldownRemainingMs,
                    String cooldownReason
            ) {
                this.successCount = successCount;
                this.missedCount = missedCount;
                this.outcomeCount = outcomeCount;
                this.reliability = reliability;
                this.cooldownActive = cooldownActive;
                this.cooldownUntilTimestampMillis = cooldownUntilTimestampMillis;
                // Remaining time is kept non-negative, and a null reason falls back to
                // COOLDOWN_NONE.
                this.cooldownRemainingMs = Math.max(0L, cooldownRemainingMs);
                this.cooldownReason = cooldownReason == null ? COOLDOWN_NONE : cooldownReason;
            }
        }
    }

    /**
     * Records which profile a prediction was made from, optionally with its cluster, and resolves
     * it against the profile the user actually landed in.
     */
    public static final class PredictionOutcome {
        public static final String REASON_NONE = "none";
        /**
         * resolve reports target_mismatch only when both clusters are known and differ; otherwise,
         * including when either cluster is empty, it reports canonical_match.
         */
        public static final String REASON_CANONICAL_MATCH = "canonical_match";
        public static final String REASON_TARGET_MISMATCH = "target_mismatch";

        /**
         * Sentinel with an empty profile id, so isValid is false; create returns it whenever no
         * profile id is given.
         */
        public static final PredictionOutcome NONE = new PredictionOutcome("", "", false);

        public final String sourceProfileId;
        public final String sourceClusterId;
        public final boolean success;

        /**
         * Private so that instances come only from create, which screens out a missing profile id.
         */
        private PredictionOutcome(String sourceProfileId, String sourceClusterId, boolean success) {
            this.sourceProfileId = valueOrEmpty(sourceProfileId);
            this.sourceClusterId = valueOrEmpty(sourceClusterId);
            this.success = success;
        }

        /**
         * Leaves the cluster empty, which makes every later resolve treat the source cluster as
         * unknown, so no cluster mismatch can arise.
         */
        public static PredictionOutcome create(String sourceProfileId, boolean success) {
            return create("", sourceProfileId, success);
        }

        /**
         * Parameter order is cluster then profile, the reverse of the private constructor; a null
         * or empty profile id yields NONE whatever the success flag, and a null cluster becomes
         * empty.
         */
        public static PredictionOutcome create(
                String sourceClusterId,
                String sourceProfileId,
                boolean success
        ) {
            if (sourceProfileId == null || sourceProfileId.isEmpty()) {
                return NONE;
            }
            return new PredictionOutcome(sourceProfileId, sourceClusterId, success);
        }

        public boolean isValid() {
            return !sourceProfileId.isEmpty();
        }

        /**
         * Uses this outcome's own cluster as the landing cluster, so the clusters never disagree
         * and only the profile comparison and AP-family count matter.
         */
        public Resolution resolve(
                String landingProfileId,
                boolean allowCanonicalReassign,
                int matchedApFamilyCount
        ) {
            return resolve(
                    sourceClusterId,
                    landingProfileId,
                    allowCanonicalReassign,
                    matchedApFamilyCount
            );
        }

        /**
         * Derives the profile to credit, whether the outcome counts as a success and whether it
         * should be recorded; empty landing values mean unknown.
         */
        public Resolution resolve(
                String landingClusterId,
                String landingProfileId,
                boolean allowCanonicalReassign,
                int matchedApFamilyCount
        ) {
            String landing = valueOrEmpty(landingProfileId);
            String landingCluster = valueOrEmpty(landingClusterId);
            // A mismatch needs both clusters known; an empty id on either side never counts
            // against the prediction.
            boolean bothClustersKnown = !sourceClusterId.isEmpty() && !landingCluster.isEmpty();
            boolean clusterMismatch = bothClustersKnown && !sourceClusterId.equals(landingCluster);
            // A cluster mismatch turns a reported success into a failure; it never turns a failure
            // into a success.
            boolean canonicalOutcome = this.success && !clusterMismatch;
            // Credit moves to the landing profile only when reassignment is allowed, the clusters
            // agree, at least two AP families matched and the landing profile is a different
            // non-empty id. Example: source "A", landing "B", 2 families, allowed, so the target
            // is "B"; with 1 family the target stays "A".
            boolean reassign = isValid()
                    && allowCanonicalReassign
                    && !clusterMismatch
                    && matchedApFamilyCount >= 2
                    && !landing.isEmpty()
                    && !sourceProfileId.equals(landing);
            String targetProfileId = reassign ? landing : sourceProfileId;
            // bothClustersKnown already implies a non-empty landing cluster, so this follows
            // isValid(): NONE is never recorded and any outcome built by create is.
            boolean shouldRecord = isValid() && (!bothClustersKnown || !landingCluster.isEmpty());
            return new Resolution(
                    sourceProfileId,
                    targetProfileId,
                    canonicalOutcome,
                    reassign,
                    shouldRecord,
                    clusterMismatch ? REASON_TARGET_MISMATCH : REASON_CANONICAL_MATCH
            );
        }

        /**
         * Result of resolve; a null reason is stored as an empty string.
         */
        public static final class Resolution {
            public final String sourceProfileId;
            public final String targetProfileId;
            public final boolean success;
            public final boolean reassign;
            public final boolean shouldRecord;
            public final String reason;

            private Resolution(
                    String sourceProfileId,
                    String targetProfileId,
                    boolean success,
                    boolean reassign,
                    boolean shouldRecord,
                    String reason
            ) {
                this.sourceProfileId = sourceProfileId;
                this.targetProfileId = targetProfileId;
                this.success = success;
                this.reassign = reassign;
                this.shouldRecord = shouldRecord;
                this.reason = valueOrEmpty(reason);
            }
        }
    }

    /**
     * Snapshot of a learned trajectory profile; the reliability, cooldown and downgrade-history
     * fields are derived once in the constructor from the counts and nowTimestampMillis and never
     * change afterwards.
     */
    public static final class Profile {
        public final String entranceClusterId;
        public final String profileId;
        public final boolean clusterConfirmed;
        public final int clusterSupportCount;
        public final int profileSupportCount;
        public final int successCount;
        public final int missedCount;
        public final int outcomeCount;
        public final long lastOutcomeTimestampMillis;
        public final double reliability;
        public final boolean cooldownActive;
        public final long cooldownUntilTimestampMillis;
        public final long cooldownRemainingMs;
        public final String cooldownReason;
        public final long lastSeenTimestampMillis;
        public final int recallStartNodeIndex;
        public final int downgradeHistoryCount;
        public final int nrEntryHistoryCount;
        public final long lastNrEntryTimestampMillis;
        public final long lastDowngradeTimestampMillis;
        /**
         * Computed by the history policy from the clamped downgrade and NR-entry counts, the
         * clamped last downgrade time and nowTimestampMillis.
         */
        public final ElevatorForwardActionController.NrToLteHistoryPolicy.Decision downgradeHistoryDecision;
        /** The cae_near elevator ID associated with this profile. */
        public final int caeNearElevatorId;
        /** The support count (occurrence count) of the cae_near elevator. */
        public final int caeNearIdSupportCount;
        /** The timestamp of the last cae_near observation. */
        public final long caeNearIdLastSeenTimestampMillis;
        /**
         * Unmodifiable snapshot of the caller's nodes; never null.
         */
        public final List<Node> nodes;

        /**
         * Each shorter constructor fills its missing trailing values with zero and delegates one
         * level longer, ending at the full constructor; this one uses recall start index 0.
         */
        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                List<Node> nodes
        ) {
            this(
                    entranceClusterId,
                    profileId,
                    clusterConfirmed,
                    clusterSupportCount,
                    profileSupportCount,
                    lastSeenTimestampMillis,
                    0,
                    nodes
            );
        }

        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                int recallStartNodeIndex,
                List<Node> nodes
        ) {
            // Zero counts, zero last-outcome time and zero now give reliability 0.5 and no
            // cooldown.
            this(
                    entranceClusterId,
                    profileId,
                    clusterConfirmed,
                    clusterSupportCount,
                    profileSupportCount,
                    lastSeenTimestampMillis,
                    recallStartNodeIndex,
                    0,
                    0,
                    0L,
                    0L,
                    nodes
            );
        }

        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                int recallStartNodeIndex,
                int successCount,
                int missedCount,
                long lastOutcomeTimestampMillis,
                long nowTimestampMillis,
                List<Node> nodes
        ) {
            // Starts with no downgrade history.
            this(
                    entranceClusterId,
                    profileId,
                    clusterConfirmed,
                    clusterSupportCount,
                    profileSupportCount,
                    lastSeenTimestampMillis,
                    recallStartNodeIndex,
                    successCount,
                    missedCount,
                    lastOutcomeTimestampMillis,
                    nowTimestampMillis,
                    0,
                    nodes
            );
        }

        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                int recallStartNodeIndex,
                int successCount,
                int missedCount,
                long lastOutcomeTimestampMillis,
                long nowTimestampMillis,
                int downgradeHistoryCount,
                List<Node> nodes
        ) {
            // Starts with no NR-entry history and zero history timestamps.
            this(
                    entranceClusterId,
                    profileId,
                    clusterConfirmed,
                    clusterSupportCount,
                    profileSupportCount,
                    lastSeenTimestampMillis,
                    recallStartNodeIndex,
                    successCount,
                    missedCount,
                    lastOutcomeTimestampMillis,
                    nowTimestampMillis,
                    downgradeHistoryCount,
                    0,
                    0L,
                    0L,
                    nodes
            );
        }

        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                int recallStartNodeIndex,
                int successCount,
                int missedCount,
                long lastOutcomeTimestampMillis,
                long nowTimestampMillis,
                int downgradeHistoryCount,
                int nrEntryHistoryCount,
                long lastNrEntryTimestampMillis,
                long lastDowngradeTimestampMillis,
                List<Node> nodes
        ) {
            // Starts with no cae_near data.
            this(
                    entranceClusterId,
                    profileId,
                    clusterConfirmed,
                    clusterSupportCount,
                    profileSupportCount,
                    lastSeenTimestampMillis,
                    recallStartNodeIndex,
                    successCount,
                    missedCount,
                    lastOutcomeTimestampMillis,
                    nowTimestampMillis,
                    downgradeHistoryCount,
                    nrEntryHistoryCount,
                    lastNrEntryTimestampMillis,
                    lastDowngradeTimestampMillis,
                    0,
                    0,
                    0L,
                    nodes
            );
        }

        /** Full constructor including the cae_near fields. */
        public Profile(
                String entranceClusterId,
                String profileId,
                boolean clusterConfirmed,
                int clusterSupportCount,
                int profileSupportCount,
                long lastSeenTimestampMillis,
                int recallStartNodeIndex,
                int successCount,
                int missedCount,
                long lastOutcomeTimestampMillis,
                long nowTimestampMillis,
                int downgradeHistoryCount,
                int nrEntryHistoryCount,
                long lastNrEntryTimestampMillis,
                long lastDowngradeTimestampMillis,
                int caeNearElevatorId,
                int caeNearIdSupportCount,
                long caeNearIdLastSeenTimestampMillis,
                List<Node> nodes
        ) {
            // Evaluated first so the stored counts come from the evaluation, already clamped, and
            // stay consistent with reliability and cooldown.
            ProfileReliability.Evaluation reliability = ProfileReliability.evaluate(
                    successCount,
                    missedCount,
                    lastOutcomeTimestampMillis,
                    nowTimestampMillis
            );
            this.entranceClusterId = valueOrEmpty(entranceClusterId);
            this.profileId = valueOrEmpty(profileId);
            this.clusterConfirmed = clusterConfirmed;
            this.clusterSupportCount = Math.max(0, clusterSupportCount);
            this.profileSupportCount = Math.max(0, profileSupportCount);
            // Stored as given, unlike the other timestamps, which are clamped to zero or above.
            this.lastSeenTimestampMillis = lastSeenTimestampMillis;
            this.successCount = reliability.successCount;
            this.missedCount = reliability.missedCount;
            this.outcomeCount = reliability.outcomeCount;
            // Clamped after evaluate saw the raw value; a negative raw value already produced no
            // cooldown there, so the stored 0 agrees with it.
            this.lastOutcomeTimestampMillis = Math.max(0L, lastOutcomeTimestampMillis);
            this.reliability = reliability.reliability;
            this.cooldownActive = reliability.cooldownActive;
            this.cooldownUntilTimestampMillis = reliability.cooldownUntilTimestampMillis;
            this.cooldownRemainingMs = reliability.cooldownRemainingMs;
            this.cooldownReason = reliability.cooldownReason;
            this.recallStartNodeIndex = Math.max(0, recallStartNodeIndex);
            this.downgradeHistoryCount = Math.max(0, downgradeHistoryCount);
            this.nrEntryHistoryCount = Math.max(0, nrEntryHistoryCount);
            this.lastNrEntryTimestampMillis = Math.max(0L, lastNrEntryTimestampMillis);
            this.lastDowngradeTimestampMillis = Math.max(0L, lastDowngradeTimestampMillis);
            // Must follow the four assignments above, since it reads the clamped fields rather
            // than the raw arguments.
            this.downgradeHistoryDecision = ElevatorForwardActionController.NrToLteHistoryPolicy.evaluate(
                    this.downgradeHistoryCount,
                    this.nrEntryHistoryCount,
                    this.lastDowngradeTimestampMillis,
                    nowTimestampMillis
            );
            this.caeNearElevatorId = Math.max(0, caeNearElevatorId);
            this.caeNearIdSupportCount = Math.max(0, caeNearIdSupportCount);
            this.caeNearIdLastSeenTimestampMillis = Math.max(0L, caeNearIdLastSeenTimestampMillis);
            // Nodes are copied last; a null list becomes the shared empty list.
            this.nodes = immutableNodeCopy(nodes);
        }

        /**
         * Locale.US keeps a dot as the decimal separator; downgradeHistory prints as downgrade
         * count over NR-entry count, followed by the policy's ratio and verdict.
         */
        public String toLogString() {
            return String.format(
                    Locale.US,
                    "profile=%s, successCount=%d, missedCount=%d, outcomeCount=%d, reliability=%.2f, cooldownActive=%s, cooldownRemainingMs=%d, cooldownReason=%s, downgradeHistory=%d/%d, downgradeRatio=%.2f, lastNrEntryMs=%d, lastDowngradeMs=%d, downgradeHistoryQualified=%s, downgradeHistoryRejectReason=%s, caeNearId=%d, caeNearIdSupport=%d, caeNearIdLastSeenMs=%d",
                    profileId,
                    successCount,
                    missedCount,
                    outcomeCount,
                    reliability,
                    cooldownActive,
                    cooldownRemainingMs,
                    cooldownReason,
                    downgradeHistoryCount,
                    nrEntryHistoryCount,
                    downgradeHistoryDecision.downgradeRatio,
                    lastNrEntryTimestampMillis,
                    lastDowngradeTimestampMillis,
                    downgradeHistoryDecision.qualified,
                    downgradeHistoryDecision.rejectReason,
                    caeNearElevatorId,
                    caeNearIdSupportCount,
                    caeNearIdLastSeenTimestampMillis
            );
        }
    }

    /**
     * One recorded trip, given as cell nodes ordered from the entrance, with checks on whether it
     * is complete enough to store or to use as a sequence.
     */
    public static final class ForwardTrajectory {
        /**
         * Thresholds for isRouteProfileCandidate (2 nodes) and isSequenceUsable (3 nodes, 10 s
         * span, 2 exact-identity cells).
         */
        public static final int MIN_SEQUENCE_NODE_COUNT = 3;
        public static final int MIN_EXACT_NODE_COUNT = 2;
        public static final long MIN_SEQUENCE_SPAN_MS = 10_000L;

        public final String sessionId;
        public final long enterTimestampMillis;
        public final long spanMs;
        public final EntranceFingerprint entranceFingerprint;
        public final List<Node> nodes;
        public final String startExactKey;
        public final String startRelaxedKey;
        /** The cae_near elevator ID observed when this trajectory was collected. */
        public final int caeNearElevatorId;

        public ForwardTrajectory(
                String sessionId,
                long enterTimestampMillis,
                long spanMs,
                EntranceFingerprint entranceFingerprint,
                List<Node> nodes
        ) {
            this(sessionId, enterTimestampMillis, spanMs, entranceFingerprint, nodes, 0);
        }

        public ForwardTrajectory(
                String sessionId,
                long enterTimestampMillis,
                long spanMs,
                EntranceFingerprint entranceFingerprint,
                List<Node> nodes,
                int caeNearElevatorId
        ) {
            // A null session id is replaced with a random UUID so each trajectory has an id; an
            // empty id is kept as given.
            this.sessionId = sessionId == null ? UUID.randomUUID().toString() : sessionId;
            this.enterTimestampMillis = enterTimestampMillis;
            this.spanMs = Math.max(0L, spanMs);
            this.entranceFingerprint = entranceFingerprint;
            this.nodes = immutableNodeCopy(nodes);
            // Start keys come from the first node's cell and are empty when there are no nodes or
            // that cell is null, which isPersistable then rejects.
            ElevatorCellToken start = this.nodes.isEmpty() ? null : this.nodes.get(0).cell;
            this.startExactKey = start != null ? start.exactKey() : "";
            this.startRelaxedKey = start != null ? start.relaxedKey() : "";
            this.caeNearElevatorId = Math.max(0, caeNearElevatorId);
        }

        /**
         * Storable only with a valid entrance fingerprint, at least one node and a non-empty exact
         * or relaxed start key.
         */
        public boolean isPersistable() {
            return entranceFingerprint != null
                    && entranceFingerprint.isValid()
                    && !nodes.isEmpty()
                    && (!startExactKey.isEmpty() || !startRelaxedKey.isEmpty());
        }

        /**
         * Package-private check: persistable and at least two nodes.
         */
        boolean isRouteProfileCandidate() {
            return isPersistable() && nodes.size() >= MIN_EXACT_NODE_COUNT;
        }

        /**
         * Stricter than isRouteProfileCandidate. Example: 3 nodes over 12,000 ms where only one
         * cell has exact identity gives false; a second exact cell gives true.
         */
        public boolean isSequenceUsable() {
            if (!isPersistable()
                    || nodes.size() < MIN_SEQUENCE_NODE_COUNT
                    || spanMs < MIN_SEQUENCE_SPAN_MS) {
                return false;
            }

            int exactUsableCellCount = 0;
            // Null nodes and null cells are skipped rather than counted.
            for (Node node : nodes) {
                if (node != null && node.cell != null && node.cell.hasExactIdentity()) {
                    exactUsableCellCount++;
                }
            }
            return exactUsableCellCount >= 2;
        }
    }

    /**
     * Identifies where a trajectory entered: the network (plmn), the data slot, the entry cell,
     * and cells seen just before and just after entering.
     */
    public static final class EntranceFingerprint {
        public final String plmn;
        public final int ddsSlot;
        public final ElevatorCellToken entryCell;
        public final List<ElevatorCellToken> beforeEnterCells;
        public final List<ElevatorCellToken> firstInnerCells;

        public EntranceFingerprint(
                String plmn,
                int ddsSlot,
                ElevatorCellToken entryCell,
                List<ElevatorCellToken> beforeEnterCells,
                List<ElevatorCellToken> firstInnerCells
        ) {
            // A null plmn becomes empty, so the equals call in isValid is always made on a
            // non-null string.
            this.plmn = plmn == null ? "" : plmn;
            this.ddsSlot = ddsSlot;
            this.entryCell = entryCell;
            this.beforeEnterCells = immutableCellCopy(beforeEnterCells);
            this.firstInnerCells = immutableCellCopy(firstInnerCells);
        }

        /**
         * Valid only when the entry cell exists, passes its own check and belongs to the same plmn
         * as the fingerprint; the before and after lists play no part.
         */
        public boolean isValid() {
            return entryCell != null
                    && entryCell.isValid()
                    && plmn.equals(entryCell.plmn);
        }
    }

    /**
     * One step of a trajectory: a serving cell with its timing and aggregated signal statistics.
     */
    public static final class Node {
        public final ElevatorCellToken cell;
        public final long elapsedFromStartMs;
        public final long timeToEnterMs;
        public final long dwellTimeMs;
        public final int rsrpMedian;
        public final int rsrpMin;
        public final int rsrpMax;
        public final int snrMedian;
        public final int sampleCount;
        public final int supportCount;

        /**
         * Defaults supportCount to 1, meaning the node was observed once.
         */
        public Node(
                ElevatorCellToken cell,
                long elapsedFromStartMs,
                long timeToEnterMs,
                long dwellTimeMs,
                int rsrpMedian,
                int rsrpMin,
                int rsrpMax,
                int snrMedian,
                int sampleCount
        ) {
            this(
                    cell,
                    elapsedFromStartMs,
                    timeToEnterMs,
                    dwellTimeMs,
                    rsrpMedian,
                    rsrpMin,
                    rsrpMax,
                    snrMedian,
                    sampleCount,
                    1
            );
        }

        public Node(
                ElevatorCellToken cell,
                long elapsedFromStartMs,
                long timeToEnterMs,
                long dwellTimeMs,
                int rsrpMedian,
                int rsrpMin,
                int rsrpMax,
                int snrMedian,
                int sampleCount,
                int supportCount
        ) {
            // The cell may be null; ForwardTrajectory.isSequenceUsable skips such nodes.
            this.cell = cell;
            // Durations are clamped to zero or above.
            this.elapsedFromStartMs = Math.max(0L, elapsedFromStartMs);
            this.timeToEnterMs = Math.max(0L, timeToEnterMs);
            this.dwellTimeMs = Math.max(0L, dwellTimeMs);
            // Signal statistics are stored unclamped because RSRP and SNR readings can
            // legitimately be negative.
            this.rsrpMedian = rsrpMedian;
            this.rsrpMin = rsrpMin;
            this.rsrpMax = rsrpMax;
            this.snrMedian = snrMedian;
            this.sampleCount = Math.max(0, sampleCount);
            // Support is at least 1, so a node always counts its own observation even when 0 or a
            // negative value is passed.
            this.supportCount = Math.max(1, supportCount);
        }
    }
}
