/*
 * Turns radio context updates for the current data slot into a coarse estimate of where the device
 * sits and how it moves relative to its serving cell: a near, middle or far field state, an
 * approaching or leaving trend, and a fast-fading flag. start() registers a context listener and
 * publishes an initial unknown state. evaluate() scores each matching update from the primary cell
 * values and the modem sample lists, and the result is pushed to the shared listener callback only
 * when one of those three fields changes. stop() unregisters and publishes null. Thresholds and
 * windows are read from HstConfig on every evaluation.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;

import java.util.List;

public final class CellRelativeMobilityState {
    private static final String TAG = "CellRelativeMobilityState";
    /**
     * Sentinel for a metric that was not reported. isValid() treats only this exact value as
     * missing, so every other int, negatives included, counts as a reading.
     */
    private static final int INVALID_VALUE = Integer.MAX_VALUE;
    public static final int FIELD_STATE_UNKNOWN = 0;
    public static final int FIELD_STATE_NEAR = 1;
    public static final int FIELD_STATE_MIDDLE = 2;
    public static final int FIELD_STATE_FAR = 3;
    public static final int TREND_NONE = 0;
    public static final int TREND_APPROACHING = 1;
    public static final int TREND_LEAVING = 2;

    private final RadioServiceContextManager mContextManager;
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;
    private final RadioServiceContextManager.Listener mContextListener = new RadioServiceContextManager.Listener() {
        @Override
        public void onContextInfoChanged(RadioServiceContextManager.ContextInfo info) {
            // Only events of type 105 for the slot currently used for data, carrying an HstContext
            // payload, reach the evaluator; everything else is dropped silently.
            if (info == null || info.infoType != 105) {
                return;
            }
            if (!mContextManager.isCurrentDataSlot(info.slotId)) {
                return;
            }
            if (info.payload instanceof RadioServiceContextManager.HstContext) {
                handleRadioContextChanged((RadioServiceContextManager.HstContext) info.payload);
            }
        }
    };

    /**
     * Volatile so that a stop() made on one thread is seen by handleRadioContextChanged on
     * another, which drops updates once this is false.
     */
    private volatile boolean mStarted;
    /**
     * Last state given to publishState, used to suppress duplicates. It is null before start() and
     * after stop(), and then any evaluated state counts as a change.
     */
    private MobilityStateInfo mLatestStateInfo;

    public CellRelativeMobilityState(Context context) {
        // Prefers the application context and falls back to the given one when that is null; a
        // null context is passed on as null.
        Context appContext = context == null ? null : context.getApplicationContext();
        mContextManager = RadioServiceContextManager.getInstance(appContext != null ? appContext : context);
        RadioServiceListener listener = RadioServiceListener.getInstance();
        // Resolved once. When null, states are still computed and recorded but nobody is notified.
        mListenerCallback = listener == null ? null : listener.getListenerCallback();
    }

    public void start() {
        // Repeated start() calls are ignored until stop().
        if (mStarted) {
            return;
        }
        mStarted = true;
        mContextManager.start();
        mContextManager.registerListener(
                "global",
                105,
                mContextListener
        );
        // Publishing an unknown/none/no-fading state with timestamp 0 gives listeners a value at
        // once and seeds mLatestStateInfo. A first evaluation with the same three fields is
        // therefore not republished.
        publishState(new MobilityStateInfo(
                FIELD_STATE_UNKNOWN,
                TREND_NONE,
                false,
                0,
                "cell_relative_mobility_initial"
        ));
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mContextManager.unregisterListener(
                "global",
                105,
                mContextListener
        );
        // Clearing the cached state and sending null tells listeners the estimate is gone; a later
        // start() publishes the initial state again.
        mLatestStateInfo = null;
        if (mListenerCallback != null) {
            mListenerCallback.notifyCellRelativeMobilityStateChanged(null);
        }
    }

    private void handleRadioContextChanged(RadioServiceContextManager.HstContext radioContext) {
        if (!mStarted || radioContext == null) {
            return;
        }
        MobilityStateInfo nextState = evaluate(radioContext);
        // Timestamp and reason are ignored here, so a new timestamp alone never triggers a
        // publish.
        if (!nextState.equalsWithoutTimestamp(mLatestStateInfo)) {
            publishState(nextState);
        }
    }

    private MobilityStateInfo evaluate(RadioServiceContextManager.HstContext radioContext) {
        int fieldState = evaluateFieldState(radioContext);
        int trend = evaluateTrend(radioContext, System.currentTimeMillis());
        boolean fastFading = evaluateFastFading(radioContext, System.currentTimeMillis());
        return new MobilityStateInfo(
                fieldState,
                trend,
                fastFading,
                System.currentTimeMillis(),
                "cell_relative_mobility_changed"
        );
    }

    /**
     * Up to five metrics vote. RSRP, SINR and PHR vote near when high and far when low; path loss
     * and PUSCH transmit power vote near when low and far when high. A value between the two
     * thresholds votes for neither. Example with both score thresholds at 2: RSRP near, SINR near
     * and path loss far gives near 2, far 1, so NEAR.
     */
    private int evaluateFieldState(RadioServiceContextManager.HstContext radioContext) {
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = radioContext.getPcellInfo();
        // Only the newest link sample is used, picked by list position rather than by timestamp.
        RadioServiceContextManager.HstContext.ModemLinkMetricInfo linkMetricInfo =
                getLatestModemLinkMetricInfo(radioContext.getModemLinkMetricInfos());
        int rsrp = pcellInfo == null ? INVALID_VALUE : pcellInfo.rsrp;

        int nearScore = 0;
        int farScore = 0;
        int availableCount = 0;

        if (isValid(rsrp)) {
            availableCount++;
            if (rsrp >= HstConfig.getInt(HstConfigContract.CELL_RSRP_NEAR)) {
                nearScore++;
            } else if (rsrp <= HstConfig.getInt(HstConfigContract.CELL_RSRP_FAR)) {
                farScore++;
            }
        }

        int sinr = pcellInfo == null ? INVALID_VALUE : pcellInfo.sinr;
        if (isValid(sinr)) {
            availableCount++;
            if (sinr >= HstConfig.getInt(HstConfigContract.CELL_SINR_NEAR)) {
                nearScore++;
            } else if (sinr <= HstConfig.getInt(HstConfigContract.CELL_SINR_FAR)) {
                farScore++;
            }
        }

        if (linkMetricInfo != null && isValid(linkMetricInfo.pathLoss)) {
            availableCount++;
            if (linkMetricInfo.pathLoss <= HstConfig.getInt(HstConfigContract.CELL_PL_NEAR)) {
                nearScore++;
            } else if (linkMetricInfo.pathLoss >= HstConfig.getInt(HstConfigContract.CELL_PL_FAR)) {
                farScore++;
            }
        }

        if (linkMetricInfo != null && isValid(linkMetricInfo.phr)) {
            availableCount++;
            if (linkMetricInfo.phr >= HstConfig.getInt(HstConfigContract.CELL_PHR_NEAR)) {
                nearScore++;
            } else if (linkMetricInfo.phr <= HstConfig.getInt(HstConfigContract.CELL_PHR_FAR)) {
                farScore++;
            }
        }

        if (linkMetricInfo != null && isValid(linkMetricInfo.puschTxPower)) {
            availableCount++;
            if (linkMetricInfo.puschTxPower <= HstConfig.getInt(HstConfigContract.CELL_PUSCH_POWER_NEAR)) {
                nearScore++;
            } else if (linkMetricInfo.puschTxPower >= HstConfig.getInt(HstConfigContract.CELL_PUSCH_POWER_FAR)) {
                farScore++;
            }
        }

        // When no metric is valid the result is UNKNOWN rather than MIDDLE.
        if (availableCount == 0) {
            return FIELD_STATE_UNKNOWN;
        }
        // NEAR needs more near votes than far votes, while FAR also wins a tie. So near 2 and far
        // 2, with both thresholds at 2, returns FAR. Anything failing both tests, including
        // all-neutral votes, is MIDDLE.
        if (nearScore >= HstConfig.getInt(HstConfigContract.CELL_NEAR_SCORE) && nearScore > farScore) {
            return FIELD_STATE_NEAR;
        }
        if (farScore >= HstConfig.getInt(HstConfigContract.CELL_FAR_SCORE) && farScore >= nearScore) {
            return FIELD_STATE_FAR;
        }
        return FIELD_STATE_MIDDLE;
    }

    /**
     * Timing advance and path loss trends are combined here. If both have a direction they must
     * agree, or the result is NONE. If only one has a direction, that one is returned.
     */
    private int evaluateTrend(RadioServiceContextManager.HstContext radioContext, long nowMillis) {
        int taTrend = evaluateTaTrend(radioContext.getModemParamInfos(), nowMillis);
        int plTrend = evaluatePlTrend(radioContext.getModemLinkMetricInfos(), nowMillis);
        if (taTrend != TREND_NONE && plTrend != TREND_NONE) {
            return taTrend == plTrend ? taTrend : TREND_NONE;
        }
        if (taTrend != TREND_NONE) {
            return taTrend;
        }
        return plTrend;
    }

    private int evaluateTaTrend(List<RadioServiceContextManager.HstContext.ModemParamInfo> paramInfos,
                                long nowMillis) {
        // Bucket i ends at now minus step times (points - 1 - i), so the last bucket ends at now
        // and earlier buckets are older. With 3 points and a 1000 ms step the ends are now-2000,
        // now-1000 and now. A single bucket with no samples makes the whole trend NONE.
        double[] buckets = new double[HstConfig.getInt(HstConfigContract.CELL_TREND_POINTS)];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = averageTa(paramInfos,
                    nowMillis - HstConfig.getLong(HstConfigContract.CELL_TREND_STEP) * (buckets.length - 1L - i));
            if (Double.isNaN(buckets[i])) {
                return TREND_NONE;
            }
        }
        return toMonotonicTrend(buckets);
    }

    private int evaluatePlTrend(List<RadioServiceContextManager.HstContext.ModemLinkMetricInfo> linkMetricInfos,
                                long nowMillis) {
        // Same bucketing as the timing advance trend, applied to path loss.
        double[] buckets = new double[HstConfig.getInt(HstConfigContract.CELL_TREND_POINTS)];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = averagePl(linkMetricInfos,
                    nowMillis - HstConfig.getLong(HstConfigContract.CELL_TREND_STEP) * (buckets.length - 1L - i));
            if (Double.isNaN(buckets[i])) {
                return TREND_NONE;
            }
        }
        return toMonotonicTrend(buckets);
    }

    /**
     * Averages the valid timing advance samples whose timestamps fall in (bucketEnd - smoothing
     * window, bucketEnd]; NaN means no usable sample. Summing into a long keeps many large samples
     * from overflowing an int.
     */
    private double averageTa(List<RadioServiceContextManager.HstContext.ModemParamInfo> paramInfos,
                             long bucketEndMillis) {
        if (paramInfos == null || paramInfos.isEmpty()) {
            return Double.NaN;
        }
        long bucketStart = bucketEndMillis - HstConfig.getLong(HstConfigContract.CELL_SMOOTH_WINDOW);
        long sum = 0L;
        int count = 0;
        for (RadioServiceContextManager.HstContext.ModemParamInfo paramInfo : paramInfos) {
            if (paramInfo == null || !isValid(paramInfo.timingAdvance)) {
                continue;
            }
            if (paramInfo.timestampMillis <= bucketStart || paramInfo.timestampMillis > bucketEndMillis) {
                continue;
            }
            sum += paramInfo.timingAdvance;
            count++;
        }
        if (count == 0) {
            return Double.NaN;
        }
        return (double) sum / count;
    }

    /**
     * Path loss counterpart of averageTa, with the same half-open window and NaN when there are no
     * samples.
     */
    private double averagePl(List<RadioServiceContextManager.HstContext.ModemLinkMetricInfo> linkMetricInfos,
                             long bucketEndMillis) {
        if (linkMetricInfos == null || linkMetricInfos.isEmpty()) {
            return Double.NaN;
        }
        long bucketStart = bucketEndMillis - HstConfig.getLong(HstConfigContract.CELL_SMOOTH_WINDOW);
        long sum = 0L;
        int count = 0;
        for (RadioServiceContextManager.HstContext.ModemLinkMetricInfo linkMetricInfo : linkMetricInfos) {
            if (linkMetricInfo == null || !isValid(linkMetricInfo.pathLoss)) {
                continue;
            }
            if (linkMetricInfo.timestampMillis <= bucketStart || linkMetricInfo.timestampMillis > bucketEndMillis) {
                continue;
            }
            sum += linkMetricInfo.pathLoss;
            count++;
        }
        if (count == 0) {
            return Double.NaN;
        }
        return (double) sum / count;
    }

    /**
     * Every step must move strictly in one direction. 12, 10, 8 gives APPROACHING, 8, 10, 12 gives
     * LEAVING, and 12, 12, 8 gives NONE because of the equal pair. With fewer than two buckets the
     * loop never runs and both flags stay true, so the result is APPROACHING.
     */
    private int toMonotonicTrend(double[] buckets) {
        boolean monotonicDescending = true;
        boolean monotonicAscending = true;
        for (int i = 1; i < buckets.length; i++) {
            monotonicDescending = monotonicDescending && buckets[i] < buckets[i - 1];
            monotonicAscending = monotonicAscending && buckets[i] > buckets[i - 1];
        }
        if (monotonicDescending) {
            return TREND_APPROACHING;
        }
        if (monotonicAscending) {
            return TREND_LEAVING;
        }
        return TREND_NONE;
    }

    private RadioServiceContextManager.HstContext.ModemLinkMetricInfo getLatestModemLinkMetricInfo(
            List<RadioServiceContextManager.HstContext.ModemLinkMetricInfo> linkMetricInfos) {
        // A null or empty list means no link metrics, and evaluateFieldState then skips its three
        // link-based votes.
        if (linkMetricInfos == null || linkMetricInfos.isEmpty()) {
            return null;
        }
        return linkMetricInfos.get(linkMetricInfos.size() - 1);
    }

    /**
     * Compares the first and last samples, in list order, whose timestamps lie in (now - window,
     * now]. Fading is flagged when RSRP fell, SINR fell or path loss rose by at least its
     * threshold. Example: a first RSRP of -90 and a last of -100 is a drop of 10, which fires if
     * the drop threshold is 10 or less.
     */
    private boolean evaluateFastFading(RadioServiceContextManager.HstContext radioContext, long nowMillis) {
        List<RadioServiceContextManager.HstContext.ModemLinkMetricInfo> linkMetricInfos =
                radioContext.getModemLinkMetricInfos();
        if (linkMetricInfos == null || linkMetricInfos.isEmpty()) {
            return false;
        }
        long windowStart = nowMillis - HstConfig.getLong(HstConfigContract.CELL_FAST_FADING_WINDOW);
        RadioServiceContextManager.HstContext.ModemLinkMetricInfo first = null;
        RadioServiceContextManager.HstContext.ModemLinkMetricInfo last = null;
        for (RadioServiceContextManager.HstContext.ModemLinkMetricInfo linkMetricInfo : linkMetricInfos) {
            if (linkMetricInfo == null || linkMetricInfo.timestampMillis <= windowStart
                    || linkMetricInfo.timestampMillis > nowMillis) {
                continue;
            }
            if (first == null) {
                first = linkMetricInfo;
            }
            last = linkMetricInfo;
        }
        // Fewer than two samples in the window means there is nothing to compare, so no fading.
        if (first == null || last == null || first == last) {
            return false;
        }
        // Each comparison needs both endpoints valid; a missing value disables only that one
        // check.
        boolean rsrpDrop = isValid(first.rsrp) && isValid(last.rsrp)
                && (first.rsrp - last.rsrp) >= HstConfig.getInt(HstConfigContract.CELL_FAST_RSRP_DROP);
        boolean sinrDrop = isValid(first.sinr) && isValid(last.sinr)
                && (first.sinr - last.sinr) >= HstConfig.getInt(HstConfigContract.CELL_FAST_SINR_DROP);
        boolean plRise = isValid(first.pathLoss) && isValid(last.pathLoss)
                && (last.pathLoss - first.pathLoss) >= HstConfig.getInt(HstConfigContract.CELL_FAST_PL_RISE);
        return rsrpDrop || sinrDrop || plRise;
    }

    /**
     * The state is recorded before notifying, so duplicate suppression works even when there is no
     * callback.
     */
    private void publishState(MobilityStateInfo stateInfo) {
        if (stateInfo == null) {
            return;
        }
        mLatestStateInfo = stateInfo;
        if (mListenerCallback != null) {
            mListenerCallback.notifyCellRelativeMobilityStateChanged(stateInfo);
        }
        Log.d(TAG, "publish " + stateInfo);
    }

    private boolean isValid(int value) {
        return value != INVALID_VALUE;
    }

    /**
     * Immutable snapshot handed to listeners; only this class can create one.
     */
    public static final class MobilityStateInfo {
        public final int fieldState;
        public final int trend;
        public final boolean fastFading;
        public final long timestampMillis;
        public final String reason;

        private MobilityStateInfo(int fieldState, int trend, boolean fastFading,
                                  long timestampMillis, String reason) {
            this.fieldState = fieldState;
            this.trend = trend;
            this.fastFading = fastFading;
            this.timestampMillis = timestampMillis;
            this.reason = reason;
        }

        /**
         * Ignores timestamp and reason, and returns false for null, so the first state after a
         * reset is always published.
         */
        private boolean equalsWithoutTimestamp(MobilityStateInfo other) {
            return other != null
                    && fieldState == other.fieldState
                    && trend == other.trend
                    && fastFading == other.fastFading;
        }

        @Override
        public String toString() {
            return "MobilityStateInfo{"
                    + "fieldState=" + fieldState
                    + ", trend=" + trend
                    + ", fastFading=" + fastFading
                    + ", timestampMillis=" + timestampMillis
                    + ", reason='" + reason + '\''
                    + '}';
        }
    }
}
