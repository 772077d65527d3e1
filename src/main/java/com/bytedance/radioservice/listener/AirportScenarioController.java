/*
 * Routes airport scenario commands to a ScenarioState and location-update requests to a
 * LocationState, both supplied at construction and dropped by release(). Sensor registration calls
 * pick the start or stop method on the scenario state according to the flag. Location requests
 * pass through overloads that fill in defaults (fall back to the last known fix, use the fused
 * provider) before reaching the location state. Two volatile reporter fields carry results back
 * out: sensor registration results are forwarded as given. Location results are sent by the
 * location state, or by this class with a failure record when the location state is gone.
 */
package com.bytedance.radioservice.listener;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.bytedance.radioservice.sns.airport.AirportSensorRegistrationResult;

public final class AirportScenarioController {

    private static final String TAG = "RadioServiceListener";

    /**
     * Immutable record of one location request outcome, handed to a LocationRequestResultReporter;
     * detailCode tells which path produced it and result condenses it to success or failure.
     */
    public static final class LocationRequestResult {
        public final String requestReason;
        public final long timestampMillis;
        /** {@code 1} 成功，{@code 2} 失败 */
        public final int result;
        public final int detailCode;
        public final String provider;
        public final Location location;

        public LocationRequestResult(
                String requestReason,
                long timestampMillis,
                int result,
                int detailCode,
                String provider,
                Location location) {
            // Null reason and provider become empty strings so receivers can log or compare them
            // without null checks; the location is copied so later changes to the caller's object
            // do not alter the record.
            this.requestReason = requestReason == null ? "" : requestReason;
            this.timestampMillis = timestampMillis;
            this.result = result;
            this.detailCode = detailCode;
            this.provider = provider == null ? "" : provider;
            this.location = location == null ? null : new Location(location);
        }
    }

    public interface LocationRequestResultReporter {
        void reportLocationRequestResult(LocationRequestResult result);
    }

    public interface AirportSensorRegistrationResultReporter {
        void reportAirportSensorRegistrationResult(AirportSensorRegistrationResult result);
    }

    /**
     * Both state fields are set to null by release(); each later entry point checks for null and
     * logs instead of calling through.
     */
    private ScenarioState mScenarioState;
    private LocationState mLocationState;
    private volatile LocationRequestResultReporter mLocationRequestResultReporter;
    private volatile AirportSensorRegistrationResultReporter mAirportSensorRegistrationResultReporter;

    AirportScenarioController(ScenarioState scenarioState, LocationState locationState) {
        mScenarioState = scenarioState;
        mLocationState = locationState;
    }

    /**
     * Releases the location state before the scenario state; afterwards the controller still
     * accepts calls, but they only log an error, and location requests report a failure result.
     */
    void release() {
        if (mLocationState != null) {
            mLocationState.release();
            mLocationState = null;
        }
        if (mScenarioState != null) {
            mScenarioState.release();
            mScenarioState = null;
        }
    }

    /**
     * 安卓平台传感器的机场注册
     *
     * @param enable true: 注册
     *               false：注销
     */
    void setAirportSensorReg(boolean enable) {
        if (mScenarioState == null) {
            Log.e(TAG, "setAirportSensorReg mScenarioState null, enable=" + enable);
            return;
        }
        Log.d(TAG, "setAirportSensorReg enable=" + enable);

        if (enable) {
            mScenarioState.startListenAirport();
        } else {
            mScenarioState.stopListenAirport();
        }
    }

    /**
     * 高通平台传感器的机场注册
     *
     * @param enable true: 注册
     *               false: 注销
     */
    void setQcomAirportSensorReg(boolean enable) {
        if (mScenarioState == null) {
            Log.e(TAG, "setQcomAirportSensorReg mScenarioState null, enable=" + enable);
            return;
        }
        Log.d(TAG, "setQcomAirportSensorReg enable=" + enable);
        if (enable) {
            mScenarioState.startListenQcomAirport();
        } else {
            mScenarioState.stopListenQcomAirport();
        }
    }

    void setAirportSensorRegistrationResultReporter(
            AirportSensorRegistrationResultReporter reporter) {
        mAirportSensorRegistrationResultReporter = reporter;
    }

    /**
     * 请求一次位置更新
     */
    void requestLocationUpdate(String reason, long minTimeMs, float minDistanceM, long timeoutMillis) {
        // E.g. requestLocationUpdate("x", 1000, 0f, 5000) ends at the six-argument overload with
        // fallbackToLastKnown true and FUSED_PROVIDER.
        requestLocationUpdate(reason, minTimeMs, minDistanceM, timeoutMillis, true);
    }

    void requestLocationUpdate(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            boolean fallbackToLastKnown) {
        requestLocationUpdate(
                reason,
                minTimeMs,
                minDistanceM,
                timeoutMillis,
                fallbackToLastKnown,
                LocationManager.FUSED_PROVIDER);
    }

    void requestLocationUpdate(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            boolean fallbackToLastKnown,
            String preferredProvider) {
        final LocationState locationState = getLocationStateOrReportError(
                "requestLocationUpdate",
                reason);
        if (locationState == null) {
            return;
        }
        locationState.requestLocationUpdate(
                reason,
                minTimeMs,
                minDistanceM,
                timeoutMillis,
                fallbackToLastKnown,
                preferredProvider);
    }

    /**
     * The reporter is also kept here because getLocationStateOrReportError still needs it to
     * report failures after release() has cleared mLocationState; a reporter set after release is
     * only stored here.
     */
    void setLocationRequestResultReporter(LocationRequestResultReporter reporter) {
        mLocationRequestResultReporter = reporter;
        if (mLocationState != null) {
            mLocationState.setLocationRequestResultReporter(reporter);
        }
    }

    /**
     * 透传机场传感器注册处理结果给外部
     */
    void reportAirportSensorRegistrationResult(AirportSensorRegistrationResult result) {
        if (result == null) {
            Log.e(TAG, "reportAirportSensorRegistrationResult result null");
            return;
        }
        // The volatile field is read once so the null check and the call see the same reporter
        // even if it is replaced concurrently.
        final AirportSensorRegistrationResultReporter reporter =
                mAirportSensorRegistrationResultReporter;
        if (reporter == null) {
            Log.e(TAG, "reportAirportSensorRegistrationResult reporter null");
            return;
        }
        reporter.reportAirportSensorRegistrationResult(result);
    }

    /**
     * Returns the location state, or reports a failure record (result 2, detail code 6, empty
     * provider, no location) and returns null, so callers only check for null and return. Without
     * a reporter the failure is only logged.
     */
    private LocationState getLocationStateOrReportError(String operation, String reason) {
        if (mLocationState != null) {
            return mLocationState;
        }
        Log.e(TAG, operation + " mLocationState null, reason=" + reason);
        final LocationRequestResultReporter reporter = mLocationRequestResultReporter;
        if (reporter != null) {
            reporter.reportLocationRequestResult(new LocationRequestResult(
                    reason,
                    System.currentTimeMillis(),
                    2,
                    6,
                    "",
                    null));
        }
        return null;
    }

}
