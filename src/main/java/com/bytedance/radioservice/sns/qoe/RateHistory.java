/*
 * Keeps short rings of recent throughput samples in kbps, bucketed by a signal key's RSRP and SINR
 * levels, by direction and by rate level, and answers how many fresh samples a bucket holds and
 * what their recency-weighted rate is. Rate levels come from process-wide upper bounds set through
 * configureRateLevelUpperBoundsKbps; until valid bounds exist, record drops every sample and
 * getRateInfoForRateKbps returns null. Four parallel arrays share one flat window index, and each
 * public method that reads or writes them holds the instance lock. The key's band and bandwidth
 * take no part in the index, so keys with equal signal levels share windows.
 */
package com.bytedance.radioservice.sns.qoe;

public final class RateHistory {
    public static final int DIRECTION_DL = 0;
    public static final int DIRECTION_UL = 1;
    public static final int RATE_LEVEL_COUNT = 5;

    private static final int DIRECTION_COUNT = 2;
    private static final int RATE_LEVEL_UPPER_BOUND_COUNT = RATE_LEVEL_COUNT - 1;
    private static final int MIN_TRUSTED_RATE_LEVEL_INDEX = 1;
    private static final int SIGNAL_LEVEL_COUNT = 5;
    /**
     * 5 RSRP levels x 5 SINR levels x 2 directions x 5 rate levels = 250 windows, each holding up
     * to 5 samples.
     */
    private static final int WINDOW_COUNT = SIGNAL_LEVEL_COUNT * SIGNAL_LEVEL_COUNT * DIRECTION_COUNT
            * RATE_LEVEL_COUNT;
    private static final int SAMPLES_PER_LEVEL = 5;
    /**
     * Newest valid sample weighs 0.5, the next 0.2, the rest 0.1 each; the total is divided by the
     * weights actually used, so fewer samples are renormalized.
     */
    private static final float[] RECENT_SAMPLE_WEIGHTS = {0.5f, 0.2f, 0.1f, 0.1f, 0.1f};

    /**
     * Empty arrays mean "not configured"; volatile lets other threads see a newly assigned array.
     */
    private static volatile int[] sDlRateLevelUpperBoundsKbps = new int[0];
    private static volatile int[] sUlRateLevelUpperBoundsKbps = new int[0];

    private final int[] mRatesKbps = new int[WINDOW_COUNT * SAMPLES_PER_LEVEL];
    private final long[] mTimestampsMs = new long[WINDOW_COUNT * SAMPLES_PER_LEVEL];
    /**
     * Per window, the ring slot the next sample goes to; wraps from 4 back to 0.
     */
    private final byte[] mNextIndexes = new byte[WINDOW_COUNT];
    /**
     * Per window, how many slots hold data, capped at SAMPLES_PER_LEVEL; because writing starts at
     * slot 0, a partly filled window uses slots 0 to size - 1.
     */
    private final byte[] mSizes = new byte[WINDOW_COUNT];

    /**
     * Each direction is sanitized separately, so invalid input for one disables only that
     * direction.
     */
    public static void configureRateLevelUpperBoundsKbps(int[] dlUpperBoundsKbps, int[] ulUpperBoundsKbps) {
        sDlRateLevelUpperBoundsKbps = sanitizeRateLevelUpperBounds(dlUpperBoundsKbps);
        sUlRateLevelUpperBoundsKbps = sanitizeRateLevelUpperBounds(ulUpperBoundsKbps);
    }

    /**
     * Samples with a non-positive rate, an invalid key or direction, or no configured bounds are
     * dropped without notice.
     */
    public synchronized void record(RateSignalKey key, int direction, int rateKbps, long timestampMs) {
        if (!isValidSignalKey(key) || !isValidDirection(direction) || rateKbps <= 0) {
            return;
        }
        int rateLevel = toRateLevel(direction, rateKbps);
        if (rateLevel < 0) {
            return;
        }
        recordAt(getWindowIndex(key, direction, rateLevel), rateKbps, timestampMs);
    }

    public synchronized RateInfo getTrustedWeightedRecentRateInfo(RateSignalKey key, int direction, long nowMs,
            int requiredSamples, long ttlMs) {
        if (!isValidSignalKey(key) || !isValidDirection(direction) || requiredSamples <= 0 || ttlMs < 0) {
            return null;
        }
        // Scans from the highest rate level down and never considers level index 0; the first
        // window with enough fresh samples, all stored samples within ttlMs, wins.
        for (int rateLevel = RATE_LEVEL_COUNT - 1; rateLevel >= MIN_TRUSTED_RATE_LEVEL_INDEX; rateLevel--) {
            int windowIndex = getWindowIndex(key, direction, rateLevel);
            int freshSamples = getValidSampleCount(windowIndex, nowMs, ttlMs);
            long oldestAgeMs = getOldestSampleAgeMs(windowIndex, nowMs);
            // oldestAgeMs within ttlMs means every stored sample in the window is fresh, not just
            // requiredSamples of them; -1 (empty window, zero or future timestamp) fails the
            // check.
            if (freshSamples >= requiredSamples && oldestAgeMs >= 0 && oldestAgeMs <= ttlMs) {
                // rateLevel is returned 1-based, so a trusted result reports level 2 to 5.
                return new RateInfo(rateLevel + 1, freshSamples, oldestAgeMs,
                        getWeightedRecentRateKbps(windowIndex, nowMs, ttlMs));
            }
        }
        return null;
    }

    /**
     * Unlike the trusted query, this returns an entry for the rate's level even when it has no
     * fresh samples: count 0, age -1 and rate 0 are possible.
     */
    public synchronized RateInfo getRateInfoForRateKbps(RateSignalKey key, int direction, int rateKbps,
            long nowMs, long ttlMs) {
        if (!isValidSignalKey(key) || !isValidDirection(direction) || rateKbps <= 0) {
            return null;
        }
        int rateLevel = toRateLevel(direction, rateKbps);
        if (rateLevel < 0) {
            return null;
        }
        int windowIndex = getWindowIndex(key, direction, rateLevel);
        long oldestAgeMs = getOldestSampleAgeMs(windowIndex, nowMs);
        return new RateInfo(rateLevel + 1, getValidSampleCount(windowIndex, nowMs, ttlMs), oldestAgeMs,
                getWeightedRecentRateKbps(windowIndex, nowMs, ttlMs));
    }

    /**
     * Resets all ten windows (both directions, every rate level) for the key's RSRP and SINR
     * levels, which also clears them for any other key with the same levels.
     */
    public synchronized void clear(RateSignalKey key) {
        if (!isValidSignalKey(key)) {
            return;
        }
        for (int direction = DIRECTION_DL; direction <= DIRECTION_UL; direction++) {
            for (int rateLevel = 0; rateLevel < RATE_LEVEL_COUNT; rateLevel++) {
                clearWindow(getWindowIndex(key, direction, rateLevel));
            }
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            for (byte size : mSizes) {
                if (size > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isValidSignalKey(RateSignalKey key) {
        return key != null
                && key.getRsrpLevel() >= 1 && key.getRsrpLevel() <= SIGNAL_LEVEL_COUNT
                && key.getSinrLevel() >= 1 && key.getSinrLevel() <= SIGNAL_LEVEL_COUNT;
    }

    private static int getWindowIndex(RateSignalKey key, int direction, int rateLevel) {
        // Example: RSRP level 2, SINR level 3, DL, rate level 4 gives signalIndex 1 * 5 + 2 = 7
        // and window (7 * 2 + 0) * 5 + 4 = 74; valid inputs stay within 0 to 249.
        int signalIndex = (key.getRsrpLevel() - 1) * SIGNAL_LEVEL_COUNT + (key.getSinrLevel() - 1);
        return (signalIndex * DIRECTION_COUNT + direction) * RATE_LEVEL_COUNT + rateLevel;
    }

    /**
     * Returns the first bound the rate is below, else 4; with bounds {1000, 5000, 20000, 50000} a
     * rate of 3000 maps to 1, 5000 to 2 and 60000 to 4. Returns -1 when the direction is not
     * configured.
     */
    private static int toRateLevel(int direction, int rateKbps) {
        int[] upperBoundsKbps = direction == DIRECTION_DL ? sDlRateLevelUpperBoundsKbps : sUlRateLevelUpperBoundsKbps;
        if (upperBoundsKbps.length == 0) {
            return -1;
        }
        for (int i = 0; i < upperBoundsKbps.length; i++) {
            if (rateKbps < upperBoundsKbps[i]) {
                return i;
            }
        }
        return upperBoundsKbps.length;
    }

    /**
     * Accepts only exactly four positive, strictly ascending values and keeps a copy, so later
     * edits to the caller's array have no effect; anything else yields the empty "not configured"
     * array.
     */
    private static int[] sanitizeRateLevelUpperBounds(int[] upperBoundsKbps) {
        if (upperBoundsKbps == null || upperBoundsKbps.length != RATE_LEVEL_UPPER_BOUND_COUNT) {
            return new int[0];
        }
        for (int i = 0; i < upperBoundsKbps.length; i++) {
            if (upperBoundsKbps[i] <= 0) {
                return new int[0];
            }
            if (i > 0 && upperBoundsKbps[i] <= upperBoundsKbps[i - 1]) {
                return new int[0];
            }
        }
        return upperBoundsKbps.clone();
    }

    private void recordAt(int windowIndex, int rateKbps, long timestampMs) {
        int nextIndex = mNextIndexes[windowIndex];
        int sampleIndex = getSampleIndex(windowIndex, nextIndex);
        mRatesKbps[sampleIndex] = rateKbps;
        mTimestampsMs[sampleIndex] = timestampMs;
        // Once five samples exist, the next write overwrites the oldest slot.
        mNextIndexes[windowIndex] = (byte) ((nextIndex + 1) % SAMPLES_PER_LEVEL);
        mSizes[windowIndex] = (byte) Math.min(mSizes[windowIndex] + 1, SAMPLES_PER_LEVEL);
    }

    /**
     * Counts in slot order because only the total matters here.
     */
    private int getValidSampleCount(int windowIndex, long nowMs, long ttlMs) {
        byte size = mSizes[windowIndex];
        int validCount = 0;
        for (int offset = 0; offset < size; offset++) {
            int sampleIndex = getSampleIndex(windowIndex, offset);
            if (isValidSampleTime(mTimestampsMs[sampleIndex], nowMs, ttlMs)) {
                validCount++;
            }
        }
        return validCount;
    }

    private int getWeightedRecentRateKbps(int windowIndex, long nowMs, long ttlMs) {
        byte size = mSizes[windowIndex];
        byte nextIndex = mNextIndexes[windowIndex];
        float total = 0;
        float weightSum = 0;
        int validCount = 0;
        // ageRank 1 is the slot just before nextIndex, the newest; stale samples are skipped, so
        // weights follow rank among valid samples. Example: valid newest 1000 and next 800 give
        // (500 + 160) / 0.7 = 942.86, rounded to 943.
        for (int ageRank = 1; ageRank <= size && validCount < RECENT_SAMPLE_WEIGHTS.length; ageRank++) {
            int offset = (nextIndex - ageRank + SAMPLES_PER_LEVEL) % SAMPLES_PER_LEVEL;
            int sampleIndex = getSampleIndex(windowIndex, offset);
            if (!isValidSampleTime(mTimestampsMs[sampleIndex], nowMs, ttlMs)) {
                continue;
            }
            float weight = RECENT_SAMPLE_WEIGHTS[validCount++];
            total += mRatesKbps[sampleIndex] * weight;
            weightSum += weight;
        }
        if (weightSum > 0) {
            return Math.round(total / weightSum);
        }
        // No valid sample in the window yields 0.
        return 0;
    }

    /**
     * Measures the oldest stored sample regardless of TTL; returns -1 for an empty window or when
     * any timestamp is 0 or lies after nowMs.
     */
    private long getOldestSampleAgeMs(int windowIndex, long nowMs) {
        byte size = mSizes[windowIndex];
        long oldestTimestampMs = Long.MAX_VALUE;
        for (int offset = 0; offset < size; offset++) {
            int sampleIndex = getSampleIndex(windowIndex, offset);
            long timestampMs = mTimestampsMs[sampleIndex];
            if (timestampMs <= 0 || nowMs < timestampMs) {
                return -1;
            }
            oldestTimestampMs = Math.min(oldestTimestampMs, timestampMs);
        }
        if (oldestTimestampMs == Long.MAX_VALUE) {
            return -1;
        }
        return nowMs - oldestTimestampMs;
    }

    /**
     * Zero timestamps mark slots as empty, which isValidSampleTime and getOldestSampleAgeMs both
     * reject.
     */
    private void clearWindow(int windowIndex) {
        int offset = windowIndex * SAMPLES_PER_LEVEL;
        for (int i = 0; i < SAMPLES_PER_LEVEL; i++) {
            mRatesKbps[offset + i] = 0;
            mTimestampsMs[offset + i] = 0;
        }
        mNextIndexes[windowIndex] = 0;
        mSizes[windowIndex] = 0;
    }

    private static int getSampleIndex(int windowIndex, int offset) {
        return windowIndex * SAMPLES_PER_LEVEL + offset;
    }

    private static boolean isValidDirection(int direction) {
        return direction == DIRECTION_DL || direction == DIRECTION_UL;
    }

    private static boolean isValidSampleTime(long timestampMs, long nowMs, long ttlMs) {
        // A sample is fresh only if its timestamp is positive, not in the future and no older than
        // ttlMs; a negative ttlMs makes every sample stale.
        return timestampMs > 0 && nowMs >= timestampMs && nowMs - timestampMs <= ttlMs;
    }

    /**
     * rateLevel is 1-based (rate level index + 1).
     */
    public static final class RateInfo {
        public final int rateLevel;
        public final int freshSampleCount;
        public final long oldestSampleAgeMs;
        public final int weightedRateKbps;

        RateInfo(int rateLevel, int freshSampleCount, long oldestSampleAgeMs, int weightedRateKbps) {
            this.rateLevel = rateLevel;
            this.freshSampleCount = freshSampleCount;
            this.oldestSampleAgeMs = oldestSampleAgeMs;
            this.weightedRateKbps = weightedRateKbps;
        }
    }
}
