/*
 * Rates throughput for live streaming on four levels, from LEVEL_BAD (0) to LEVEL_EXCELLENT (3),
 * and keeps the good/bad thresholds those ratings use. The thresholds come from the PCell
 * throughput samples in an HstContext. The rated items are the current PCell, the current cell
 * seen as an N-Cell, the current frequency and the current RAT. updateThresholds recomputes the
 * volatile threshold fields, and the level methods read those fields directly, so levels follow
 * whatever the last update left. Frequency and RAT ratings first check for continuous QoE stuck or
 * continuous low throughput, then apply residence guards. After that they group samples per cell
 * and combine the per-cell levels into one.
 */
package com.bytedance.radioservice.evalution.hstevalution;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播场景下的吞吐等级判定。
 *
 * <p>该类基于 {@link RadioServiceContextManager.HstContext} 中记录的吞吐样本、
 * 驻留小区与 QoE 卡顿事件，逐级计算 PCell、N-Cell、频点和 RAT 的吞吐等级，
 * 并动态维护 good/bad 阈值。</p>
 */
public final class LivingThroughputLevel {
    /** 最差吞吐等级。 */
    public static final int LEVEL_BAD = 0;
    /** 一般吞吐等级。 */
    public static final int LEVEL_NORMAL = 1;
    /** 较好吞吐等级。 */
    public static final int LEVEL_GOOD = 2;
    /** 极好吞吐等级。 */
    public static final int LEVEL_EXCELLENT = 3;

    /**
     * Longest stuck event, 10 s, that still counts as short in the intermittent total-duration
     * test of hasIntermittentStuck.
     */
    private static final long INTERMITTENT_SINGLE_STUCK_MAX_MS = 10_000L;
    /**
     * The intermittent total-duration test needs total stuck time strictly between this value (10
     * s) and INTERMITTENT_TOTAL_STUCK_MAX_MS (20 s).
     */
    private static final long INTERMITTENT_TOTAL_STUCK_MIN_MS = 10_000L;
    private static final long INTERMITTENT_TOTAL_STUCK_MAX_MS = 20_000L;
    /**
     * Hard floor for the intermittent bad threshold. applyGoodGapConstraint also leaves any bad
     * threshold at or below this value unchanged.
     */
    private static final long MIN_DYNAMIC_BAD_THRESHOLD_KBPS = 100L;

    /**
     * A zero update time in the fields below means "never updated". The getters and
     * fallbackExpiredThresholds treat that the same as an expired threshold.
     */
    private volatile long mGoodThresholdKbps = getGoodFallbackThresholdKbps();
    /**
     * Feeds getExcellentThresholdKbps as the square root added on top of the good threshold.
     */
    private volatile long mGoodVarianceKbps = HstConfig.getLong(HstConfigContract.EVAL_GOOD_VARIANCE_FLOOR);
    private volatile long mBadThresholdKbps = getBadFallbackThresholdKbps();
    private volatile long mGoodThresholdUpdateMillis;
    private volatile long mBadThresholdUpdateMillis;

    /**
     * 根据最新上下文刷新 good/bad 动态阈值。
     *
     * @param hstContext 当前 HST 上下文
     * @param nowMillis 当前时间（ms）
     */
    public void updateThresholds(RadioServiceContextManager.HstContext hstContext, long nowMillis) {
        // A null context is handled exactly like an empty sample list.
        List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples =
                hstContext == null ? null : hstContext.getPcellThroughputInfos();
        if (samples == null || samples.isEmpty()) {
            // With no samples, thresholds that were never set or have expired revert to their
            // fallbacks, and the good/bad gap is still enforced.
            fallbackExpiredThresholds(nowMillis);
            mBadThresholdKbps = applyGoodGapConstraint(mBadThresholdKbps);
            return;
        }

        // Order matters: the good threshold is updated first because the bad-threshold upper bound
        // is half of mGoodThresholdKbps. The intermittent rule runs after the continuous one, so
        // when both fire, its value wins.
        updateGoodThreshold(samples, nowMillis);
        updateBadThresholdByContinuousStuck(samples, nowMillis);
        updateBadThresholdByIntermittentStuck(samples, nowMillis);
        // Runs after the updates, so a threshold refreshed in this call keeps its new timestamp
        // and is not reset.
        fallbackExpiredThresholds(nowMillis);
        // The gap is applied last, against the good value that survived the fallback step.
        mBadThresholdKbps = applyGoodGapConstraint(mBadThresholdKbps);
    }

    /** 返回当前有效 good 阈值。 */
    public long getGoodThresholdKbps(long nowMillis) {
        // An age exactly equal to EVAL_THRESHOLD_EXPIRE is still valid. Only a strictly greater
        // age returns the fallback, and the stored field is not modified.
        if (mGoodThresholdUpdateMillis == 0L
                || nowMillis - mGoodThresholdUpdateMillis > HstConfig.getLong(HstConfigContract.EVAL_THRESHOLD_EXPIRE)) {
            return getGoodFallbackThresholdKbps();
        }
        return mGoodThresholdKbps;
    }

    /** 返回当前有效 bad 阈值，并套用固定 gap 约束。 */
    public long getBadThresholdKbps(long nowMillis) {
        if (mBadThresholdUpdateMillis == 0L
                || nowMillis - mBadThresholdUpdateMillis > HstConfig.getLong(HstConfigContract.EVAL_THRESHOLD_EXPIRE)) {
            // The gap is measured against the stored mGoodThresholdKbps, not against the value
            // getGoodThresholdKbps would return at the same moment.
            return applyGoodGapConstraint(getBadFallbackThresholdKbps());
        }
        return applyGoodGapConstraint(mBadThresholdKbps);
    }

    /**
     * 计算 PCell 吞吐等级。
     *
     * @param hstContext 当前 HST 上下文
     * @param nowMillis 当前时间（ms）
     * @return PCell 吞吐等级
     */
    public int getPCellThroughputLevel(RadioServiceContextManager.HstContext hstContext, long nowMillis) {
        // A missing context or missing PcellInfo rates as NORMAL instead of guessing.
        if (hstContext == null) {
            return LEVEL_NORMAL;
        }
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = hstContext.getPcellInfo();
        if (pcellInfo == null) {
            return LEVEL_NORMAL;
        }
        // Only samples whose rat, freq and pci all match the current PcellInfo count, within
        // EVAL_PCELL_WINDOW ending at nowMillis.
        return getPcellThroughputLevel(
                hstContext.getPcellThroughputInfos(),
                pcellInfo.ratType,
                pcellInfo.freq,
                pcellInfo.pci,
                nowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_PCELL_WINDOW));
    }

    /**
     * Rates the current cell through the N-Cell path. That path drops far-field samples, uses a
     * per-cell window and needs a minimum residence span. An EXCELLENT PCell level skips the whole
     * check and yields NORMAL.
     */
    public int getNCellThroughputLevel(RadioServiceContextManager.HstContext hstContext,
                                       int pcellThroughputLevel,
                                       long nowMillis) {
        if (hstContext == null || pcellThroughputLevel == LEVEL_EXCELLENT) {
            return LEVEL_NORMAL;
        }

        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = hstContext.getPcellInfo();
        if (pcellInfo == null) {
            return LEVEL_NORMAL;
        }

        // Groups every cell on the current RAT and frequency seen in the last EVAL_NCELL_WINDOW,
        // but only the current cell's entry is read afterwards.
        Map<String, TimedLevel> nCellLevels = buildNCellLevels(
                hstContext.getPcellThroughputInfos(),
                pcellInfo.ratType,
                pcellInfo.freq,
                nowMillis - HstConfig.getLong(HstConfigContract.EVAL_NCELL_WINDOW),
                nowMillis);
        TimedLevel currentCellLevel = nCellLevels.get(
                cellKey(pcellInfo.ratType, pcellInfo.freq, pcellInfo.pci));
        // NORMAL when the current cell had no non-far-field samples in the window.
        return currentCellLevel == null ? LEVEL_NORMAL : currentCellLevel.level;
    }

    /**
     * The low-PCell reason is true only when the PCell level is BAD, and the stuck duration is
     * measured at the same nowMillis.
     */
    public int getFreqThroughputLevel(RadioServiceContextManager.HstContext hstContext, long nowMillis) {
        return getFreqThroughputLevel(
                hstContext,
                nowMillis,
                nowMillis,
                getPCellThroughputLevel(hstContext, nowMillis) == LEVEL_BAD);
    }

    int getFreqThroughputLevel(RadioServiceContextManager.HstContext hstContext,
                               long nowMillis,
                               boolean hasLowPcellReason) {
        return getFreqThroughputLevel(hstContext, nowMillis, nowMillis, hasLowPcellReason);
    }

    /**
     * stuckNowMillis lets the QoE stuck duration be sampled at a different time from the sample
     * and residence window end nowMillis.
     */
    int getFreqThroughputLevel(RadioServiceContextManager.HstContext hstContext,
                               long nowMillis,
                               long stuckNowMillis,
                               boolean hasLowPcellReason) {
        List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples =
                hstContext == null ? null : hstContext.getPcellThroughputInfos();
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo =
                hstContext == null ? null : hstContext.getPcellInfo();
        // Integer.MAX_VALUE is the "any frequency" marker in buildNCellLevels and
        // hasContinuousLowThroughput, so a serving freq with that value cannot be rated per
        // frequency. pcellInfo being non-null also guarantees hstContext is non-null below.
        if (pcellInfo == null || pcellInfo.freq == Integer.MAX_VALUE) {
            return LEVEL_NORMAL;
        }

        long freqStartMillis = hstContext.getCurrentFreqStartMillis();
        // Either BAD trigger is only counted from the moment the current frequency started, and
        // BAD is returned before any residence guard can force NORMAL.
        if (hasContinuousQoeStuck(hstContext,
                nowMillis,
                stuckNowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_FREQ_CONTINUOUS_STUCK),
                freqStartMillis)
                || hasContinuousLowThroughput(samples,
                pcellInfo.ratType,
                pcellInfo.freq,
                nowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION),
                freqStartMillis)) {
            return LEVEL_BAD;
        }

        long freqResidenceMillis = getFreqResidenceMillis(hstContext,
                pcellInfo.ratType,
                pcellInfo.freq,
                nowMillis);
        // Total time on this frequency within EVAL_FREQ_WINDOW must exceed the minimum residence.
        // Otherwise there is too little history and the level is NORMAL.
        if (freqResidenceMillis <= HstConfig.getLong(HstConfigContract.EVAL_FREQ_MIN_RESIDENCE)) {
            return LEVEL_NORMAL;
        }
        // A stay that only just began on this frequency, not beyond EVAL_NCELL_SWITCH_GUARD, also
        // yields NORMAL.
        if (hstContext.getCurrentFreqResidenceMillis(nowMillis)
                <= HstConfig.getLong(HstConfigContract.EVAL_NCELL_SWITCH_GUARD)) {
            return LEVEL_NORMAL;
        }

        // Every cell of this frequency in EVAL_FREQ_WINDOW gets its own level. The BAD majority
        // only counts when the PCell itself is rated low.
        Map<String, TimedLevel> nCellLevels = buildNCellLevels(
                samples,
                pcellInfo.ratType,
                pcellInfo.freq,
                nowMillis - HstConfig.getLong(HstConfigContract.EVAL_FREQ_WINDOW),
                nowMillis);
        return aggregateNCellLevels(nCellLevels, hasLowPcellReason);
    }

    public int getRatThroughputLevel(RadioServiceContextManager.HstContext hstContext, long nowMillis) {
        return getRatThroughputLevel(
                hstContext,
                nowMillis,
                nowMillis,
                getPCellThroughputLevel(hstContext, nowMillis) == LEVEL_BAD);
    }

    int getRatThroughputLevel(RadioServiceContextManager.HstContext hstContext,
                              long nowMillis,
                              boolean hasLowPcellReason) {
        return getRatThroughputLevel(hstContext, nowMillis, nowMillis, hasLowPcellReason);
    }

    /**
     * Same flow as the frequency rating, but Integer.MAX_VALUE as the freq argument makes every
     * check span all frequencies of the current RAT.
     */
    int getRatThroughputLevel(RadioServiceContextManager.HstContext hstContext,
                              long nowMillis,
                              long stuckNowMillis,
                              boolean hasLowPcellReason) {
        List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples =
                hstContext == null ? null : hstContext.getPcellThroughputInfos();
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo =
                hstContext == null ? null : hstContext.getPcellInfo();
        if (pcellInfo == null) {
            return LEVEL_NORMAL;
        }

        // RAT start time bounds the stuck and low-throughput checks, just as the frequency start
        // does for the frequency rating.
        long ratStartMillis = hstContext.getCurrentRatStartMillis();
        if (hasContinuousQoeStuck(hstContext,
                nowMillis,
                stuckNowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_RAT_CONTINUOUS_STUCK),
                ratStartMillis)
                || hasContinuousLowThroughput(samples,
                pcellInfo.ratType,
                Integer.MAX_VALUE,
                nowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION),
                ratStartMillis)) {
            return LEVEL_BAD;
        }

        // Residence here sums recorded RAT stays plus the current one within EVAL_RAT_WINDOW.
        long ratResidenceMillis = getRatResidenceMillis(hstContext, pcellInfo.ratType, nowMillis);
        if (ratResidenceMillis <= HstConfig.getLong(HstConfigContract.EVAL_RAT_MIN_RESIDENCE)) {
            return LEVEL_NORMAL;
        }
        if (hstContext.getCurrentRatResidenceMillis(nowMillis)
                <= HstConfig.getLong(HstConfigContract.EVAL_NCELL_SWITCH_GUARD)) {
            return LEVEL_NORMAL;
        }

        // Cells on every frequency of the current RAT in EVAL_RAT_WINDOW are grouped and rated one
        // by one.
        Map<String, TimedLevel> nCellLevels = buildNCellLevels(
                samples,
                pcellInfo.ratType,
                Integer.MAX_VALUE,
                nowMillis - HstConfig.getLong(HstConfigContract.EVAL_RAT_WINDOW),
                nowMillis);
        return aggregateNCellLevels(nCellLevels, hasLowPcellReason);
    }

    private void updateGoodThreshold(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                     long nowMillis) {
        // Only samples that carry QoE info and are not stuck feed the good threshold.
        Stats stats = collectStats(
                samples,
                nowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_GOOD_WINDOW),
                QoeFilter.NOT_STUCK);
        // With no such sample the good threshold and its timestamp stay as they are, so they can
        // still expire later.
        if (stats.count <= 0) {
            return;
        }

        // Result is max(bad fallback, good floor, round(mean)). Example: mean 3200.4, floor 2000,
        // bad fallback 800 gives 3200.
        long minGoodKbps = getBadFallbackThresholdKbps();
        long meanGoodThreshold = Math.max(
                HstConfig.getLong(HstConfigContract.EVAL_GOOD_THRESHOLD_FLOOR_KBPS),
                Math.round(stats.mean()));
        mGoodThresholdKbps = Math.max(minGoodKbps, meanGoodThreshold);
        // Variance is floored by EVAL_GOOD_VARIANCE_FLOOR so the excellent margin never drops
        // below the square root of that floor.
        mGoodVarianceKbps = Math.max(HstConfig.getLong(HstConfigContract.EVAL_GOOD_VARIANCE_FLOOR),
                Math.round(stats.variance()));
        mGoodThresholdUpdateMillis = nowMillis;
    }

    private void updateBadThresholdByContinuousStuck(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                                     long nowMillis) {
        long windowMillis = HstConfig.getLong(HstConfigContract.EVAL_BAD_CONTINUOUS_WINDOW);
        Stats stats = collectStats(samples, nowMillis, windowMillis, QoeFilter.STUCK);
        // Fires only when every sample in the window is stuck: the stuck count must equal the
        // count of all in-window samples. A non-empty stats also ensures samples is non-null
        // before countWindowSamples loops over it.
        if (stats.count <= 0 || stats.count != countWindowSamples(samples, nowMillis, windowMillis)) {
            return;
        }

        // Floor is the larger of the configured base and floor values.
        long floorMinDynamicBadKbps = Math.max(
                HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_BASE_KBPS),
                HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_FLOOR_KBPS));
        // Candidate is round(max(floor, mean) × factor). Example: floor 500, mean 300, factor 1.2
        // gives 600. It is then clamped to [floor, min(ceiling, good/2)].
        long candidate = Math.round(Math.max(floorMinDynamicBadKbps, stats.mean())
                * HstConfig.getDouble(HstConfigContract.EVAL_BAD_CONTINUOUS_FACTOR));
        mBadThresholdKbps = correctContinuousBadThreshold(candidate, floorMinDynamicBadKbps);
        mBadThresholdUpdateMillis = nowMillis;
    }

    private void updateBadThresholdByIntermittentStuck(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                                       long nowMillis) {
        // Only the stuck pattern decides whether this rule runs. The threshold itself is then
        // taken from all samples, stuck or not.
        if (!hasIntermittentStuck(samples, nowMillis)) {
            return;
        }
        Stats stats = collectStats(samples,
                nowMillis,
                HstConfig.getLong(HstConfigContract.EVAL_BAD_INTERMITTENT_WINDOW),
                QoeFilter.ALL);
        if (stats.count <= 0) {
            return;
        }
        // Mean of every sample in the window, clamped by correctBadThreshold.
        mBadThresholdKbps = correctBadThreshold(Math.round(stats.mean()));
        mBadThresholdUpdateMillis = nowMillis;
    }

    /**
     * Clamp for the continuous rule. When the upper bound is below the floor, the floor wins, so
     * the result is never below floorMinDynamicBadKbps.
     */
    private long correctContinuousBadThreshold(long candidateKbps, long floorMinDynamicBadKbps) {
        long upperBound = getBadThresholdUpperBound();
        if (upperBound < floorMinDynamicBadKbps) {
            return floorMinDynamicBadKbps;
        }
        return Math.min(Math.max(candidateKbps, floorMinDynamicBadKbps), upperBound);
    }

    /**
     * Same clamp, but the floor also includes the hard 100 kbps minimum.
     */
    private long correctBadThreshold(long candidateKbps) {
        long floorMinDynamicBadKbps = Math.max(MIN_DYNAMIC_BAD_THRESHOLD_KBPS,
                Math.max(HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_BASE_KBPS),
                        HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_FLOOR_KBPS)));
        long upperBound = getBadThresholdUpperBound();
        if (upperBound < floorMinDynamicBadKbps) {
            return floorMinDynamicBadKbps;
        }
        return Math.min(Math.max(candidateKbps, floorMinDynamicBadKbps), upperBound);
    }

    /**
     * Keeps the bad threshold at least 500 kbps below the good one. Example: good 1000, bad 700
     * gives 500. Values at or below 100 pass unchanged, and when good is 600 or less the cap is
     * 100 or less.
     */
    private long applyGoodGapConstraint(long badThresholdKbps) {
        long maxAllowedBadThreshold = mGoodThresholdKbps - 500L;
        if (badThresholdKbps > MIN_DYNAMIC_BAD_THRESHOLD_KBPS && badThresholdKbps > maxAllowedBadThreshold) {
            return maxAllowedBadThreshold;
        }
        return badThresholdKbps;
    }

    private long getBadThresholdUpperBound() {
        // Integer half of the good threshold. Example: good 3001, ceiling 2000 gives 1500.
        return Math.min(HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_CEILING_KBPS), mGoodThresholdKbps / 2);
    }

    private int getPcellThroughputLevel(
            List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
            int ratType,
            int freq,
            int pci,
            long nowMillis,
            long durationMillis) {
        if (samples == null || samples.isEmpty()) {
            return LEVEL_NORMAL;
        }

        CellLevelInfo levelInfo = new CellLevelInfo();
        long windowStart = nowMillis - durationMillis;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
            // Window is half-open, (now - duration, now], and the cell must match on rat, freq and
            // pci. Far-field samples are kept here, unlike in the N-Cell path.
            if (sample == null
                    || sample.timestampMillis <= windowStart
                    || sample.timestampMillis > nowMillis
                    || sample.ratType != ratType
                    || sample.freq != freq
                    || sample.pci != pci) {
                continue;
            }
            levelInfo.add(sample);
        }

        // A low average alone is not enough for BAD. At least EVAL_PCELL_BAD_SAMPLE_COUNT stuck
        // samples are also required.
        boolean enoughStuckSamples = levelInfo.stuckSampleCount
                >= HstConfig.getInt(HstConfigContract.EVAL_PCELL_BAD_SAMPLE_COUNT);
        return getThroughputLevel(levelInfo, enoughStuckSamples);
    }

    private Map<String, TimedLevel> buildNCellLevels(
            List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
            int ratType,
            int pcellFreq,
            long windowStart,
            long nowMillis) {
        // LinkedHashMap keeps cells in first-seen order, which only matters for tie-breaking in
        // aggregateNCellLevels.
        Map<String, List<RadioServiceContextManager.HstContext.PcellThroughputInfo>> groupedSamples = new LinkedHashMap<>();
        if (samples != null) {
            for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
                if (sample == null
                        || sample.timestampMillis <= windowStart
                        || sample.timestampMillis > nowMillis
                        || sample.ratType != ratType
                        || (pcellFreq != Integer.MAX_VALUE && sample.freq != pcellFreq)) {
                    continue;
                }
                // Far-field samples never create or extend a cell group.
                if (isFarFieldSample(sample)) {
                    continue;
                }
                String key = cellKey(sample.ratType, sample.freq, sample.pci);
                List<RadioServiceContextManager.HstContext.PcellThroughputInfo> groupedList =
                        groupedSamples.get(key);
                if (groupedList == null) {
                    groupedList = new ArrayList<>();
                    groupedSamples.put(key, groupedList);
                }
                groupedList.add(sample);
            }
        }

        Map<String, TimedLevel> cellLevels = new LinkedHashMap<>();
        for (Map.Entry<String, List<RadioServiceContextManager.HstContext.PcellThroughputInfo>> entry : groupedSamples.entrySet()) {
            List<RadioServiceContextManager.HstContext.PcellThroughputInfo> cellSamples = entry.getValue();
            // The cell's reference time is the timestamp of its last sample in list order. Its
            // level window is measured back from that time, not from nowMillis.
            long latestTimestamp = cellSamples.get(cellSamples.size() - 1).timestampMillis;
            long currentWindowStart = latestTimestamp - HstConfig.getLong(HstConfigContract.EVAL_NCELL_WINDOW);
            CellLevelInfo levelInfo = new CellLevelInfo();
            for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : cellSamples) {
                if (sample.timestampMillis <= currentWindowStart
                        || sample.timestampMillis > latestTimestamp) {
                    continue;
                }
                levelInfo.add(sample);
            }
            int level = LEVEL_NORMAL;
            // The span between the first and last sample in the per-cell window must exceed
            // EVAL_NCELL_MIN_RESIDENCE, otherwise the cell is NORMAL. A single sample gives span
            // 0.
            if (levelInfo.lastTimestampMillis - levelInfo.firstTimestampMillis > HstConfig.getLong(HstConfigContract.EVAL_NCELL_MIN_RESIDENCE)) {
                level = getNCellThroughputLevel(levelInfo);
            }
            // The reference time is kept so aggregation can find the most recently seen cell.
            cellLevels.put(entry.getKey(), new TimedLevel(level, latestTimestamp));
        }
        return cellLevels;
    }

    /**
     * Combines per-cell levels, checking in this order: all good, all bad, all normal, a good
     * majority, then a bad majority.
     */
    private int aggregateNCellLevels(Map<String, TimedLevel> nCellLevels, boolean hasLowPcellReason) {
        if (nCellLevels == null || nCellLevels.isEmpty()) {
            return LEVEL_NORMAL;
        }

        TimedLevel latestCell = null;
        boolean allGood = true;
        boolean allBad = true;
        boolean allNormal = true;
        boolean allNormalOrGood = true;
        int goodCount = 0;
        int badCount = 0;

        for (TimedLevel cell : nCellLevels.values()) {
            // EXCELLENT counts as good here.
            if (cell.level >= LEVEL_GOOD) {
                goodCount++;
            }
            if (cell.level == LEVEL_BAD) {
                badCount++;
            }
            allGood &= cell.level >= LEVEL_GOOD;
            allBad &= cell.level == LEVEL_BAD;
            allNormal &= cell.level == LEVEL_NORMAL;
            allNormalOrGood &= cell.level >= LEVEL_NORMAL;
            // Strict comparison, so on equal timestamps the cell inserted first stays the latest.
            if (latestCell == null || cell.timestampMillis > latestCell.timestampMillis) {
                latestCell = cell;
            }
        }

        // The unanimous cases return GOOD, not EXCELLENT, even when every cell is EXCELLENT.
        if (allGood) {
            return LEVEL_GOOD;
        }
        if (allBad) {
            return LEVEL_BAD;
        }
        if (allNormal) {
            return LEVEL_NORMAL;
        }

        // Level of the most recently seen cell. The map is non-empty here, so latestCell is always
        // set.
        int lastPCellLevel = latestCell == null ? LEVEL_NORMAL : latestCell.level;
        int totalCellCount = nCellLevels.size();
        double majorityThreshold = HstConfig.getDouble(HstConfigContract.EVAL_GROUP_MAJORITY_RATIO);
        // GOOD needs no BAD cell, a good share strictly above the ratio, and the latest cell at
        // least GOOD. Example: 3 of 4 good with ratio 0.5 gives 0.75 > 0.5.
        if (allNormalOrGood
                && (double) goodCount / totalCellCount > majorityThreshold
                && lastPCellLevel >= LEVEL_GOOD) {
            return LEVEL_GOOD;
        }
        // The BAD share uses >=, so 2 of 4 bad with ratio 0.5 qualifies, but only when a low-PCell
        // reason was passed in.
        if (hasLowPcellReason && (double) badCount / totalCellCount >= majorityThreshold) {
            return LEVEL_BAD;
        }
        return LEVEL_NORMAL;
    }

    private boolean hasContinuousQoeStuck(RadioServiceContextManager.HstContext hstContext,
                                          long nowMillis,
                                          long stuckNowMillis,
                                          long minContinuousStuckMillis,
                                          long startMillis) {
        // Stuck duration is read at stuckNowMillis, while the time since startMillis uses
        // nowMillis. Both must exceed the minimum, and startMillis must be known (> 0).
        long stuckMillis = hstContext == null ? 0L : hstContext.getStuckQoeDurationMillis(stuckNowMillis);
        return stuckMillis > minContinuousStuckMillis
                && startMillis > 0L
                && nowMillis - startMillis > minContinuousStuckMillis;
    }

    private boolean hasContinuousLowThroughput(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                               int ratType,
                                               int freq,
                                               long nowMillis,
                                               long durationMillis,
                                               long startMillis) {
        // An unknown start time (<= 0) means no continuous evaluation is possible.
        if (samples == null || samples.isEmpty() || startMillis <= 0L) {
            return false;
        }

        // Once the check below passes, now - start >= duration, so this always equals nowMillis -
        // durationMillis.
        long windowStart = Math.max(nowMillis - durationMillis, startMillis);
        // The stay must last at least durationMillis before continuous low throughput can be
        // claimed.
        if (nowMillis - startMillis < durationMillis) {
            return false;
        }
        long lowThroughputThreshold = HstConfig.getLong(HstConfigContract.EVAL_CONTINUOUS_LOW_THROUGHPUT_KBPS);

        int sampleCount = 0;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
            // The window start is inclusive here, unlike the half-open windows elsewhere.
            if (sample == null
                    || sample.timestampMillis < windowStart
                    || sample.timestampMillis > nowMillis
                    || sample.ratType != ratType
                    || (freq != Integer.MAX_VALUE && sample.freq != freq)) {
                continue;
            }
            sampleCount++;
            // A single sample at or above the threshold ends the check. Example: threshold 500
            // with samples 300, 200, 450 stays low, but one 600 returns false.
            if (sample.pdcpThroughputKbps >= lowThroughputThreshold) {
                return false;
            }
        }

        // An empty window is never reported as low throughput.
        return sampleCount > 0;
    }

    /**
     * Per-cell level paired with the cell's reference time from buildNCellLevels.
     */
    private static final class TimedLevel {
        private final int level;
        private final long timestampMillis;

        private TimedLevel(int level, long timestampMillis) {
            this.level = level;
            this.timestampMillis = timestampMillis;
        }
    }

    private int getNCellThroughputLevel(CellLevelInfo levelInfo) {
        if (levelInfo == null || levelInfo.count == 0) {
            return LEVEL_NORMAL;
        }

        // Integer division, so the average rounds down. Example: sum 1001 over 2 samples gives
        // 500.
        long averageThroughputKbps = levelInfo.sum / levelInfo.count;
        double stuckRatio = (double) levelInfo.stuckSampleCount / levelInfo.count;
        double lowThroughputRatio = (double) levelInfo.lowThroughputSampleCount / levelInfo.count;
        // Two BAD routes: a low average combined with a stuck share above
        // EVAL_NCELL_BAD_STUCK_RATIO, or a low-throughput sample share above its own ratio
        // regardless of the average.
        boolean lowThroughputBadOverrideEnabled =
                averageThroughputKbps <= mBadThresholdKbps
                        && stuckRatio > HstConfig.getDouble(HstConfigContract.EVAL_NCELL_BAD_STUCK_RATIO);
        if (lowThroughputBadOverrideEnabled
                || lowThroughputRatio > HstConfig.getDouble(HstConfigContract.EVAL_NCELL_BAD_LOW_THROUGHPUT_RATIO)) {
            return LEVEL_BAD;
        }
        // EXCELLENT needs every sample to carry non-stuck QoE and an average above good +
        // sqrt(variance). Example: good 3000, variance 250000 gives 3500.
        if (levelInfo.allNotStuck && averageThroughputKbps > getExcellentThresholdKbps()) {
            return LEVEL_EXCELLENT;
        }
        if (averageThroughputKbps > mGoodThresholdKbps) {
            return LEVEL_GOOD;
        }
        return LEVEL_NORMAL;
    }

    /**
     * PCell tiers: EXCELLENT, GOOD, NORMAL above bad, and BAD only with enough stuck samples. The
     * low-throughput share plays no role here.
     */
    private int getThroughputLevel(CellLevelInfo levelInfo, boolean enoughStuckSamples) {
        if (levelInfo == null || levelInfo.count == 0) {
            return LEVEL_NORMAL;
        }
        long averageThroughputKbps = levelInfo.sum / levelInfo.count;
        if (levelInfo.allNotStuck && averageThroughputKbps > getExcellentThresholdKbps()) {
            return LEVEL_EXCELLENT;
        }
        if (averageThroughputKbps > mGoodThresholdKbps) {
            return LEVEL_GOOD;
        }
        if (averageThroughputKbps > mBadThresholdKbps) {
            return LEVEL_NORMAL;
        }
        return enoughStuckSamples ? LEVEL_BAD : LEVEL_NORMAL;
    }

    private boolean isFarFieldSample(
            RadioServiceContextManager.HstContext.PcellThroughputInfo sample) {
        // A null sample is never far-field.
        return sample != null && sample.fieldState == 3;
    }

    private long getFreqResidenceMillis(RadioServiceContextManager.HstContext hstContext,
                                        int ratType,
                                        int freq,
                                        long nowMillis) {
        // Unknown frequency (the wildcard value) has no residence.
        if (hstContext == null || freq == Integer.MAX_VALUE) {
            return 0L;
        }
        long windowMillis = HstConfig.getLong(HstConfigContract.EVAL_FREQ_WINDOW);
        long windowStart = nowMillis - windowMillis;
        long totalMillis = 0L;
        for (RadioServiceContextManager.HstContext.ResidentFreqInfo residentFreqInfo : hstContext.getResidentFreqInfos()) {
            if (residentFreqInfo == null
                    || residentFreqInfo.ratType != ratType
                    || residentFreqInfo.freq != freq) {
                continue;
            }
            // Each recorded stay contributes only the part inside (now - EVAL_FREQ_WINDOW, now].
            totalMillis += getOverlapMillis(residentFreqInfo.startTimeMillis,
                    residentFreqInfo.endTimeMillis,
                    windowStart,
                    nowMillis);
        }

        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = hstContext.getPcellInfo();
        if (pcellInfo != null && pcellInfo.ratType == ratType && pcellInfo.freq == freq) {
            // The ongoing stay on the current frequency is added, capped at the window length.
            totalMillis += Math.min(hstContext.getCurrentFreqResidenceMillis(nowMillis), windowMillis);
        }
        return totalMillis;
    }

    private long getRatResidenceMillis(RadioServiceContextManager.HstContext hstContext,
                                       int ratType,
                                       long nowMillis) {
        if (hstContext == null) {
            return 0L;
        }
        long windowMillis = HstConfig.getLong(HstConfigContract.EVAL_RAT_WINDOW);
        long windowStart = nowMillis - windowMillis;
        long totalMillis = 0L;
        for (RadioServiceContextManager.HstContext.ResidentRatInfo residentRatInfo : hstContext.getResidentRatInfos()) {
            if (residentRatInfo == null || residentRatInfo.ratType != ratType) {
                continue;
            }
            totalMillis += getOverlapMillis(residentRatInfo.startTimeMillis,
                    residentRatInfo.endTimeMillis,
                    windowStart,
                    nowMillis);
        }

        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = hstContext.getPcellInfo();
        if (pcellInfo != null && pcellInfo.ratType == ratType) {
            // The ongoing RAT stay is added, capped at EVAL_RAT_WINDOW.
            totalMillis += Math.min(hstContext.getCurrentRatResidenceMillis(nowMillis), windowMillis);
        }
        return totalMillis;
    }

    /**
     * Intersection length of [start, end] with [windowStart, now], or 0 when they do not meet.
     * Example: 5..15 against 10..20 gives 5.
     */
    private long getOverlapMillis(long startMillis, long endMillis, long windowStart, long nowMillis) {
        long overlapStart = Math.max(startMillis, windowStart);
        long overlapEnd = Math.min(endMillis, nowMillis);
        return Math.max(0L, overlapEnd - overlapStart);
    }

    private Stats collectStats(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                               long nowMillis,
                               long windowMillis,
                               QoeFilter qoeFilter) {
        Stats stats = new Stats();
        if (samples == null || samples.isEmpty()) {
            return stats;
        }
        // Window is (now - windowMillis, now]. Negative throughput is counted as 0.
        long windowStart = nowMillis - windowMillis;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
            if (sample == null
                    || sample.timestampMillis <= windowStart
                    || sample.timestampMillis > nowMillis
                    || !acceptQoeFilter(sample, qoeFilter)) {
                continue;
            }
            stats.add(Math.max(0L, sample.pdcpThroughputKbps));
        }
        return stats;
    }

    /**
     * Uses the same window rule as collectStats but without any QoE filter, so equal counts mean
     * every sample passed the filter.
     */
    private int countWindowSamples(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                   long nowMillis,
                                   long windowMillis) {
        long windowStart = nowMillis - windowMillis;
        int count = 0;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
            if (sample == null
                    || sample.timestampMillis <= windowStart
                    || sample.timestampMillis > nowMillis) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Walks samples in list order and treats each run of consecutive stuck samples as one event.
     * An event lasts from its first to its last stuck timestamp, so a single-sample event has
     * duration 0.
     */
    private boolean hasIntermittentStuck(List<RadioServiceContextManager.HstContext.PcellThroughputInfo> samples,
                                         long nowMillis) {
        if (samples == null || samples.isEmpty()) {
            return false;
        }
        long windowStart = nowMillis - HstConfig.getLong(HstConfigContract.EVAL_BAD_INTERMITTENT_WINDOW);
        int shortStuckEventCount = 0;
        long totalStuckMillis = 0L;
        boolean allStuckEventsShort = true;
        // A zero stuckStart means "no open event", so a stuck sample stamped at time 0 cannot open
        // one.
        long stuckStart = 0L;
        long stuckEnd = 0L;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo sample : samples) {
            if (sample == null || sample.timestampMillis <= windowStart || sample.timestampMillis > nowMillis) {
                continue;
            }
            if (sample.isQoeStuck()) {
                if (stuckStart == 0L) {
                    stuckStart = sample.timestampMillis;
                }
                stuckEnd = sample.timestampMillis;
                continue;
            }
            // A non-stuck sample closes the open event and adds its duration to the counters.
            if (stuckStart != 0L) {
                long duration = stuckEnd - stuckStart;
                if (duration <= HstConfig.getLong(HstConfigContract.EVAL_SINGLE_STUCK_MAX)) {
                    shortStuckEventCount++;
                }
                totalStuckMillis += duration;
                allStuckEventsShort &= duration <= INTERMITTENT_SINGLE_STUCK_MAX_MS;
                stuckStart = 0L;
                stuckEnd = 0L;
            }
        }
        // Closes an event still open at the end of the list.
        if (stuckStart != 0L) {
            long duration = stuckEnd - stuckStart;
            if (duration <= HstConfig.getLong(HstConfigContract.EVAL_SINGLE_STUCK_MAX)) {
                shortStuckEventCount++;
            }
            totalStuckMillis += duration;
            allStuckEventsShort &= duration <= INTERMITTENT_SINGLE_STUCK_MAX_MS;
        }
        // The && terms bind first. True when enough short events occurred, or when total stuck
        // time lies strictly between 10 s and 20 s with every event at most 10 s. Example: events
        // of 4 s and 8 s give 12 s.
        return shortStuckEventCount >= HstConfig.getInt(HstConfigContract.EVAL_INTERMITTENT_STUCK_COUNT)
                || totalStuckMillis > INTERMITTENT_TOTAL_STUCK_MIN_MS
                && totalStuckMillis < INTERMITTENT_TOTAL_STUCK_MAX_MS
                && allStuckEventsShort;
    }

    /**
     * Resets only the expired thresholds. The update timestamps are left as they are, so an
     * expired threshold keeps reverting on every call until it is refreshed.
     */
    private void fallbackExpiredThresholds(long nowMillis) {
        if (mGoodThresholdUpdateMillis == 0L
                || nowMillis - mGoodThresholdUpdateMillis > HstConfig.getLong(HstConfigContract.EVAL_THRESHOLD_EXPIRE)) {
            mGoodThresholdKbps = getGoodFallbackThresholdKbps();
            // The variance is reset together with the good threshold so the excellent margin
            // reverts as well.
            mGoodVarianceKbps = HstConfig.getLong(HstConfigContract.EVAL_GOOD_VARIANCE_FLOOR);
        }
        if (mBadThresholdUpdateMillis == 0L
                || nowMillis - mBadThresholdUpdateMillis > HstConfig.getLong(HstConfigContract.EVAL_THRESHOLD_EXPIRE)) {
            mBadThresholdKbps = getBadFallbackThresholdKbps();
        }
    }

    private static long getGoodFallbackThresholdKbps() {
        // Never below the bad fallback, so the default good threshold stays at or above the
        // default bad one.
        return Math.max(getBadFallbackThresholdKbps(),
                Math.max(HstConfig.getLong(HstConfigContract.EVAL_DEFAULT_GOOD_KBPS),
                        HstConfig.getLong(HstConfigContract.EVAL_GOOD_THRESHOLD_FLOOR_KBPS)));
    }

    private static long getBadFallbackThresholdKbps() {
        return Math.max(HstConfig.getLong(HstConfigContract.EVAL_DEFAULT_BAD_KBPS),
                HstConfig.getLong(HstConfigContract.EVAL_BAD_THRESHOLD_FLOOR_KBPS));
    }

    private long getExcellentThresholdKbps() {
        // Example: good 2000, variance 10000 gives 2100.
        return mGoodThresholdKbps + Math.round(Math.sqrt(mGoodVarianceKbps));
    }

    private boolean acceptQoeFilter(RadioServiceContextManager.HstContext.PcellThroughputInfo sample,
                                    QoeFilter qoeFilter) {
        if (sample == null) {
            return false;
        }
        switch (qoeFilter) {
            case ALL:
                return true;
            case STUCK:
                return sample.isQoeStuck();
            case NOT_STUCK:
                // NOT_STUCK also rejects samples with no QoE info, so unrated samples never raise
                // the good threshold.
                return sample.appQoeInfo != null && !sample.isQoeStuck();
        }
        // Java requires this return because the switch statement has no default branch.
        return true;
    }

    private String cellKey(int ratType, int freq, int pci) {
        // Key format "rat:freq:pci", for example "1:100:7".
        return ratType + ":" + freq + ":" + pci;
    }

    private enum QoeFilter {
        ALL,
        STUCK,
        NOT_STUCK
    }

    /**
     * Running totals for the mean and the population variance (E[x²] - mean²).
     */
    private static final class Stats {
        private int count;
        private long sum;
        private long squareSum;

        private void add(long value) {
            sum += value;
            squareSum += value * value;
            count++;
        }

        private double mean() {
            return count == 0 ? 0D : sum / (double) count;
        }

        private double variance() {
            if (count == 0) {
                return 0D;
            }
            double mean = mean();
            // Clamped at 0 so floating-point rounding cannot produce a negative variance.
            return Math.max(0D, squareSum / (double) count - mean * mean);
        }
    }

    private static final class CellLevelInfo {
        private int count;
        private long sum;
        private int stuckSampleCount;
        private int lowThroughputSampleCount;
        /**
         * Starts true, so it only stays true if every added sample has QoE info and is not stuck.
         */
        private boolean allNotStuck = true;
        /**
         * Sentinels: with no samples, last - first is negative, so the N-Cell residence check
         * fails.
         */
        private long firstTimestampMillis = Long.MAX_VALUE;
        private long lastTimestampMillis;

        private void add(RadioServiceContextManager.HstContext.PcellThroughputInfo sample) {
            sum += Math.max(0L, sample.pdcpThroughputKbps);
            count++;
            boolean stuckSample = sample.isQoeStuck();
            if (stuckSample) {
                stuckSampleCount++;
            }
            // Compares the raw value, so a negative throughput counts as low, while the sum above
            // uses the value clamped to 0.
            if (sample.pdcpThroughputKbps
                    < HstConfig.getLong(HstConfigContract.EVAL_CONTINUOUS_LOW_THROUGHPUT_KBPS)) {
                lowThroughputSampleCount++;
            }
            allNotStuck &= sample.appQoeInfo != null && !stuckSample;
            firstTimestampMillis = Math.min(firstTimestampMillis, sample.timestampMillis);
            lastTimestampMillis = Math.max(lastTimestampMillis, sample.timestampMillis);
        }
    }
}
