/*
 * Immutable result of a forward elevator-approach analysis for one entrance cluster and profile.
 * It holds the stage, match and progress counts, ETA details, outcome reliability, cooldown, CAE
 * gate state and the derived action decision. The four non-private constructors fill in defaults
 * for any fields they do not take and chain down to one private constructor. That private
 * constructor alone assigns the fields: it clamps most numbers into range and turns null strings
 * into empty ones. The predictive score is computed from confidence and reliability, and action
 * qualification comes from ElevatorForwardActionController.ActionPolicy.evaluate. NONE is a shared
 * empty instance, and toLogString renders every field on one line.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.Locale;

/**
 * 前向式电梯接近分析结果。
 * <p>
 * 该结果只代表"用户正在按历史轨迹接近该入口簇的某部电梯"，不表示用户已经进入电梯。
 * </p>
 */
public final class ForwardElevatorApproachResult {

    /**
     * Stage codes stored in the stage field. Within this class only STAGE_IMMINENT is tested: the
     * public constructor picks the ETA gate reason "none" for it and "eta_unavailable" for any
     * other stage. The stage is also passed unchanged to ActionPolicy.evaluate.
     */
    public static final String STAGE_NONE = "NONE";
    public static final String STAGE_CANDIDATE = "CANDIDATE";
    public static final String STAGE_APPROACHING = "APPROACHING";
    public static final String STAGE_IMMINENT = "IMMINENT";

    /**
     * 标准模式：要求 >=3 个命中节点，且按历史顺序覆盖足够进展。
     */
    public static final String MATCH_MODE_STANDARD = "STANDARD";

    /**
     * 近尾部两段确认模式：cluster/profile 已确认，且两段同 profile 序列逼近历史尾部。
     */
    public static final String MATCH_MODE_CONFIRMED_TWO_CELL = "CONFIRMED_TWO_CELL";

    /**
     * Match mode used by the NONE instance; the mode is stored as given, with null becoming the
     * empty string.
     */
    public static final String MATCH_MODE_NONE = "NONE";

    /**
     * Prediction reason codes. The compatibility constructors only ever choose
     * standard_path_qualified (when shadowQualified is true) or no_cell_match (when false). Every
     * other code reaches the field only through the constructor that takes predictionReason
     * explicitly; this class does not test the thresholds named in the strings.
     */
    public static final String PREDICTION_REASON_STANDARD_QUALIFIED = "standard_path_qualified";
    public static final String PREDICTION_REASON_TWO_CELL_QUALIFIED = "confirmed_two_cell_path_qualified";
    public static final String PREDICTION_REASON_ORDER = "order_violation";
    public static final String PREDICTION_REASON_NO_CELL_MATCH = "no_cell_match";
    public static final String PREDICTION_REASON_START_ANCHOR = "start_anchor_not_matched";
    public static final String PREDICTION_REASON_CURRENT_CELL = "current_cell_not_matched";
    public static final String PREDICTION_REASON_EXACT_MATCHES = "exact_matches_lt_2";
    public static final String PREDICTION_REASON_MATCHED_NODES = "matched_nodes_lt_3";
    public static final String PREDICTION_REASON_PROGRESS = "progress_lt_2";
    public static final String PREDICTION_REASON_FORWARD_SCORE = "forward_score_below_0_65";
    public static final String PREDICTION_REASON_OBSERVATION_SPAN = "observation_span_lt_10s";
    public static final String PREDICTION_REASON_TWO_CELL_UNCONFIRMED = "two_cell_profile_unconfirmed";
    public static final String PREDICTION_REASON_TWO_CELL_SUPPORT = "two_cell_profile_support_lt_2";
    public static final String PREDICTION_REASON_TWO_CELL_NOT_NEAR_TAIL = "two_cell_not_near_tail";
    public static final String PREDICTION_REASON_TWO_CELL_SCORE = "two_cell_score_below_0_90";
    public static final String PREDICTION_REASON_TWO_CELL_SPAN = "two_cell_span_lt_5s";

    /**
     * Reject-reason codes for the action decision. The actionRejectReason field copies whatever
     * string decision.rejectReason holds, with null stored as the empty string; this class does
     * not choose among these values itself.
     */
    public static final String ACTION_REJECT_NONE = "none";
    public static final String ACTION_REJECT_SHADOW_NOT_QUALIFIED = "shadow_not_qualified";
    public static final String ACTION_REJECT_CLUSTER_UNCONFIRMED = "cluster_unconfirmed";
    public static final String ACTION_REJECT_PROFILE_SUPPORT = "profile_support_lt_2";
    public static final String ACTION_REJECT_RELIABILITY = "reliability_below_0_60";
    public static final String ACTION_REJECT_ORDER_VIOLATION = "order_violation";
    public static final String ACTION_REJECT_OUTCOME_SAMPLES = "outcome_samples_lt_2";
    public static final String ACTION_REJECT_PROFILE_COOLDOWN = "profile_cooldown";
    public static final String ACTION_REJECT_STAGE_NOT_IMMINENT = "stage_not_imminent";

    /**
     * ETA gate codes stored in etaGateReason. Of these, the public constructor only selects
     * ETA_GATE_NONE or ETA_GATE_UNAVAILABLE; other codes arrive through the longer constructors.
     */
    public static final String ETA_GATE_NONE = "none";
    public static final String ETA_GATE_TIMING_SAMPLES = "timing_samples_lt_2";
    public static final String ETA_GATE_SPEED_RATIO = "speed_ratio_out_of_range";
    public static final String ETA_GATE_NOT_NEAR_TAIL = "not_near_tail";
    public static final String ETA_GATE_ABOVE_THRESHOLD = "eta_above_threshold";
    public static final String ETA_GATE_UNAVAILABLE = "eta_unavailable";
    public static final String ETA_GATE_SHADOW_NOT_QUALIFIED = "shadow_not_qualified";

    /**
     * Empty result built through the public constructor: blank ids, stage NONE, zero counts and
     * not qualified. The -1 route position and the -1 ETA survive as markers because the private
     * constructor does not clamp those two fields. Its predictive score is round(0 × 0.75) = 0,
     * and its action decision is still computed by ActionPolicy.evaluate with every qualification
     * flag false.
     */
    public static final ForwardElevatorApproachResult NONE = new ForwardElevatorApproachResult(
            "", "", false, STAGE_NONE, 0, 0, 0, 0.0d,
            -1, 0, 0, -1L, 0, 0L, false, MATCH_MODE_NONE);

    public final String entranceClusterId;
    public final String profileId;
    public final boolean clusterConfirmed;
    public final String stage;
    /**
     * Clamped to 0..100; for example 130 is stored as 100 and -5 as 0.
     */
    public final int confidence;
    /**
     * Derived value, not a caller input: clamped confidence × (0.5 + 0.5 × clamped reliability),
     * rounded, so it always lies within 0..confidence.
     */
    public final int predictiveScore;
    public final int matchedNodeCount;
    public final int exactMatchedNodeCount;
    public final double forwardScore;
    /**
     * Stored without clamping, so -1 (as in NONE) can mark that no route position is known.
     */
    public final int currentRoutePosition;
    public final int progressAdvanceCount;
    /**
     * 顺序违例事件数。
     */
    public final int orderViolationCount;

    /**
     * 当前连续回退深度。
     * <p>
     * 0 代表当前顺序正常；正数代表用户已经从历史轨迹的更靠后位置退回更早节点。
     * </p>
     */
    public final int backtrackDepth;
    /**
     * Neither ETA field is clamped, so negative values such as NONE's -1 pass through. The public
     * constructor sets baseEtaMs equal to estimatedEtaMs.
     */
    public final long baseEtaMs;
    public final long estimatedEtaMs;
    /**
     * Floored at 0 with no upper bound; the public constructor uses 1.0 with etaSpeedRatioApplied
     * false.
     */
    public final double etaSpeedRatio;
    public final boolean etaSpeedRatioApplied;
    public final int etaTimingSampleCount;
    public final long etaObservedSpanMs;
    public final long etaHistoricalSpanMs;
    public final String etaGateReason;
    public final int profileSupportCount;
    public final int successCount;
    public final int missedCount;
    /**
     * Always computed as successCount + missedCount after both are floored at 0, capped at
     * Integer.MAX_VALUE; never passed in by callers.
     */
    public final int outcomeCount;
    /**
     * Clamped to 0..1. The public constructor fixes it at 0.50, which gives a predictive-score
     * factor of 0.75.
     */
    public final double reliability;
    public final boolean cooldownActive;
    public final long cooldownRemainingMs;
    public final String cooldownReason;
    public final long observationSpanMs;
    /**
     * structureQualified and shadowQualified are separate inputs to ActionPolicy.evaluate. The
     * public constructor sets both to its single qualified flag.
     */
    public final boolean structureQualified;
    public final boolean shadowQualified;
    /**
     * When a constructor does not take this value, it defaults to matchedNodeCount.
     */
    public final int distinctMatchedCellCount;
    /**
     * Unless a caller supplies CAE values, the defaults are: gate not required, gate passed,
     * reason "not_required_distinct_cells_ge_3", and both ids 0.
     */
    public final boolean caeGateRequired;
    public final boolean caeGatePassed;
    public final String caeGateReason;
    /**
     * Both CAE ids are floored at 0, so a negative id is stored as 0, the same as the default.
     */
    public final int clusterCaeNearElevatorId;
    public final int currentCaeNearElevatorId;
    /**
     * Copied from the ActionPolicy decision; this is the action gate, separate from
     * shadowQualified and the deprecated qualified field.
     */
    public final boolean actionQualified;
    public final String actionRejectReason;
    /**
     * Null is stored as the empty string; see the constants above for how the compatibility
     * constructors choose a value.
     */
    public final String predictionReason;
    public final String matchMode;

    /**
     * 兼容旧调用名。注意：该字段来自 shadowQualified。
     */
    @Deprecated
    public final boolean qualified;

    /**
     * 兼容入口：未提供的字段取默认值。
     */
    public ForwardElevatorApproachResult(String entranceClusterId,
                                         String profileId,
                                         boolean clusterConfirmed,
                                         String stage,
                                         int confidence,
                                         int matchedNodeCount,
                                         int exactMatchedNodeCount,
                                         double forwardScore,
                                         int currentRoutePosition,
                                         int progressAdvanceCount,
                                         int orderViolationCount,
                                         long estimatedEtaMs,
                                         int profileSupportCount,
                                         long observationSpanMs,
                                         boolean qualified,
                                         String matchMode) {
        // Defaults, in argument order: the predictive score uses reliability 0.50, so confidence
        // 80 gives round(80 × 0.75) = 60. backtrackDepth copies orderViolationCount and baseEtaMs
        // copies estimatedEtaMs. The speed ratio is 1.0 and not applied. The timing-sample count
        // is max(0, profileSupportCount), and both ETA spans are 0. There are zero success and
        // missed outcomes, and the cooldown is inactive with reason "none". ActionPolicy.evaluate
        // sees 0 outcomes and reliability 0.50, and predictionReason follows qualified.
        this(entranceClusterId,
                profileId,
                clusterConfirmed,
                stage,
                confidence,
                calculatePredictiveScore(confidence, 0.50d),
                matchedNodeCount,
                exactMatchedNodeCount,
                forwardScore,
                currentRoutePosition,
                progressAdvanceCount,
                orderViolationCount,
                orderViolationCount,
                estimatedEtaMs,
                estimatedEtaMs,
                1.0d,
                false,
                Math.max(0, profileSupportCount),
                0L,
                0L,
                STAGE_IMMINENT.equals(stage) ? ETA_GATE_NONE : ETA_GATE_UNAVAILABLE,
                profileSupportCount,
                0,
                0,
                0.50d,
                false,
                0L,
                "none",
                observationSpanMs,
                qualified,
                qualified,
                matchedNodeCount,
                false,
                true,
                "not_required_distinct_cells_ge_3",
                0,
                0,
                ElevatorForwardActionController.ActionPolicy.evaluate(qualified,
                        qualified,
                        clusterConfirmed,
                        profileSupportCount,
                        stage,
                        orderViolationCount,
                        0,
                        0.50d,
                        false),
                matchMode,
                qualified ? PREDICTION_REASON_STANDARD_QUALIFIED : PREDICTION_REASON_NO_CELL_MATCH);
    }

    /**
     * 兼容入口：接受 backtrackDepth，CAE gate 字段取默认值。
     */
    ForwardElevatorApproachResult(String entranceClusterId,
                                  String profileId,
                                  boolean clusterConfirmed,
                                  String stage,
                                  int confidence,
                                  int matchedNodeCount,
                                  int exactMatchedNodeCount,
                                  double forwardScore,
                                  int currentRoutePosition,
                                  int progressAdvanceCount,
                                  int orderViolationCount,
                                  int backtrackDepth,
                                  long baseEtaMs,
                                  long estimatedEtaMs,
                                  double etaSpeedRatio,
                                  boolean etaSpeedRatioApplied,
                                  int etaTimingSampleCount,
                                  long etaObservedSpanMs,
                                  long etaHistoricalSpanMs,
                                  String etaGateReason,
                                  int profileSupportCount,
                                  int successCount,
                                  int missedCount,
                                  double reliability,
                                  boolean cooldownActive,
                                  long cooldownRemainingMs,
                                  String cooldownReason,
                                  long observationSpanMs,
                                  boolean structureQualified,
                                  boolean shadowQualified,
                                  String matchMode) {
        // Adds no logic of its own: it forwards every argument and fills distinctMatchedCellCount
        // with matchedNodeCount plus the CAE defaults (not required, passed, ids 0). The resulting
        // predictionReason therefore depends only on shadowQualified.
        this(entranceClusterId,
                profileId,
                clusterConfirmed,
                stage,
                confidence,
                matchedNodeCount,
                exactMatchedNodeCount,
                forwardScore,
                currentRoutePosition,
                progressAdvanceCount,
                orderViolationCount,
                backtrackDepth,
                baseEtaMs,
                estimatedEtaMs,
                etaSpeedRatio,
                etaSpeedRatioApplied,
                etaTimingSampleCount,
                etaObservedSpanMs,
                etaHistoricalSpanMs,
                etaGateReason,
                profileSupportCount,
                successCount,
                missedCount,
                reliability,
                cooldownActive,
                cooldownRemainingMs,
                cooldownReason,
                observationSpanMs,
                structureQualified,
                shadowQualified,
                matchedNodeCount,
                false,
                true,
                "not_required_distinct_cells_ge_3",
                0,
                0,
                matchMode);
    }

    /**
     * 兼容入口：接受 distinctMatchedCellCount 与 CAE gate 字段，predictionReason 由 shadowQualified 推出。
     */
    ForwardElevatorApproachResult(String entranceClusterId,
                                  String profileId,
                                  boolean clusterConfirmed,
                                  String stage,
                                  int confidence,
                                  int matchedNodeCount,
                                  int exactMatchedNodeCount,
                                  double forwardScore,
                                  int currentRoutePosition,
                                  int progressAdvanceCount,
                                  int orderViolationCount,
                                  int backtrackDepth,
                                  long baseEtaMs,
                                  long estimatedEtaMs,
                                  double etaSpeedRatio,
                                  boolean etaSpeedRatioApplied,
                                  int etaTimingSampleCount,
                                  long etaObservedSpanMs,
                                  long etaHistoricalSpanMs,
                                  String etaGateReason,
                                  int profileSupportCount,
                                  int successCount,
                                  int missedCount,
                                  double reliability,
                                  boolean cooldownActive,
                                  long cooldownRemainingMs,
                                  String cooldownReason,
                                  long observationSpanMs,
                                  boolean structureQualified,
                                  boolean shadowQualified,
                                  int distinctMatchedCellCount,
                                  boolean caeGateRequired,
                                  boolean caeGatePassed,
                                  String caeGateReason,
                                  int clusterCaeNearElevatorId,
                                  int currentCaeNearElevatorId,
                                  String matchMode) {
        // Derives predictionReason from shadowQualified alone: true gives standard_path_qualified
        // and false gives no_cell_match. A specific failure reason or the two-cell reason needs
        // the constructor that takes predictionReason.
        this(entranceClusterId,
                profileId,
                clusterConfirmed,
                stage,
                confidence,
                matchedNodeCount,
                exactMatchedNodeCount,
                forwardScore,
                currentRoutePosition,
                progressAdvanceCount,
                orderViolationCount,
                backtrackDepth,
                baseEtaMs,
                estimatedEtaMs,
                etaSpeedRatio,
                etaSpeedRatioApplied,
                etaTimingSampleCount,
                etaObservedSpanMs,
                etaHistoricalSpanMs,
                etaGateReason,
                profileSupportCount,
                successCount,
                missedCount,
                reliability,
                cooldownActive,
                cooldownRemainingMs,
                cooldownReason,
                observationSpanMs,
                structureQualified,
                shadowQualified,
                distinctMatchedCellCount,
                caeGateRequired,
                caeGatePassed,
                caeGateReason,
                clusterCaeNearElevatorId,
                currentCaeNearElevatorId,
                matchMode,
                shadowQualified ? PREDICTION_REASON_STANDARD_QUALIFIED : PREDICTION_REASON_NO_CELL_MATCH);
    }

    /**
     * Computes the two derived inputs before delegating: the predictive score from confidence and
     * reliability, and the action decision. ActionPolicy.evaluate receives the raw arguments, such
     * as a reliability of 1.3 or a negative support count, while the stored fields hold the
     * clamped values. The outcome count passed to evaluate is already saturated, so negative
     * counts add nothing; for example, success 3 and missed -2 give 3.
     */
    ForwardElevatorApproachResult(String entranceClusterId,
                                  String profileId,
                                  boolean clusterConfirmed,
                                  String stage,
                                  int confidence,
                                  int matchedNodeCount,
                                  int exactMatchedNodeCount,
                                  double forwardScore,
                                  int currentRoutePosition,
                                  int progressAdvanceCount,
                                  int orderViolationCount,
                                  int backtrackDepth,
                                  long baseEtaMs,
                                  long estimatedEtaMs,
                                  double etaSpeedRatio,
                                  boolean etaSpeedRatioApplied,
                                  int etaTimingSampleCount,
                                  long etaObservedSpanMs,
                                  long etaHistoricalSpanMs,
                                  String etaGateReason,
                                  int profileSupportCount,
                                  int successCount,
                                  int missedCount,
                                  double reliability,
                                  boolean cooldownActive,
                                  long cooldownRemainingMs,
                                  String cooldownReason,
                                  long observationSpanMs,
                                  boolean structureQualified,
                                  boolean shadowQualified,
                                  int distinctMatchedCellCount,
                                  boolean caeGateRequired,
                                  boolean caeGatePassed,
                                  String caeGateReason,
                                  int clusterCaeNearElevatorId,
                                  int currentCaeNearElevatorId,
                                  String matchMode,
                                  String predictionReason) {
        this(entranceClusterId,
                profileId,
                clusterConfirmed,
                stage,
                confidence,
                calculatePredictiveScore(confidence, reliability),
                matchedNodeCount,
                exactMatchedNodeCount,
                forwardScore,
                currentRoutePosition,
                progressAdvanceCount,
                orderViolationCount,
                backtrackDepth,
                baseEtaMs,
                estimatedEtaMs,
                etaSpeedRatio,
                etaSpeedRatioApplied,
                etaTimingSampleCount,
                etaObservedSpanMs,
                etaHistoricalSpanMs,
                etaGateReason,
                profileSupportCount,
                successCount,
                missedCount,
                reliability,
                cooldownActive,
                cooldownRemainingMs,
                cooldownReason,
                observationSpanMs,
                structureQualified,
                shadowQualified,
                distinctMatchedCellCount,
                caeGateRequired,
                caeGatePassed,
                caeGateReason,
                clusterCaeNearElevatorId,
                currentCaeNearElevatorId,
                ElevatorForwardActionController.ActionPolicy.evaluate(
                        structureQualified,
                        shadowQualified,
                        clusterConfirmed,
                        profileSupportCount,
                        stage,
                        orderViolationCount,
                        safeOutcomeCount(successCount, missedCount),
                        reliability,
                        cooldownActive),
                matchMode,
                predictionReason);
    }

    /**
     * The only constructor that assigns fields. It takes the already computed predictiveScore and
     * decision so that every other constructor funnels through the same normalization.
     */
    private ForwardElevatorApproachResult(String entranceClusterId,
                                          String profileId,
                                          boolean clusterConfirmed,
                                          String stage,
                                          int confidence,
                                          int predictiveScore,
                                          int matchedNodeCount,
                                          int exactMatchedNodeCount,
                                          double forwardScore,
                                          int currentRoutePosition,
                                          int progressAdvanceCount,
                                          int orderViolationCount,
                                          int backtrackDepth,
                                          long baseEtaMs,
                                          long estimatedEtaMs,
                                          double etaSpeedRatio,
                                          boolean etaSpeedRatioApplied,
                                          int etaTimingSampleCount,
                                          long etaObservedSpanMs,
                                          long etaHistoricalSpanMs,
                                          String etaGateReason,
                                          int profileSupportCount,
                                          int successCount,
                                          int missedCount,
                                          double reliability,
                                          boolean cooldownActive,
                                          long cooldownRemainingMs,
                                          String cooldownReason,
                                          long observationSpanMs,
                                          boolean structureQualified,
                                          boolean shadowQualified,
                                          int distinctMatchedCellCount,
                                          boolean caeGateRequired,
                                          boolean caeGatePassed,
                                          String caeGateReason,
                                          int clusterCaeNearElevatorId,
                                          int currentCaeNearElevatorId,
                                          ElevatorForwardActionController.ActionPolicy.Decision decision,
                                          String matchMode,
                                          String predictionReason) {
        // Null strings become "", so every String field is non-null after construction.
        this.entranceClusterId = valueOrEmpty(entranceClusterId);
        this.profileId = valueOrEmpty(profileId);
        this.clusterConfirmed = clusterConfirmed;
        this.stage = valueOrEmpty(stage);
        this.confidence = Math.max(0, Math.min(100, confidence));
        // calculatePredictiveScore already returns a value in 0..100; the clamp applies the same
        // range rule to any score passed here.
        this.predictiveScore = Math.max(0, Math.min(100, predictiveScore));
        this.matchedNodeCount = Math.max(0, matchedNodeCount);
        this.exactMatchedNodeCount = Math.max(0, exactMatchedNodeCount);
        // Clamped to 0..1; for example 1.4 is stored as 1.0 and -0.2 as 0.0.
        this.forwardScore = Math.max(0.0d, Math.min(1.0d, forwardScore));
        // Deliberately left raw so that negative markers survive, unlike the counts around it.
        this.currentRoutePosition = currentRoutePosition;
        this.progressAdvanceCount = Math.max(0, progressAdvanceCount);
        this.orderViolationCount = Math.max(0, orderViolationCount);
        this.backtrackDepth = Math.max(0, backtrackDepth);
        // Stored as given; no range is imposed on either ETA value.
        this.baseEtaMs = baseEtaMs;
        this.estimatedEtaMs = estimatedEtaMs;
        this.etaSpeedRatio = Math.max(0.0d, etaSpeedRatio);
        this.etaSpeedRatioApplied = etaSpeedRatioApplied;
        this.etaTimingSampleCount = Math.max(0, etaTimingSampleCount);
        this.etaObservedSpanMs = Math.max(0L, etaObservedSpanMs);
        this.etaHistoricalSpanMs = Math.max(0L, etaHistoricalSpanMs);
        this.etaGateReason = valueOrEmpty(etaGateReason);
        this.profileSupportCount = Math.max(0, profileSupportCount);
        this.successCount = Math.max(0, successCount);
        this.missedCount = Math.max(0, missedCount);
        // Uses the already floored counts, so, for example, success 3 and missed -2 give an
        // outcomeCount of 3.
        this.outcomeCount = safeOutcomeCount(this.successCount, this.missedCount);
        this.reliability = Math.max(0.0d, Math.min(1.0d, reliability));
        this.cooldownActive = cooldownActive;
        this.cooldownRemainingMs = Math.max(0L, cooldownRemainingMs);
        this.cooldownReason = valueOrEmpty(cooldownReason);
        this.observationSpanMs = Math.max(0L, observationSpanMs);
        this.structureQualified = structureQualified;
        this.shadowQualified = shadowQualified;
        this.distinctMatchedCellCount = Math.max(0, distinctMatchedCellCount);
        this.caeGateRequired = caeGateRequired;
        this.caeGatePassed = caeGatePassed;
        this.caeGateReason = valueOrEmpty(caeGateReason);
        this.clusterCaeNearElevatorId = Math.max(0, clusterCaeNearElevatorId);
        this.currentCaeNearElevatorId = Math.max(0, currentCaeNearElevatorId);
        // The decision is dereferenced without a null check, so it must be non-null; its
        // rejectReason is normalized like the other strings.
        this.actionQualified = decision.qualified;
        this.actionRejectReason = valueOrEmpty(decision.rejectReason);
        this.predictionReason = valueOrEmpty(predictionReason);
        // The deprecated flag mirrors shadowQualified, not actionQualified, so readers of
        // qualified see the shadow result.
        this.qualified = shadowQualified;
        this.matchMode = valueOrEmpty(matchMode);
    }

    /**
     * The reliability clamped to 0..1 maps to a factor between 0.5 and 1.0, which scales the
     * clamped confidence, and the result is rounded half up. For example, confidence 80 with
     * reliability 0.6 gives factor 0.8 and a score of 64; reliability 0 halves it to 40;
     * confidence 45 with 0.5 gives 33.75, which rounds to 34.
     */
    private static int calculatePredictiveScore(int confidence, double reliability) {
        double saturatedReliability = Math.max(0.0d, Math.min(1.0d, reliability));
        double repairFactor = 0.50d + saturatedReliability * 0.50d;
        double directScore = Math.max(0, Math.min(100, confidence)) * repairFactor;
        return (int) Math.round(directScore);
    }

    /**
     * Floors each count at 0 and adds them in long arithmetic, so the sum cannot wrap around. A
     * total above Integer.MAX_VALUE, such as MAX_VALUE + 5, is capped at MAX_VALUE.
     */
    private static int safeOutcomeCount(int successCount, int missedCount) {
        long saturated = (long) Math.max(0, successCount) + Math.max(0, missedCount);
        return (int) Math.min(Integer.MAX_VALUE, saturated);
    }

    /**
     * Keeps String fields non-null; an empty input stays empty.
     */
    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * One key=value line with every field. Locale.US fixes the decimal point for reliability,
     * forward and etaSpeedRatio, which are printed to two decimals. Each argument must stay in the
     * same position as its placeholder, so a new field needs both a key in the pattern and an
     * argument at the matching place.
     */
    public String toLogString() {
        return String.format(Locale.US,
                "cluster=%s, profile=%s, confirmed=%s, stage=%s, mode=%s, confidence=%d, predictiveScore=%d, structureQualified=%s, shadowQualified=%s, distinctCells=%d, caeGateRequired=%s, caeGatePassed=%s, caeGateReason=%s, clusterCaeNearId=%d, currentCaeNearId=%d, predictionReason=%s, actionQualified=%s, actionRejectReason=%s, matched=%d, exact=%d, profileSupport=%d, spanMs=%d, successCount=%d, missedCount=%d, outcomeCount=%d, reliability=%.2f, cooldownActive=%s, cooldownRemainingMs=%d, cooldownReason=%s, forward=%.2f, pos=%d, progress=%d, orderViolations=%d, backtrackDepth=%d, etaBaseMs=%d, etaMs=%d, etaSpeedRatio=%.2f, etaSpeedRatioApplied=%s, etaSamples=%d, etaObservedSpanMs=%d, etaHistoricalSpanMs=%d, etaGateReason=%s",
                entranceClusterId,
                profileId,
                clusterConfirmed,
                stage,
                matchMode,
                confidence,
                predictiveScore,
                structureQualified,
                shadowQualified,
                distinctMatchedCellCount,
                caeGateRequired,
                caeGatePassed,
                caeGateReason,
                clusterCaeNearElevatorId,
                currentCaeNearElevatorId,
                predictionReason,
                actionQualified,
                actionRejectReason,
                matchedNodeCount,
                exactMatchedNodeCount,
                profileSupportCount,
                observationSpanMs,
                successCount,
                missedCount,
                outcomeCount,
                reliability,
                cooldownActive,
                cooldownRemainingMs,
                cooldownReason,
                forwardScore,
                currentRoutePosition,
                progressAdvanceCount,
                orderViolationCount,
                backtrackDepth,
                baseEtaMs,
                estimatedEtaMs,
                etaSpeedRatio,
                etaSpeedRatioApplied,
                etaTimingSampleCount,
                etaObservedSpanMs,
                etaHistoricalSpanMs,
                etaGateReason);
    }
}
