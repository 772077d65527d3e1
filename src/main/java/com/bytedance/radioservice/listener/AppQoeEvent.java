/*
 * Wraps one entry of the app-QoE callback stream as either a SAMPLE carrying a report or a RESET
 * carrying a reason. Callers must use one of the two factories because the constructor is private.
 * For SAMPLE events, the package and both timestamps are copied from the report, so readers can
 * use the top-level fields without checking the type first.
 */
package com.bytedance.radioservice.listener;

import java.util.Objects;

/**
 * Normalized app QoE stream event.
 *
 * <p>This event defines the public semantics for the app-QoE callback stream.</p>
 */
public final class AppQoeEvent {
    public enum Type {
        SAMPLE,
        RESET
    }

    public enum ResetReason {
        TIMEOUT,
        DDS_CHANGED,
        SERVICE_DIED
    }

    /**
     * SAMPLE events hold a non-null sample and a null resetReason, while RESET events hold the
     * reverse.
     */
    public final Type type;
    public final AppQoeInfo sample;
    public final ResetReason resetReason;
    public final String packageName;
    public final long timestampMillis;
    public final long receivedElapsedMillis;

    private AppQoeEvent(
            Type type,
            AppQoeInfo sample,
            ResetReason resetReason,
            String packageName,
            long timestampMillis,
            long receivedElapsedMillis) {
        this.type = type;
        this.sample = sample;
        this.resetReason = resetReason;
        this.packageName = packageName;
        this.timestampMillis = timestampMillis;
        this.receivedElapsedMillis = receivedElapsedMillis;
    }

    /**
     * Fails fast with a NullPointerException on a null report, since the package and timestamps
     * are read from it.
     */
    public static AppQoeEvent forSample(AppQoeInfo sample) {
        AppQoeInfo requiredSample = Objects.requireNonNull(sample);
        return new AppQoeEvent(
                Type.SAMPLE,
                requiredSample,
                null,
                requiredSample.packageName,
                requiredSample.timestampMillis,
                requiredSample.receivedElapsedMillis);
    }

    /**
     * The reason must be non-null, but packageName may be null, as the dispatcher passes when it
     * resets every package at once.
     */
    public static AppQoeEvent forReset(
            ResetReason resetReason,
            String packageName,
            long timestampMillis,
            long receivedElapsedMillis) {
        return new AppQoeEvent(
                Type.RESET,
                null,
                Objects.requireNonNull(resetReason),
                packageName,
                timestampMillis,
                receivedElapsedMillis);
    }
}
