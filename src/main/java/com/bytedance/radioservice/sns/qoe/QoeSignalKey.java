/*
 * Maps a raw RSRP and SNR pair to one of nine value keys, three RSRP levels by three SNR levels,
 * with level 3 the weakest for both. Equality and hashing use only the two levels, so samples with
 * nearby readings share one map entry in CellQoeBucket.
 */
package com.bytedance.radioservice.sns.qoe;

import java.util.Objects;

/**
 * 体验分入库时使用的 RSRP/SNR 分档组合。
 * 将实时指标映射为档位，避免使用原始数值造成过多桶。
 */
public final class QoeSignalKey {

    private static final int KEY_RSRP_LEVEL_1 = 1;
    private static final int KEY_RSRP_LEVEL_2 = 2;
    private static final int KEY_RSRP_LEVEL_3 = 3; // speculate worse signal level
    private static final int KEY_SNR_LEVEL_1 = 1;
    private static final int KEY_SNR_LEVEL_2 = 2;
    private static final int KEY_SNR_LEVEL_3 = 3; // speculate worse signal level
    // 預定義档位阈值
    private static final int TH_RSRP_LEVEL_1 = -80;
    /**
     * RSRP of -105 or below is level 3, -104 to -80 is level 2, and above -80 is level 1.
     */
    private static final int TH_RSRP_LEVEL_2 = -105;
    private static final int TH_SNR_LEVEL_1 = 10;
    /**
     * SNR of 10 or above is level 1, -5 to 9 is level 2, and below -5 is level 3.
     */
    private static final int TH_SNR_LEVEL_2 = -5;

    private final int rsrpLevel;
    private final int snrLevel;

    private QoeSignalKey(int rsrpLevel, int snrLevel) {
        this.rsrpLevel = rsrpLevel;
        this.snrLevel = snrLevel;
    }

    public static QoeSignalKey fromRsrpSnr(int rsrp, int snr) {
        // For example, rsrp -90 and snr 12 give the key {2,1}, and rsrp -110 and snr -6 give
        // {3,3}.
        int rl = mapRsrpToLevel(rsrp);
        int sl = mapSnrToLevel(snr);
        return new QoeSignalKey(rl, sl);
    }

    public int getRsrpLevel() {
        return rsrpLevel;
    }

    public int getSnrLevel() {
        return snrLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QoeSignalKey)) {
            return false;
        }
        QoeSignalKey that = (QoeSignalKey) o;
        return rsrpLevel == that.rsrpLevel && snrLevel == that.snrLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rsrpLevel, snrLevel);
    }

    @Override
    public String toString() {
        // Printed as "{rsrpLevel,snrLevel}", which CellQoeRepository embeds at the start of event
        // details.
        return "{" + rsrpLevel + "," + snrLevel + "}";
    }

    private static int mapRsrpToLevel(int rsrp) {
        // Checks the weakest band first, so each boundary value falls into the weaker level.
        if (rsrp <= TH_RSRP_LEVEL_2) {
            return KEY_RSRP_LEVEL_3;
        }
        if (rsrp <= TH_RSRP_LEVEL_1) {
            return KEY_RSRP_LEVEL_2;
        }
        return KEY_RSRP_LEVEL_1;
    }

    private static int mapSnrToLevel(int snr) {
        // Checks the strongest band first, so each boundary value falls into the better level.
        if (snr >= TH_SNR_LEVEL_1) {
            return KEY_SNR_LEVEL_1;
        }
        if (snr >= TH_SNR_LEVEL_2) {
            return KEY_SNR_LEVEL_2;
        }
        return KEY_SNR_LEVEL_3;
    }
}
