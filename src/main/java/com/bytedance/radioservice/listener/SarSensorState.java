/*
 * Tracks near and far states reported by two device-specific SAR sensors and tells a callback when
 * any tracked channel changes. Enabling the feature through setFeatureEnabled looks up both
 * sensors once. register then attaches this listener so that events are delivered on the given
 * handler. onSensorChanged trims each event's values, reads per-channel near or far flags, and
 * commits them to fields that getSnapshot copies out. register and unregister re-post themselves
 * onto the handler's looper when called from another thread. Disabling the feature, or calling
 * cleanup, drops the registrations and resets every channel to far.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Listener and state holder for both sensors; channel fields change only inside onSensorChanged
 * and clearRuntimeState.
 */
public final class SarSensorState implements SensorEventListener {
    /**
     * Invoked from onSensorChanged, on the handler's thread, when a sensor's first sample arrives
     * or any of that sensor's channels flips.
     */
    public interface StateCallback {
        void onSarSensorStateChanged();
    }

    private static final String TAG = "RadioSarHandler";
    /**
     * readSarState maps a raw value of exactly 1.0 to NEAR and anything else to FAR.
     */
    private static final int SAR_STATUS_FAR = 0;
    private static final int SAR_STATUS_NEAR = 1;
    /**
     * Type ids passed to getDefaultSensor; either lookup may return null, which
     * logSarSensorDetails reports and register skips.
     */
    private static final int TYPE_SAR_PRIMARY = 33171005;
    private static final int TYPE_SAR_SECONDARY = 33173010;
    /**
     * Count of leading event values kept per sensor; trimRelevantSarValues zero-pads shorter
     * events and drops any extra values.
     */
    private static final int PRIMARY_SAR_VALUE_COUNT = 12;
    private static final int SECONDARY_SAR_VALUE_COUNT = 8;
    /**
     * Offsets into the trimmed values; primary indexes must stay below 12 and secondary below 8,
     * otherwise readSarState always reports far for that channel.
     */
    private static final int PRIMARY_MID_RIGHT_STATUS_INDEX = 0;
    private static final int PRIMARY_MID_LEFT_STATUS_INDEX = 4;
    private static final int PRIMARY_TOP_STATUS_INDEX = 8;
    private static final int SECONDARY_BOT_STATUS_INDEX = 0;
    private static final int SECONDARY_BOT_LEFT_STATUS_INDEX = 4;

    private final Context mContext;
    private final Handler mHandler;
    private final SensorManager mSensorManager;
    private final StateCallback mCallback;

    /**
     * Set once by ensureInitialized; null when the lookup found nothing, threw, or never ran.
     */
    private Sensor mPrimarySarSensor;
    private Sensor mSecondarySarSensor;
    /**
     * Holds registerListener's return value; isFeatureAvailable and unregister depend on it.
     */
    private boolean mPrimarySarSensorRegistered = false;
    private boolean mSecondarySarSensorRegistered = false;
    private boolean mFeatureEnabled = false;
    /**
     * Latched true on the first ensureInitialized call even if SensorManager is null or the lookup
     * throws, so the lookup is never retried.
     */
    private boolean mInitialized = false;

    /**
     * Last committed channel flags, each SAR_STATUS_FAR or SAR_STATUS_NEAR.
     */
    private int mPrimaryMidRightState = SAR_STATUS_FAR;
    private int mPrimaryMidLeftState = SAR_STATUS_FAR;
    private int mPrimaryTopState = SAR_STATUS_FAR;
    private int mSecondaryBotState = SAR_STATUS_FAR;
    private int mSecondaryBotLeftState = SAR_STATUS_FAR;
    /**
     * False until that sensor's first event, so its first sample counts as a change even when
     * every channel reads far.
     */
    private boolean mHasPrimarySarSample = false;
    private boolean mHasSecondarySarSample = false;
    /**
     * elapsedRealtime of each sensor's latest sample, or 0 when none has arrived.
     */
    private long mPrimarySarLastUpdatedMs = 0L;
    private long mSecondarySarLastUpdatedMs = 0L;

    /**
     * Immutable copy made by getSnapshot, so later events do not alter values a caller already
     * holds.
     */
    public static final class Snapshot {
        public final int primaryMidRightState;
        public final int primaryMidLeftState;
        public final int primaryTopState;
        public final int secondaryBotState;
        public final int secondaryBotLeftState;
        public final boolean hasPrimarySample;
        public final boolean hasSecondarySample;
        public final long primaryLastUpdatedMs;
        public final long secondaryLastUpdatedMs;

        public Snapshot(
                int primaryMidRightState,
                int primaryMidLeftState,
                int primaryTopState,
                int secondaryBotState,
                int secondaryBotLeftState,
                boolean hasPrimarySample,
                boolean hasSecondarySample,
                long primaryLastUpdatedMs,
                long secondaryLastUpdatedMs) {
            this.primaryMidRightState = primaryMidRightState;
            this.primaryMidLeftState = primaryMidLeftState;
            this.primaryTopState = primaryTopState;
            this.secondaryBotState = secondaryBotState;
            this.secondaryBotLeftState = secondaryBotLeftState;
            this.hasPrimarySample = hasPrimarySample;
            this.hasSecondarySample = hasSecondarySample;
            this.primaryLastUpdatedMs = primaryLastUpdatedMs;
            this.secondaryLastUpdatedMs = secondaryLastUpdatedMs;
        }
    }

    /**
     * SensorManager is fetched once here; if it is null, register and unregister return without
     * doing anything.
     */
    public SarSensorState(Context context, Handler handler, StateCallback callback) {
        mContext = context;
        mHandler = handler;
        mCallback = callback;
        mSensorManager = context.getSystemService(SensorManager.class);
    }

    /**
     * A repeat of the current value returns early. Disabling clears the channels and then
     * unregisters, and the unregister may be posted to the handler. Enabling only looks up the
     * sensors and leaves registration to register.
     */
    public void setFeatureEnabled(boolean featureEnabled) {
        if (mFeatureEnabled == featureEnabled) {
            return;
        }
        mFeatureEnabled = featureEnabled;
        if (!featureEnabled) {
            clearRuntimeState();
            unregister();
        } else {
            ensureInitialized();
        }
    }

    public void register() {
        // Re-posts to the handler's thread so the registration flags are written there, the same
        // thread that receives the sensor events.
        if (mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(this::register);
            return;
        }
        // Does nothing while the feature is disabled, so callers may invoke it unconditionally.
        if (!mFeatureEnabled) {
            return;
        }
        ensureInitialized();
        if (mSensorManager == null) {
            return;
        }
        // Each sensor is registered on its own and skipped if already registered, so a second
        // register adds no duplicate. A false return leaves the flag false, and a later register
        // call tries again.
        if (mPrimarySarSensor != null && !mPrimarySarSensorRegistered) {
            try {
                mPrimarySarSensorRegistered = mSensorManager.registerListener(
                        this, mPrimarySarSensor, SensorManager.SENSOR_DELAY_NORMAL, mHandler);
                Log.i(TAG, "registerSarSensor: primary registered=" + mPrimarySarSensorRegistered);
            } catch (Throwable t) {
                Log.e(TAG, "registerSarSensor primary failed", t);
            }
        }
        if (mSecondarySarSensor != null && !mSecondarySarSensorRegistered) {
            try {
                mSecondarySarSensorRegistered = mSensorManager.registerListener(
                        this, mSecondarySarSensor, SensorManager.SENSOR_DELAY_NORMAL, mHandler);
                Log.i(TAG, "registerSarSensor: secondary registered=" + mSecondarySarSensorRegistered);
            } catch (Throwable t) {
                Log.e(TAG, "registerSarSensor secondary failed", t);
            }
        }
    }

    public void unregister() {
        if (mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(this::unregister);
            return;
        }
        if (mSensorManager == null) {
            return;
        }
        try {
            if (mPrimarySarSensorRegistered && mPrimarySarSensor != null) {
                mSensorManager.unregisterListener(this, mPrimarySarSensor);
            }
            if (mSecondarySarSensorRegistered && mSecondarySarSensor != null) {
                mSensorManager.unregisterListener(this, mSecondarySarSensor);
            }
        } catch (Throwable t) {
            Log.e(TAG, "unregisterSarSensor failed", t);
        } finally {
            // This block runs even if unregisterListener throws, so isFeatureAvailable reports
            // false afterwards either way.
            if (mPrimarySarSensorRegistered || mSecondarySarSensorRegistered) {
                Log.i(TAG, "unregisterSarSensor: primary registered="
                        + mPrimarySarSensorRegistered
                        + ", secondary registered="
                        + mSecondarySarSensorRegistered);
            }
            mPrimarySarSensorRegistered = false;
            mSecondarySarSensorRegistered = false;
        }
    }

    /**
     * Resets the channels to the never-sampled state without touching registration. An event
     * arriving afterwards is treated as a first sample and fires the callback. It runs directly on
     * the calling thread.
     */
    public void clearRuntimeState() {
        mHasPrimarySarSample = false;
        mHasSecondarySarSample = false;
        mPrimarySarLastUpdatedMs = 0L;
        mSecondarySarLastUpdatedMs = 0L;
        mPrimaryMidRightState = SAR_STATUS_FAR;
        mPrimaryMidLeftState = SAR_STATUS_FAR;
        mPrimaryTopState = SAR_STATUS_FAR;
        mSecondaryBotState = SAR_STATUS_FAR;
        mSecondaryBotLeftState = SAR_STATUS_FAR;
    }

    /**
     * True only when the feature is enabled and at least one registration succeeded; the
     * snapshot's has-sample flags may still be false.
     */
    public boolean isFeatureAvailable() {
        return mFeatureEnabled
                && (mPrimarySarSensorRegistered || mSecondarySarSensorRegistered);
    }

    public Snapshot getSnapshot() {
        return new Snapshot(
                mPrimaryMidRightState,
                mPrimaryMidLeftState,
                mPrimaryTopState,
                mSecondaryBotState,
                mSecondaryBotLeftState,
                mHasPrimarySarSample,
                mHasSecondarySarSample,
                mPrimarySarLastUpdatedMs,
                mSecondarySarLastUpdatedMs);
    }

    /**
     * unregister may be posted to the handler, while the clearing runs at once on the calling
     * thread.
     */
    public void cleanup() {
        unregister();
        clearRuntimeState();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor is compared by reference with the Sensor objects found in ensureInitialized;
        // events from any other sensor are ignored.
        if (event == null || event.sensor == null || !isTrackedSarSensor(event.sensor)) {
            return;
        }
        float[] sarValues = trimRelevantSarValues(event.sensor, event.values);
        // The callback fires only when the sensor's first sample arrives or one of its channels
        // flips.
        if (updateSarChannelStateIfNeeded(event.sensor, sarValues) && mCallback != null) {
            mCallback.onSarSensorStateChanged();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called from both setFeatureEnabled and register, so the lookup runs on whichever thread
     * first reaches it.
     */
    private void ensureInitialized() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        if (mSensorManager == null) {
            Log.e(TAG, "initSarSensor: SensorManager is null");
            return;
        }
        try {
            mPrimarySarSensor = mSensorManager.getDefaultSensor(TYPE_SAR_PRIMARY);
            mSecondarySarSensor = mSensorManager.getDefaultSensor(TYPE_SAR_SECONDARY);
            logSarSensorDetails("primary", mPrimarySarSensor);
            logSarSensorDetails("secondary", mSecondarySarSensor);
        } catch (Throwable t) {
            Log.e(TAG, "initSarSensor failed", t);
        }
    }

    private boolean isTrackedSarSensor(Sensor sensor) {
        return sensor == mPrimarySarSensor || sensor == mSecondarySarSensor;
    }

    /**
     * Always returns a new array of fixed length for the sensor. For example, three values from
     * the primary sensor yield 12 entries, with indexes 3 to 11 set to 0, which read as far. Null
     * values yield all zeros.
     */
    private float[] trimRelevantSarValues(Sensor sensor, float[] rawValues) {
        int valueCount = sensor == mPrimarySarSensor
                ? PRIMARY_SAR_VALUE_COUNT
                : SECONDARY_SAR_VALUE_COUNT;
        float[] sarValues = new float[valueCount];
        if (rawValues == null) {
            return sarValues;
        }
        System.arraycopy(rawValues, 0, sarValues, 0, Math.min(rawValues.length, valueCount));
        return sarValues;
    }

    /**
     * Stages every field in locals and writes them back only for a tracked sensor, so an unknown
     * sensor leaves the state untouched. Only the event's own sensor's channels and timestamp are
     * replaced. For example, after an all-far primary sample, values with index 0 at 1.0 and
     * indexes 4 and 8 at 0 set mid-right to NEAR and return true.
     */
    private boolean updateSarChannelStateIfNeeded(Sensor sensor, float[] values) {
        int nextPrimaryMidRightState = mPrimaryMidRightState;
        int nextPrimaryMidLeftState = mPrimaryMidLeftState;
        int nextPrimaryTopState = mPrimaryTopState;
        int nextSecondaryBotState = mSecondaryBotState;
        int nextSecondaryBotLeftState = mSecondaryBotLeftState;
        boolean hasPrimarySarSample = mHasPrimarySarSample;
        boolean hasSecondarySarSample = mHasSecondarySarSample;
        long primarySarLastUpdatedMs = mPrimarySarLastUpdatedMs;
        long secondarySarLastUpdatedMs = mSecondarySarLastUpdatedMs;

        // elapsedRealtime keeps counting through deep sleep and does not move with wall-clock
        // changes.
        long now = SystemClock.elapsedRealtime();
        boolean changed;
        if (sensor == mPrimarySarSensor) {
            int midRightState = readSarState(values, PRIMARY_MID_RIGHT_STATUS_INDEX);
            int midLeftState = readSarState(values, PRIMARY_MID_LEFT_STATUS_INDEX);
            int topState = readSarState(values, PRIMARY_TOP_STATUS_INDEX);
            changed = !hasPrimarySarSample
                    || nextPrimaryMidRightState != midRightState
                    || nextPrimaryMidLeftState != midLeftState
                    || nextPrimaryTopState != topState;
            nextPrimaryMidRightState = midRightState;
            nextPrimaryMidLeftState = midLeftState;
            nextPrimaryTopState = topState;
            hasPrimarySarSample = true;
            primarySarLastUpdatedMs = now;
        } else if (sensor == mSecondarySarSensor) {
            int botState = readSarState(values, SECONDARY_BOT_STATUS_INDEX);
            int botLeftState = readSarState(values, SECONDARY_BOT_LEFT_STATUS_INDEX);
            changed = !hasSecondarySarSample
                    || nextSecondaryBotState != botState
                    || nextSecondaryBotLeftState != botLeftState;
            nextSecondaryBotState = botState;
            nextSecondaryBotLeftState = botLeftState;
            hasSecondarySarSample = true;
            secondarySarLastUpdatedMs = now;
        } else {
            return false;
        }

        mPrimaryMidRightState = nextPrimaryMidRightState;
        mPrimaryMidLeftState = nextPrimaryMidLeftState;
        mPrimaryTopState = nextPrimaryTopState;
        mSecondaryBotState = nextSecondaryBotState;
        mSecondaryBotLeftState = nextSecondaryBotLeftState;
        mHasPrimarySarSample = hasPrimarySarSample;
        mHasSecondarySarSample = hasSecondarySarSample;
        mPrimarySarLastUpdatedMs = primarySarLastUpdatedMs;
        mSecondarySarLastUpdatedMs = secondarySarLastUpdatedMs;
        return changed;
    }

    /**
     * Uses exact float comparison, so 0.99, 2.0 or NaN read as far, as do null values and
     * out-of-range indexes.
     */
    private int readSarState(float[] values, int index) {
        if (values == null || index < 0 || index >= values.length) {
            return SAR_STATUS_FAR;
        }
        return values[index] == 1.0f ? SAR_STATUS_NEAR : SAR_STATUS_FAR;
    }

    /**
     * For a missing sensor, the requested type id is chosen from the label, so any label other
     * than "primary" logs the secondary type.
     */
    private void logSarSensorDetails(String label, Sensor sensor) {
        if (sensor == null) {
            Log.e(TAG, "initSarSensor: " + label + " sar sensor not available, type="
                    + ("primary".equals(label) ? TYPE_SAR_PRIMARY : TYPE_SAR_SECONDARY));
            return;
        }
        Log.i(TAG, "initSarSensor: " + label + " available, type=" + sensor.getType()
                + ", wakeUp=" + sensor.isWakeUpSensor());
    }
}
