/*
 * Registers vendor scene sensors and turns their readings into listener callback notifications.
 * The two airport sensors are looked up by type and registered only when a start call asks for
 * them. Each attempt is reported as result 1 or 2, with a detail code made of the sensor's base
 * plus the outcome. The subway and elevator sensors are found by name and stay registered from
 * construction until release. All four share the SceneSensor base, which receives events on a
 * main-looper handler, casts the first value to an int state and flags whether it differs from the
 * previous reading.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.radioservice.sns.airport.AirportSensorRegistrationResult;
import com.bytedance.radioservice.sns.airport.AirportStatsUtils;

/**
 * The vendor scene sensors: the OEM and the Qualcomm airport (flight mode) sensors, registered on
 * request, and the subway and elevator sensors, registered from construction to release. Each
 * reading goes to the listener callback; each airport registration attempt is reported as an
 * {@link AirportSensorRegistrationResult} (result 1 success, 2 failure; detail code below).
 */
final class ScenarioState {
    private static final String TAG = "RadioServiceListener";
    /** Vendor sensor types of the airport sensors (see AirportStatsUtils' sensor stats). */
    static final int TYPE_OEM_AIRPORT = 33171018;
    static final int TYPE_QCOM_AIRPORT = 33171030;
    /** The subway and elevator sensors are found by name, as EventElevatorMode finds its own. */
    static final String NAME_SUBWAY = "subway";
    static final String NAME_ELEVATOR = "elevator";
    static final int ELEVATOR_ENTER = 1;
    static final int ELEVATOR_EXIT = 2;

    /** Detail codes: which sensor (OEM 10, Qualcomm 20) plus the outcome. */
    static final int DETAIL_OEM = 10;
    static final int DETAIL_QCOM = 20;
    static final int DETAIL_REGISTERED = 1;
    static final int DETAIL_NO_SENSOR = 2;
    static final int DETAIL_REFUSED = 3;
    static final int DETAIL_RELEASED = 4;

    private final SensorManager mSensorManager;
    /**
     * Passed to every registerListener call, so all sensor events and the onState callbacks run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RadioServiceListener.phoneListenerCallback mCallback;
    private final AirportScenarioController.AirportSensorRegistrationResultReporter mReporter;
    /**
     * Airport readings are forwarded on every event, changed or not, stamped with wall-clock time
     * and carrying the changed flag.
     */
    private final SceneSensor mOemAirport = new SceneSensor(DETAIL_OEM) {
        @Override
        void onState(int state, boolean changed) {
            mCallback.notifyAirportSensorStateChanged(new AirportStatsUtils.SensorStateEvent(
                    state, System.currentTimeMillis(), changed));
        }
    };
    private final SceneSensor mQcomAirport = new SceneSensor(DETAIL_QCOM) {
        @Override
        void onState(int state, boolean changed) {
            mCallback.notifyQcomAirportSensorStateChanged(new AirportStatsUtils.SensorStateEvent(
                    state, System.currentTimeMillis(), changed));
        }
    };
    /**
     * Base 0 because subway and elevator registrations never go through report; only readings that
     * differ from the last one are forwarded.
     */
    private final SceneSensor mSubway = new SceneSensor(0) {
        @Override
        void onState(int state, boolean changed) {
            if (changed) {
                mCallback.notifySensorStateChanged(state);
            }
        }
    };
    private final SceneSensor mElevator = new SceneSensor(0) {
        @Override
        void onState(int state, boolean changed) {
            // Any value other than 1 or 2 is dropped, as is a repeat of the previous reading.
            if (changed && (state == ELEVATOR_ENTER || state == ELEVATOR_EXIT)) {
                mCallback.notifyElevatorSensorStateChanged(state);
            }
        }
    };
    /**
     * Set once by release and never cleared; report checks it so that a start call after release
     * skips registration and reports DETAIL_RELEASED.
     */
    private boolean mReleased;

    ScenarioState(Context context, RadioServiceListener.phoneListenerCallback callback,
            AirportScenarioController.AirportSensorRegistrationResultReporter reporter) {
        mSensorManager = context.getSystemService(SensorManager.class);
        mCallback = callback;
        mReporter = reporter;
        // The outcome is ignored here: when no sensor name matches, register returns
        // DETAIL_NO_SENSOR and that sensor stays off until the object is discarded.
        mSubway.register(findByName(NAME_SUBWAY));
        mElevator.register(findByName(NAME_ELEVATOR));
    }

    synchronized void release() {
        // Set before unregistering, and under the same lock as the start methods, so a later start
        // call cannot register again.
        mReleased = true;
        mOemAirport.unregister();
        mQcomAirport.unregister();
        mSubway.unregister();
        mElevator.unregister();
    }

    synchronized void startListenAirport() {
        // A second start while already registered is reported as success again without adding a
        // second listener.
        report(mOemAirport, TYPE_OEM_AIRPORT);
    }

    synchronized void stopListenAirport() {
        mOemAirport.unregister();
    }

    synchronized void startListenQcomAirport() {
        report(mQcomAirport, TYPE_QCOM_AIRPORT);
    }

    synchronized void stopListenQcomAirport() {
        mQcomAirport.unregister();
    }

    /**
     * Example: the Qcom sensor is missing, so outcome 2 is reported as result 2, detail 20+2=22; a
     * registered OEM sensor gives result 1, detail 11; after release the detail is 10+4=14 with
     * result 2. Called only from synchronized methods.
     */
    private void report(SceneSensor sensor, int type) {
        // With no SensorManager the sensor passed is null, which register maps to
        // DETAIL_NO_SENSOR.
        int outcome = mReleased ? DETAIL_RELEASED : sensor.register(
                mSensorManager == null ? null : mSensorManager.getDefaultSensor(type));
        if (mReporter != null) {
            mReporter.reportAirportSensorRegistrationResult(new AirportSensorRegistrationResult(
                    System.currentTimeMillis(), outcome == DETAIL_REGISTERED ? 1 : 2,
                    sensor.mDetailBase + outcome));
        }
    }

    /**
     * Returns the first sensor in list order whose lower-cased name contains the keyword, e.g.
     * "Subway_Detect" matches "subway"; null when there is no SensorManager or nothing matches.
     */
    private Sensor findByName(String keyword) {
        if (mSensorManager == null) {
            return null;
        }
        for (Sensor sensor : mSensorManager.getSensorList(Sensor.TYPE_ALL)) {
            String name = sensor.getName();
            if (name != null && name.toLowerCase().contains(keyword)) {
                return sensor;
            }
        }
        return null;
    }

    /** One scene sensor; a reading counts as a change when it differs from the last one. */
    private abstract class SceneSensor implements SensorEventListener {
        final int mDetailBase;
        private boolean mRegistered;
        private Integer mLastState;

        SceneSensor(int detailBase) {
            mDetailBase = detailBase;
        }

        abstract void onState(int state, boolean changed);

        /**
         * Returns a DETAIL_ outcome code. A refused registration leaves mRegistered false, so a
         * later call tries again.
         */
        int register(Sensor sensor) {
            if (mRegistered) {
                return DETAIL_REGISTERED;
            }
            if (sensor == null) {
                return DETAIL_NO_SENSOR;
            }
            mRegistered = mSensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL, mHandler);
            Log.d(TAG, "scene sensor " + sensor.getName() + " registered=" + mRegistered);
            return mRegistered ? DETAIL_REGISTERED : DETAIL_REFUSED;
        }

        /**
         * Clearing mLastState makes the first reading after any re-registration count as changed.
         */
        void unregister() {
            if (mRegistered) {
                mSensorManager.unregisterListener(this);
                mRegistered = false;
                mLastState = null;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first value is used, truncated to int.
            int state = (int) event.values[0];
            // The first reading after registration always counts as changed; otherwise the boxed
            // last state is unboxed and compared by value.
            boolean changed = mLastState == null || mLastState != state;
            mLastState = state;
            onState(state, changed);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
