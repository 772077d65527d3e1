/*
 * Keeps one listener registered on a wake-up sensor of a fixed type from start() until stop().
 * Each failure path in registerResultSensor goes through scheduleSensorRegistration. These paths
 * are a missing SensorManager, an unpublished sensor, a false return from registerListener, and a
 * RuntimeException. That method posts one shared Runnable to the main thread, so the retry
 * re-enters registerResultSensor under the object lock. Retries are counted and capped, and
 * start() and a successful registration reset the count. stop() cancels a pending retry before
 * unregistering, and the retry path also checks mStarted, so a retry that is already running after
 * stop does nothing.
 */
package com.bytedance.radioservice.sns.garage;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventCallback;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Registers a listener on the wake-up garage detection sensor, retrying a limited number of times. */
public final class GarageDetectManager {
    private static final String TAG = "GarageDetectManager";

    /**
     * The type number is passed to getDefaultSensor with wakeUp=true, so only a wake-up sensor of
     * this type is accepted.
     */
    private static final int SENSOR_TYPE_GARAGE_DETECT = 33171021;
    private static final long SENSOR_REGISTER_RETRY_MS = 10_000L;
    /**
     * The first attempt plus at most 3 delayed retries gives up to 4 attempts, the last about 30 s
     * after start().
     */
    private static final int MAX_SENSOR_REGISTER_RETRIES = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks find and cancel the pending retry.
     */
    private final Runnable mRegisterSensorTask = this::registerResultSensor;

    private final SensorManager mSensorManager;

    private Sensor mGarageSensor;
    private boolean mSensorRegistered;
    private int mSensorRegisterRetryCount;
    private volatile boolean mStarted;

    private final SensorEventCallback mActivationCallback = new SensorEventCallback() {

    };

    public GarageDetectManager(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext() returns null. A null
        // SensorManager is handled later by scheduling retries rather than failing here.
        mSensorManager = (appContext != null ? appContext : context)
                .getSystemService(SensorManager.class);
    }

    /**
     * A second start() while started does nothing, and each fresh start gets the full retry budget
     * again.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mSensorRegisterRetryCount = 0;
        registerResultSensor();
    }

    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // Cancels the queued retry before unregistering so it cannot register again after stop.
        mMainHandler.removeCallbacks(mRegisterSensorTask);
        mSensorRegisterRetryCount = 0;
        unregisterResultSensor();
    }

    /**
     * Runs both from start() and from the main-thread retry; synchronized keeps these from
     * interleaving with stop().
     */
    private synchronized void registerResultSensor() {
        if (!mStarted || mSensorRegistered) {
            return;
        }
        final SensorManager sensorManager = mSensorManager;
        if (sensorManager == null) {
            Log.e(TAG, "SensorManager unavailable");
            scheduleSensorRegistration();
            return;
        }

        try {
            final Sensor sensor = sensorManager.getDefaultSensor(SENSOR_TYPE_GARAGE_DETECT, true);
            // Stored even when null so unregisterResultSensor always sees the sensor last looked
            // up.
            mGarageSensor = sensor;
            if (sensor == null) {
                Log.w(TAG, "garage sensor is not published");
                scheduleSensorRegistration();
                return;
            }
            mSensorRegistered = sensorManager.registerListener(mActivationCallback, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            Log.i(TAG, "garage result sensor registered=" + mSensorRegistered);
            if (mSensorRegistered) {
                // A success clears the count, so a later failure after stop() and start() starts
                // counting from zero.
                mSensorRegisterRetryCount = 0;
            } else {
                scheduleSensorRegistration();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "garage result sensor registration failed", e);
            scheduleSensorRegistration();
        }
    }

    /**
     * Reached only from registerResultSensor, so the lock is already held. Trace: the count goes
     * 0→1→2→3 over three failures, and the fourth failure hits the cap and stops.
     */
    private void scheduleSensorRegistration() {
        if (!mStarted || mSensorRegistered) {
            return;
        }
        if (mSensorRegisterRetryCount >= MAX_SENSOR_REGISTER_RETRIES) {
            Log.e(TAG, "garage sensor registration stopped after max retries");
            return;
        }
        mSensorRegisterRetryCount++;
        // Removing before posting keeps at most one retry queued.
        mMainHandler.removeCallbacks(mRegisterSensorTask);
        mMainHandler.postDelayed(mRegisterSensorTask, SENSOR_REGISTER_RETRY_MS);
    }

    /**
     * The finally block clears both fields even if unregisterListener throws, so the next start()
     * registers from scratch.
     */
    private void unregisterResultSensor() {
        final SensorManager sensorManager = mSensorManager;
        if (sensorManager == null) {
            mGarageSensor = null;
            mSensorRegistered = false;
            return;
        }
        try {
            if (mSensorRegistered) {
                sensorManager.unregisterListener(mActivationCallback, mGarageSensor);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "garage result sensor unregister failed", e);
        } finally {
            mSensorRegistered = false;
            mGarageSensor = null;
        }
    }

}
