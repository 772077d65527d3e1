/*
 * Immutable holder pairing a millisecond timestamp with a result code and a detail code, all set
 * once in the constructor.
 */
package com.bytedance.radioservice.sns.airport;

public final class AirportSensorRegistrationResult {

    public final long timestampMillis;
    public final int result;
    public final int detailCode;

    public AirportSensorRegistrationResult(long timestampMillis, int result, int detailCode) {
        this.timestampMillis = timestampMillis;
        this.result = result;
        this.detailCode = detailCode;
    }
}
