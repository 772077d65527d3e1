/*
 * Rates the wireless service during a live-streaming scene from throughput levels kept by one
 * LivingThroughputLevel. evaluate stamps the inputs with the wall clock and the elapsed-realtime
 * clock, then passes them to the policy. The policy returns LEVEL_UNKNOWN unless a live scene is
 * active. Otherwise it refreshes the thresholds, reads pcell, ncell, freq and rat levels, and
 * corrects an unknown pcell level. It takes the worst of pcell, freq and rat and maps that through
 * toServiceLevel. The result is then stamped with the pcell identity and generation from the
 * HstContext. Threshold state carries over between calls through the shared policy instance.
 */
package com.bytedance.radioservice.evalution.hstevalution;

import android.os.SystemClock;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.listener.CellRelativeMobilityState;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager;

public class WirelessServiceEvaluator {

    /**
     * These constants serve both as reported service levels and, inside the policy, as internal
     * throughput levels that toServiceLevel translates.
     */
    public static final int LEVEL_UNKNOWN = 0;
    public static final int LEVEL_GOOD = 1;
    public static final int LEVEL_FAIR = 2;
    public static final int LEVEL_POOR = 3;
    public static final int LEVEL_EXCELLENT = 4;

    /**
     * Immutable outcome of one evaluation. Results from the public constructors carry sentinel
     * identity fields until withSnapshotIdentity fills them in.
     */
    public static final class EvaluationResult {
        public final int level;
        public final int pcellLevel;
        public final int ncellLevel;
        public final int freqLevel;
        public final int ratLevel;
        public final boolean serviceAvailable;
        public final boolean shouldEscape;
        public final String reason;
        public final long timestampMillis;
        public final long generation;
        public final long snapshotTimestampMillis;
        public final int ratType;
        public final int freq;
        public final int pci;
        public final String cgi;

        public EvaluationResult(int level,
                                boolean serviceAvailable,
                                boolean shouldEscape,
                                String reason,
                                long timestampMillis) {
            // The short form sets pcellLevel to the overall level and sets ncell, freq and rat to
            // LEVEL_GOOD.
            this(level, level, LEVEL_GOOD, LEVEL_GOOD, LEVEL_GOOD,
                    serviceAvailable, shouldEscape, reason, timestampMillis);
        }

        public EvaluationResult(int level,
                                int pcellLevel,
                                int ncellLevel,
                                int freqLevel,
                                int ratLevel,
                                boolean serviceAvailable,
                                boolean shouldEscape,
                                String reason,
                                long timestampMillis) {
            this.level = level;
            this.pcellLevel = pcellLevel;
            this.ncellLevel = ncellLevel;
            this.freqLevel = freqLevel;
            this.ratLevel = ratLevel;
            this.serviceAvailable = serviceAvailable;
            this.shouldEscape = shouldEscape;
            this.reason = reason;
            this.timestampMillis = timestampMillis;
            // These are sentinels for no snapshot: generation 0, Integer.MAX_VALUE for the radio
            // fields, and null cgi.
            this.generation = 0L;
            this.snapshotTimestampMillis = 0L;
            this.ratType = Integer.MAX_VALUE;
            this.freq = Integer.MAX_VALUE;
            this.pci = Integer.MAX_VALUE;
            this.cgi = null;
        }

        /**
         * Copies every level field from the delegate. snapshotTimestampMillis reuses the
         * delegate's timestampMillis. A null pcellInfo keeps the sentinels.
         */
        private EvaluationResult(EvaluationResult delegate,
                                 RadioServiceContextManager.HstContext.PcellInfo pcellInfo,
                                 long generation) {
            this.level = delegate.level;
            this.pcellLevel = delegate.pcellLevel;
            this.ncellLevel = delegate.ncellLevel;
            this.freqLevel = delegate.freqLevel;
            this.ratLevel = delegate.ratLevel;
            this.serviceAvailable = delegate.serviceAvailable;
            this.shouldEscape = delegate.shouldEscape;
            this.reason = delegate.reason;
            this.timestampMillis = delegate.timestampMillis;
            this.generation = generation;
            this.snapshotTimestampMillis = delegate.timestampMillis;
            this.ratType = pcellInfo == null ? Integer.MAX_VALUE : pcellInfo.ratType;
            this.freq = pcellInfo == null ? Integer.MAX_VALUE : pcellInfo.freq;
            this.pci = pcellInfo == null ? Integer.MAX_VALUE : pcellInfo.pci;
            this.cgi = pcellInfo == null ? null : pcellInfo.cgi;
        }

        private EvaluationResult withSnapshotIdentity(RadioServiceContextManager.HstContext.PcellInfo pcellInfo,
                                                      long generation) {
            // Returns a new instance and leaves the receiver unchanged.
            return new EvaluationResult(this, pcellInfo, generation);
        }

        @Override
        public String toString() {
            return "EvaluationResult{"
                    + "level=" + level
                    + ", pcellLevel=" + pcellLevel
                    + ", ncellLevel=" + ncellLevel
                    + ", freqLevel=" + freqLevel
                    + ", ratLevel=" + ratLevel
                    + ", serviceAvailable=" + serviceAvailable
                    + ", shouldEscape=" + shouldEscape
                    + ", generation=" + generation
                    + ", ratType=" + ratType
                    + ", freq=" + freq
                    + ", pci=" + pci
                    + ", reason='" + reason + '\''
                    + ", timestampMillis=" + timestampMillis
                    + '}';
        }
    }

    /**
     * Holds all inputs of one evaluation, captured at a single moment. cellInfo is stored as a new
     * RadioCellInfo built from the caller's, and a null cellInfo stays null.
     */
    private static final class EvaluationInput {
        public final RadioCellInfo cellInfo;
        public final RadioServiceContextManager.HstContext hstContext;
        public final RadioServiceContextManager.AppTypeInfo appTypeInfo;
        public final CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo;
        public final long timestampMillis;
        public final long elapsedRealtimeMillis;

        EvaluationInput(RadioCellInfo cellInfo,
                        RadioServiceContextManager.HstContext hstContext,
                        RadioServiceContextManager.AppTypeInfo appTypeInfo,
                        CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo,
                        long timestampMillis,
                        long elapsedRealtimeMillis) {
            this.cellInfo = cellInfo == null ? null : new RadioCellInfo(cellInfo);
            this.hstContext = hstContext;
            this.appTypeInfo = appTypeInfo;
            this.mobilityStateInfo = mobilityStateInfo;
            this.timestampMillis = timestampMillis;
            this.elapsedRealtimeMillis = elapsedRealtimeMillis;
        }
    }

    /**
     * A scene counts as live only when enterStatus equals 1 and scene equals 3.
     */
    private static final int CAE_ENTER_STATUS_ENTER = 1;
    private static final int CAE_SCENE_LIVE_PLAY = 3;

    /**
     * Owns one LivingThroughputLevel, so thresholds updated in one evaluate call are still present
     * in the next.
     */
    private static final class HstLivingEvaluationPolicy {
        private final LivingThroughputLevel mThroughputLevel = new LivingThroughputLevel();

        EvaluationResult evaluate(EvaluationInput input) {
            if (input == null) {
                // There is no input timestamp here, so the current wall-clock time is used.
                // serviceAvailable is false in this case.
                return new EvaluationResult(LEVEL_UNKNOWN, false, false, "input_null",
                        System.currentTimeMillis());
            }

            if (!isLiveStreamActive(input.appTypeInfo)) {
                // When no live scene is active, the thresholds are not updated. The service is
                // reported as available with no escape.
                return new EvaluationResult(LEVEL_UNKNOWN, true, false, "not_live_stream",
                        input.timestampMillis);
            }

            RadioServiceContextManager.HstContext hstContext = input.hstContext;
            long timestamp = input.timestampMillis;
            // Thresholds are refreshed for this timestamp before any of the four levels is read
            // from the same instance.
            mThroughputLevel.updateThresholds(hstContext, timestamp);
            int rawPcellLevel = mThroughputLevel.getPCellThroughputLevel(hstContext, timestamp);
            // A missing mobility info passes fieldState 0. ncellLevel only goes into the result
            // and the reason string, not into the worst-level choice.
            int ncellLevel = mThroughputLevel.getNCellThroughputLevel(hstContext,
                    getFieldState(input.mobilityStateInfo), timestamp);
            int pcellLevel = correctPcellLevel(rawPcellLevel, hstContext,
                    input.mobilityStateInfo, timestamp);
            // This flag is true only when pcell is still unknown after correction. It is handed to
            // both the freq getter and the rat getter.
            boolean dataSourceImplicitUnknown = pcellLevel == LEVEL_UNKNOWN;
            int freqLevel = mThroughputLevel.getFreqThroughputLevel(hstContext, timestamp,
                    input.elapsedRealtimeMillis, dataSourceImplicitUnknown);
            int ratLevel = mThroughputLevel.getRatThroughputLevel(hstContext, timestamp,
                    input.elapsedRealtimeMillis, dataSourceImplicitUnknown);
            // For example, pcell 3, freq 2 and rat 3 give 2, which toServiceLevel maps to
            // LEVEL_GOOD. If any of the three is 0, the result maps to LEVEL_POOR.
            int throughputLevel = worstLevel(pcellLevel, freqLevel, ratLevel);
            int level = toServiceLevel(throughputLevel);

            return new EvaluationResult(
                    level,
                    pcellLevel,
                    ncellLevel,
                    freqLevel,
                    ratLevel,
                    level != LEVEL_POOR,
                    level == LEVEL_POOR,
                    buildReason(pcellLevel, ncellLevel, freqLevel, ratLevel),
                    timestamp);
        }

        private int correctPcellLevel(int pcellLevel,
                                      RadioServiceContextManager.HstContext hstContext,
                                      CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo,
                                      long timestamp) {
            // Known levels pass through unchanged. Only LEVEL_UNKNOWN can be raised, and then only
            // to LEVEL_GOOD.
            if (pcellLevel != LEVEL_UNKNOWN) {
                return pcellLevel;
            }

            if (hasRecentNonStuckQoe(hstContext, timestamp)) {
                return LEVEL_GOOD;
            }

            // The mobility rule applies only for the exact pair fieldState 3 and trend 1.
            if (mobilityStateInfo != null
                    && mobilityStateInfo.fieldState == 3
                    && mobilityStateInfo.trend == 1) {
                return LEVEL_GOOD;
            }
            return LEVEL_UNKNOWN;
        }

        /**
         * Succeeds only if every sample in the window (timestamp - window, timestamp] has QoE info
         * that is not stuck, and at least one such sample exists. For example, with a window of
         * 5000 and a timestamp of 100000, samples from 95001 through 100000 count, while 95000 and
         * 100001 are skipped.
         */
        private boolean hasRecentNonStuckQoe(RadioServiceContextManager.HstContext hstContext,
                                             long timestamp) {
            if (hstContext == null || hstContext.getPcellThroughputInfos().isEmpty()) {
                return false;
            }
            long correctionWindow = HstConfig.getLong(HstConfigContract.EVAL_PCELL_CORRECTION_WINDOW);
            long threshold = timestamp - correctionWindow;
            boolean hasQoeSample = false;
            for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample
                    : hstContext.getPcellThroughputInfos()) {
                if (sample == null || sample.timestampMillis <= threshold
                        || sample.timestampMillis > timestamp) {
                    continue;
                }
                // One in-window sample lacking QoE info fails the whole check, even when the other
                // samples are good.
                if (sample.appQoeInfo == null) {
                    return false;
                }
                if (sample.isQoeStuck()) {
                    return false;
                }
                hasQoeSample = true;
            }
            return hasQoeSample;
        }

        private int getFieldState(CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo) {
            if (mobilityStateInfo == null) {
                return 0;
            }
            return mobilityStateInfo.fieldState;
        }

        /**
         * The current scene is checked first, then each queued scene. Null queue entries are
         * skipped.
         */
        private boolean isLiveStreamActive(RadioServiceContextManager.AppTypeInfo appTypeInfo) {
            if (appTypeInfo == null) {
                return false;
            }
            if (isActiveLiveScene(appTypeInfo.scene, appTypeInfo.enterStatus)) {
                return true;
            }
            for (RadioServiceContextManager.AppTypeInfo.SceneItemInfo sceneItem
                    : appTypeInfo.sceneQueue) {
                if (sceneItem != null
                        && isActiveLiveScene(sceneItem.scene, sceneItem.enterStatus)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isActiveLiveScene(int scene, int enterStatus) {
            return enterStatus == CAE_ENTER_STATUS_ENTER && scene == CAE_SCENE_LIVE_PLAY;
        }

        private int worstLevel(int pcellLevel, int freqLevel, int ratLevel) {
            // Takes the numerically smallest value, so internal level 0 wins over every other
            // level.
            return Math.min(pcellLevel, Math.min(freqLevel, ratLevel));
        }

        private String buildReason(int pcellLevel, int ncellLevel, int freqLevel, int ratLevel) {
            // For example, this yields "live_throughput_pcell_1_ncell_2_freq_2_rat_3".
            return "live_throughput_pcell_" + pcellLevel
                    + "_ncell_" + ncellLevel
                    + "_freq_" + freqLevel
                    + "_rat_" + ratLevel;
        }

        private long getGoodThresholdKbps(long currentTimeMs) {
            // Reads from the same LivingThroughputLevel that evaluate updates, so the value
            // reflects the thresholds from the last live evaluation.
            return mThroughputLevel.getGoodThresholdKbps(currentTimeMs);
        }

        private long getBadThresholdKbps(long currentTimeMs) {
            return mThroughputLevel.getBadThresholdKbps(currentTimeMs);
        }
    }

    /**
     * There is one policy per evaluator, and every evaluate call on this evaluator shares its
     * throughput state.
     */
    private final HstLivingEvaluationPolicy mPolicy = new HstLivingEvaluationPolicy();

    public EvaluationResult evaluate(RadioCellInfo cellInfo,
                                     RadioServiceContextManager.HstContext hstContext,
                                     RadioServiceContextManager.AppTypeInfo appTypeInfo,
                                     CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo) {
        // Wall-clock time drives the sample windows and thresholds. Elapsed realtime goes only to
        // the freq getter and the rat getter.
        final EvaluationInput input = new EvaluationInput(
                cellInfo,
                hstContext,
                appTypeInfo,
                mobilityStateInfo,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        // Identity and generation are read from hstContext after the policy has run. A null
        // context gives generation 0 and sentinel radio fields.
        return mPolicy.evaluate(input)
                .withSnapshotIdentity(hstContext == null ? null : hstContext.getPcellInfo(),
                        hstContext == null ? 0L : hstContext.getEvaluationGeneration());
    }

    public long getGoodThresholdKbps(long currentTimeMs) {
        return mPolicy.getGoodThresholdKbps(currentTimeMs);
    }

    public long getBadThresholdKbps(long currentTimeMs) {
        return mPolicy.getBadThresholdKbps(currentTimeMs);
    }

    // Maps an internal throughput level to the reported service level.
    public static int toServiceLevel(int internalLevel) {
        // Internal 0 maps to LEVEL_POOR, 2 to LEVEL_GOOD and 3 to LEVEL_EXCELLENT. Any other
        // value, including 1 and 4, maps to LEVEL_FAIR.
        switch (internalLevel) {
            case LEVEL_UNKNOWN:
                return LEVEL_POOR;
            case LEVEL_FAIR:
                return LEVEL_GOOD;
            case LEVEL_POOR:
                return LEVEL_EXCELLENT;
            default:
                return LEVEL_FAIR;
        }
    }

}
