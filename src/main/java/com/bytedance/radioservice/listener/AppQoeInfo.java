/*
 * Holds one app QoE report: a uid and package, a stuck flag, a reason code, a confidence, a
 * channel id, a source type, a caller-given wall-clock time and a receipt time. Shorter
 * constructors chain into the full one, filling reportSourceType with 0, receivedElapsedMillis
 * from SystemClock.elapsedRealtime() at construction, and syntheticTimeout with false. toSlotId
 * maps the channel id onto a zero-based slot. Equality ignores both timestamps.
 */
package com.bytedance.radioservice.listener;

import android.os.SystemClock;

import java.util.Objects;

public final class AppQoeInfo {
    /**
     * Reason codes for qoeReason. The class never checks a value against them.
     */
    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_LINK = 1;
    public static final int REASON_NON_COMM = 3;

    /**
     * The only channel ids that toSlotId maps to a slot; any other maxRatioChannelId maps to no
     * slot.
     */
    public static final int CHANNEL_CELL0 = 1;
    public static final int CHANNEL_CELL1 = 2;

    public static final int CONFIDENCE_MEDIUM = 1;

    /**
     * Returned by toSlotId when the channel id matches neither cell channel.
     */
    private static final int SLOT_NONE = -1;

    public final int uid;
    public final String packageName;
    public final boolean result;
    public final int qoeReason;
    public final int confidence;
    public final int maxRatioChannelId;
    public final int reportSourceType;
    public final long timestampMillis;
    /**
     * When filled by a shorter constructor, this comes from the time-since-boot clock, which
     * wall-clock changes do not move, so it stays comparable with later
     * SystemClock.elapsedRealtime() readings.
     */
    public final long receivedElapsedMillis;
    public final boolean syntheticTimeout;

    /**
     * Uses reportSourceType 0 and stamps the receipt time at construction, so the object should be
     * created when the report arrives.
     */
    public AppQoeInfo(
            int uid,
            String packageName,
            boolean result,
            int qoeReason,
            int confidence,
            int maxRatioChannelId,
            long timestampMillis) {
        this(uid, packageName, result, qoeReason, confidence, maxRatioChannelId, 0, timestampMillis);
    }

    public AppQoeInfo(
            int uid,
            String packageName,
            boolean result,
            int qoeReason,
            int confidence,
            int maxRatioChannelId,
            int reportSourceType,
            long timestampMillis) {
        this(
                uid,
                packageName,
                result,
                qoeReason,
                confidence,
                maxRatioChannelId,
                reportSourceType,
                timestampMillis,
                SystemClock.elapsedRealtime());
    }

    /**
     * Takes the receipt time from the caller instead of reading the clock, and syntheticTimeout
     * stays false.
     */
    public AppQoeInfo(
            int uid,
            String packageName,
            boolean result,
            int qoeReason,
            int confidence,
            int maxRatioChannelId,
            int reportSourceType,
            long timestampMillis,
            long receivedElapsedMillis) {
        this(
                uid,
                packageName,
                result,
                qoeReason,
                confidence,
                maxRatioChannelId,
                reportSourceType,
                timestampMillis,
                receivedElapsedMillis,
                false);
    }

    public AppQoeInfo(
            int uid,
            String packageName,
            boolean result,
            int qoeReason,
            int confidence,
            int maxRatioChannelId,
            int reportSourceType,
            long timestampMillis,
            long receivedElapsedMillis,
            boolean syntheticTimeout) {
        this.uid = uid;
        this.packageName = packageName;
        this.result = result;
        this.qoeReason = qoeReason;
        this.confidence = confidence;
        this.maxRatioChannelId = maxRatioChannelId;
        this.reportSourceType = reportSourceType;
        this.timestampMillis = timestampMillis;
        this.receivedElapsedMillis = receivedElapsedMillis;
        this.syntheticTimeout = syntheticTimeout;
    }

    /**
     * Example: maxRatioChannelId 1 gives slot 0, 2 gives slot 1, and 0 or 3 gives -1. Callers must
     * check for -1 before using the result as an index.
     */
    public int toSlotId() {
        if (maxRatioChannelId == CHANNEL_CELL0) {
            return 0;
        }
        if (maxRatioChannelId == CHANNEL_CELL1) {
            return 1;
        }
        return SLOT_NONE;
    }

    /**
     * The stuck verdict is exactly the result flag; neither the reason code nor the confidence is
     * consulted.
     */
    public boolean isStuck() {
        return result;
    }

    /**
     * Reports that differ only in timestampMillis or receivedElapsedMillis compare equal, so a
     * later repeat of a report matches the earlier one in sets or map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppQoeInfo)) return false;
        AppQoeInfo that = (AppQoeInfo) o;
        return uid == that.uid
                && result == that.result
                && qoeReason == that.qoeReason
                && confidence == that.confidence
                && maxRatioChannelId == that.maxRatioChannelId
                && reportSourceType == that.reportSourceType
                && syntheticTimeout == that.syntheticTimeout
                && Objects.equals(packageName, that.packageName);
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the hash consistent with
     * equality.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                uid,
                packageName,
                result,
                qoeReason,
                confidence,
                maxRatioChannelId,
                reportSourceType,
                syntheticTimeout);
    }

    /**
     * Unlike equals, this includes both timestamps, so two equal reports can print differently.
     */
    @Override
    public String toString() {
        return "AppQoeInfo{"
                + "uid=" + uid
                + ", packageName='" + packageName + '\''
                + ", result=" + result
                + ", qoeReason=" + qoeReason
                + ", confidence=" + confidence
                + ", maxRatioChannelId=" + maxRatioChannelId
                + ", reportSourceType=" + reportSourceType
                + ", timestampMillis=" + timestampMillis
                + ", receivedElapsedMillis=" + receivedElapsedMillis
                + ", syntheticTimeout=" + syntheticTimeout
                + '}';
    }
}
