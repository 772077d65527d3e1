/*
 * Turns platform broadcasts, a settings observer, display changes and the step counter sensor into
 * calls on the bus's package-private notify methods. start registers every callback with one
 * main-looper Handler, and stop unregisters them. Both are synchronized and guarded by mStarted,
 * so a repeated call does nothing. Airplane mode is seeded into RadioOffTracker at start, and each
 * later change reaches the tracker before the bus. Rotation is the only value kept here; it is
 * used to drop display changes that leave the rotation the same.
 */
package com.bytedance.radioservice.listener;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.bytedance.radioservice.sns.RadioOffTracker;

/**
 * The device sources of the bus: the screen, battery, airplane-mode, Bluetooth and A/B cellular
 * config broadcasts, the default display's rotation, the sleep_mode_state setting and the step
 * counter. Airplane mode is also handed to {@link RadioOffTracker}.
 */
final class DeviceStateSource {
    private static final String TAG = "DeviceStateSource";
    /** Settings.Global key of the sleep mode (1 on, 0 off); see MindSyncInternalConstants. */
    static final String GLOBAL_SLEEP_MODE_STATE = "sleep_mode_state";
    /**
     * The cloud A/B config broadcast; its extras (feature, path or attachment, is_enable, data)
     * go to the subscribers as the Intent itself.
     */
    static final String ACTION_AB_CELLULAR_SNS_CONFIG =
            "com.bytedance.radioservice.AB_CELLULAR_SNS_CONFIG";

    private final Context mContext;
    private final RadioServiceListener mBus;
    /**
     * Shared by every registration in start, so the receivers, the observer, the display listener
     * and the sensor listener all run on the main thread and never overlap each other.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DisplayManager mDisplayManager;
    private final SensorManager mSensorManager;
    /**
     * Starts at -1, outside Display.getRotation's range of 0 to 3, so the first updateRotation
     * always notifies.
     */
    private int mRotation = -1;
    /**
     * Guards against a second registration or unregistration; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mStarted;

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mBus.notifyScreenStateChanged(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mBus.notifyScreenStateChanged(false);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Gives a percentage by integer division: level 45 at scale 50 gives 90, and level
                // 1 at scale 3 gives 33. A missing level, or a scale of 0 or less, sends -1
                // instead of dividing.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                mBus.notifyBatteryChanged(level >= 0 && scale > 0 ? level * 100 / scale : -1);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // An absent extra reads as off. The tracker is told first, with the wall-clock
                // time, so its record is updated before bus subscribers react.
                boolean on = intent.getBooleanExtra("state", false);
                RadioOffTracker.getInstance().onObservedSystemAirplaneModeChanged(on,
                        System.currentTimeMillis());
                mBus.notifyAirplaneModeChanged(on);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Passes the raw adapter state, or BluetoothAdapter.ERROR when the extra is
                // absent.
                mBus.notifyBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR));
            }
        }
    };

    private final BroadcastReceiver mAbConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole Intent is the payload; nothing is parsed or checked here beyond the sender
            // permission set at registration.
            mBus.notifyAbCellularSnsConfig(intent);
        }
    };

    private final ContentObserver mSleepModeObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Rereads the setting on each change. Only exactly 1 counts as on, so an unset key
            // (default 0) or any other value sends false.
            mBus.notifySleepModeChanged(Settings.Global.getInt(mContext.getContentResolver(),
                    GLOBAL_SLEEP_MODE_STATE, 0) == 1);
        }
    };

    private final DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    // Other displays are ignored, and updateRotation also drops default-display
                    // changes that keep the same rotation.
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        updateRotation();
                    }
                }
            };

    private final SensorEventListener mStepListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The step counter reports the total since boot as a float; the cast truncates it to
            // an int.
            mBus.notifyStepCountChanged((int) event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    DeviceStateSource(Context context, RadioServiceListener bus) {
        mContext = context;
        mBus = bus;
        mDisplayManager = context.getSystemService(DisplayManager.class);
        mSensorManager = context.getSystemService(SensorManager.class);
    }

    synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Seeds the tracker with the current setting before the receiver is registered, so the
        // change broadcasts that follow have a baseline.
        RadioOffTracker.getInstance().initCurrentSystemAirplaneMode(
                Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) == 1,
                System.currentTimeMillis());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registering for the sticky battery broadcast delivers the current battery intent right
        // away, so subscribers get a level shortly after start.
        mContext.registerReceiver(mSystemReceiver, filter, null, mHandler,
                Context.RECEIVER_NOT_EXPORTED);
        // The A/B config comes from another app; only a sender that may write the device's
        // config flags (WRITE_DEVICE_CONFIG) is taken.
        mContext.registerReceiver(mAbConfigReceiver,
                new IntentFilter(ACTION_AB_CELLULAR_SNS_CONFIG),
                Manifest.permission.WRITE_DEVICE_CONFIG, mHandler, Context.RECEIVER_EXPORTED);
        // With false, only this exact key's URI is watched. No value is sent at start; the first
        // notify comes with the first change.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(GLOBAL_SLEEP_MODE_STATE), false, mSleepModeObserver);
        if (mDisplayManager != null) {
            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
            // Sends the current rotation once, because the listener fires only on later changes.
            updateRotation();
        }
        Sensor stepCounter = mSensorManager == null
                ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The short-circuit means mSensorManager is non-null whenever stepCounter is. A missing
        // sensor or a refused registration is only logged.
        if (stepCounter == null || !mSensorManager.registerListener(mStepListener, stepCounter,
                SensorManager.SENSOR_DELAY_NORMAL, mHandler)) {
            Log.w(TAG, "no step counter");
        }
    }

    synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // Each registration made in start is undone here.
        mContext.unregisterReceiver(mSystemReceiver);
        mContext.unregisterReceiver(mAbConfigReceiver);
        mContext.getContentResolver().unregisterContentObserver(mSleepModeObserver);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mStepListener);
        }
    }

    /** Notifies the default display's rotation when it differs from the last one seen. */
    private void updateRotation() {
        Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // A missing default display skips the update and leaves mRotation unchanged.
        if (display == null || display.getRotation() == mRotation) {
            return;
        }
        mRotation = display.getRotation();
        mBus.notifyScreenRotationChanged(mRotation);
    }
}
