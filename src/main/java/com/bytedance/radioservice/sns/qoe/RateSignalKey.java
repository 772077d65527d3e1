/*
 * Builds an immutable key from a cell's band, bandwidth in MHz and RSRP and SINR readings, where
 * each reading is bucketed into a level from 1 (best) to 5 using process-wide thresholds. Until
 * valid thresholds are set for both readings, both factories return null. fromCellInfo normalizes
 * bandwidth and delegates to from, and equality and hashing use all four fields. RateHistory
 * indexes only by the two levels.
 */
package com.bytedance.radioservice.sns.qoe;

import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.Objects;

public final class RateSignalKey {
    private static final int SIGNAL_LEVEL_THRESHOLD_COUNT = 4;
    private static final int KHZ_PER_MHZ = 1000;

    /**
     * Empty arrays mean "not configured"; volatile makes a newly assigned array visible to other
     * threads.
     */
    private static volatile int[] sRsrpLevelThresholds = new int[0];
    private static volatile int[] sSinrLevelThresholds = new int[0];

    private final int band;
    private final int bandwidthMhz;
    private final int rsrpLevel;
    private final int sinrLevel;

    private RateSignalKey(int band, int bandwidthMhz, int rsrpLevel, int sinrLevel) {
        this.band = band;
        this.bandwidthMhz = bandwidthMhz;
        this.rsrpLevel = rsrpLevel;
        this.sinrLevel = sinrLevel;
    }

    public static RateSignalKey from(int band, float bandwidthMhz, float rsrp, float sinr) {
        // NaN is rejected here because every comparison against NaN is false, which would
        // otherwise map it to the worst level.
        if (band <= 0 || Float.isNaN(bandwidthMhz) || bandwidthMhz <= 0 || Float.isNaN(rsrp) || Float.isNaN(sinr)) {
            return null;
        }
        int rsrpLevel = mapRsrpToLevel(rsrp);
        int sinrLevel = mapSinrToLevel(sinr);
        if (rsrpLevel <= 0 || sinrLevel <= 0) {
            return null;
        }
        // Bandwidth is rounded to whole MHz, so 1.4 becomes 1 and 20.0 stays 20.
        return new RateSignalKey(band, Math.round(bandwidthMhz), rsrpLevel, sinrLevel);
    }

    public static RateSignalKey fromCellInfo(RadioCellInfo cellInfo) {
        if (cellInfo == null) {
            return null;
        }
        int bandwidth = cellInfo.getBandwidth();
        // values of at least 1000 are taken as kHz and converted to MHz
        float bandwidthMhz = bandwidth >= KHZ_PER_MHZ ? bandwidth / (float) KHZ_PER_MHZ : bandwidth;
        return from(cellInfo.getBand(), bandwidthMhz, cellInfo.getRsrp(), cellInfo.getSnr());
    }

    /**
     * Each array is sanitized separately; an invalid array disables its reading and so every key.
     */
    public static void configureSignalLevelThresholds(int[] rsrpThresholds, int[] sinrThresholds) {
        sRsrpLevelThresholds = sanitizeThresholds(rsrpThresholds);
        sSinrLevelThresholds = sanitizeThresholds(sinrThresholds);
    }

    public int getBand() {
        return band;
    }

    public int getBandwidthMhz() {
        return bandwidthMhz;
    }

    public int getRsrpLevel() {
        return rsrpLevel;
    }

    public int getSinrLevel() {
        return sinrLevel;
    }

    /**
     * Thresholds are descending, so level 1 is strongest; with {-80, -90, -100, -110}, -85 gives 2
     * and -120 gives 5. A value equal to a threshold falls to the weaker level because the test is
     * strict.
     */
    private static int mapRsrpToLevel(float rsrp) {
        int[] thresholds = sRsrpLevelThresholds;
        if (thresholds.length == 0) {
            return 0;
        }
        for (int i = 0; i < thresholds.length; i++) {
            if (rsrp > thresholds[i]) {
                return i + 1;
            }
        }
        return thresholds.length + 1;
    }

    /**
     * Unlike RSRP, a value equal to a threshold takes the better level because the test is >=.
     */
    private static int mapSinrToLevel(float sinr) {
        int[] thresholds = sSinrLevelThresholds;
        if (thresholds.length == 0) {
            return 0;
        }
        for (int i = 0; i < thresholds.length; i++) {
            if (sinr >= thresholds[i]) {
                return i + 1;
            }
        }
        return thresholds.length + 1;
    }

    /**
     * Unlike rate bounds, negative values are allowed; the accepted array is copied so the
     * caller's later edits have no effect.
     */
    private static int[] sanitizeThresholds(int[] thresholds) {
        if (thresholds == null || thresholds.length != SIGNAL_LEVEL_THRESHOLD_COUNT) {
            return new int[0];
        }
        // thresholds must be strictly descending
        for (int i = 1; i < thresholds.length; i++) {
            if (thresholds[i] >= thresholds[i - 1]) {
                return new int[0];
            }
        }
        return thresholds.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RateSignalKey)) {
            return false;
        }
        RateSignalKey that = (RateSignalKey) other;
        return band == that.band
                && bandwidthMhz == that.bandwidthMhz
                && rsrpLevel == that.rsrpLevel
                && sinrLevel == that.sinrLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(band, bandwidthMhz, rsrpLevel, sinrLevel);
    }

    @Override
    public String toString() {
        // Band is printed with an "n" prefix.
        return "{band=n" + band
                + ",bw=" + bandwidthMhz
                + ",rsrpL=" + rsrpLevel
                + ",sinrL=" + sinrLevel
                + "}";
    }
}
