/*
 * Watches touch-panel uevents from two device sources and turns finger down and up on the
 * under-display fingerprint area into command 10 sent through the fingerprint provider, with
 * parameter 1, 2 or 3 for a down and 0 for an up. The constructor looks up the first UDFPS-type
 * sensor and, only if one exists, fetches the power, window and activity services and starts the
 * observer. A down passes only when isFingerprintTp accepts it, which needs a current client on
 * that sensor's scheduler. An accepted down sets a flag and, for an auth or enroll client, takes a
 * timed performance boost. An up is acted on only after an accepted down, and it releases the
 * boost.
 */
package com.android.server.biometrics.sensors.fingerprint.aidl.udfpsdecouple;

import android.app.ActivityManagerInternal;
import android.content.Context;
import android.hardware.biometrics.fingerprint.PointerContext;
import android.os.Binder;
import android.os.PowerManager;
import android.os.UEventObserver;
import android.util.Slog;

import com.android.server.LocalServices;
import com.android.server.biometrics.sensors.BaseClientMonitor;
import com.android.server.biometrics.sensors.SensorList;
import com.android.server.biometrics.sensors.fingerprint.aidl.FingerprintAuthenticationClient;
import com.android.server.biometrics.sensors.fingerprint.aidl.FingerprintEnrollClient;
import com.android.server.biometrics.sensors.fingerprint.aidl.IZteFingerprintProvider;
import com.android.server.biometrics.sensors.fingerprint.aidl.Sensor;
import com.android.server.biometrics.sensors.fingerprint.aidl.SysOptPerfLock;
import com.android.server.wm.IZteWindowManagerInternal;

public class UdfpsDecoupleController {
    private static final String TAG = "UdfpsDecoupleController";

    /**
     * Sentinel for "no UDFPS sensor found"; while mSensorId holds it the observer is never
     * started, so no event handling runs.
     */
    private static final int UDFPS_TYPE_SENSOR_ID_NOT_FOUND = -404;

    /**
     * Match strings passed to startObserving; the constructor registers both, so either touch
     * driver can feed the same handler.
     */
    private static final String TP_WAKEUP_EVENT_PATH = "MODALIAS=platform:synaptics_tcm";
    private static final String TP_WAKEUP_EVENT_NEW_PATH = "MODALIAS=platform:zte_touch";

    /**
     * Keys looked up in each uevent; a key counts as set only when its value equals
     * VALUE_SINGLETAP_TRUE.
     */
    private static final String TP_AREAMEET_DOWN = "areameet_down";
    private static final String TP_AREAMEET_UP = "areameet_up";
    private static final String TP_AOD_AREAMEET_DOWN = "aod_areameet_down";
    /**
     * Extra key read only on an AOD down; only TP_POWER_STATUS_AOD changes the command parameter,
     * and the other two status values are not compared anywhere.
     */
    private static final String TP_POWER_STATUS = "TP_POWER_STATUS";
    private static final String TP_POWER_STATUS_OFF = "1";
    private static final String TP_POWER_STATUS_ON = "2";
    private static final String TP_POWER_STATUS_AOD = "3";
    private static final String VALUE_SINGLETAP_FALSE = "false";
    private static final String VALUE_SINGLETAP_TRUE = "true";
    /**
     * Command id and its parameters for setFpTestCmd: 0 for up, 1 for a down on an interactive
     * screen, 2 for an AOD down reported in AOD power state, 3 for an AOD down in any other state.
     */
    private static final int TP_TOUCH_DOWN_UP_CMD = 10;
    private static final int TP_TOUCH_UP_PARAM = 0;
    private static final int TP_TOUCH_ON_DOWN_PARAM = 1;
    private static final int TP_TOUCH_AOD_DOWN_PARAM = 2;
    private static final int TP_TOUCH_OFF_DOWN_PARAM = 3;
    // Boost held from a finger down on the sensor (auth or enroll running) until its up.
    private static final int PERF_HINT_TOUCH_DOWN = 1;
    private static final int PERF_TYPE_TOUCH_DOWN = 0;
    private static final int PERF_TOUCH_DOWN_MS = 1000;

    private static final PointerContext sPointerContext = new PointerContext();

    static {
        sPointerContext.x = 0.0F;
        sPointerContext.y = 0.0F;
        sPointerContext.minor = 0.0F;
        sPointerContext.major = 0.0F;
    }

    private final Context mContext;
    private final int mSensorId;
    private final IZteFingerprintProvider mFingerprintProvider;
    private final SensorList<Sensor> mFingerprintSensors;
    private Binder mFpPerfBinder = new Binder();
    private final SysOptPerfLock mPerfLock = new SysOptPerfLock();
    /**
     * These stay null when no UDFPS sensor is found or a lookup in the constructor throws;
     * isFingerprintTp treats a null power manager as a non-interactive screen.
     */
    private PowerManager mPowerManager;
    private IZteWindowManagerInternal mWmInternal;
    private ActivityManagerInternal mAmInternal;

    public UdfpsDecoupleController(Context context, IZteFingerprintProvider fingerprintProvider,
            SensorList<Sensor> fingerprintSensors) {
        mContext = context;
        mFingerprintProvider = fingerprintProvider;
        mFingerprintSensors = fingerprintSensors;
        // This must come after mFingerprintSensors is assigned, because the lookup iterates that
        // list.
        mSensorId = getUdfpsTypeSensorId();
        if (mSensorId != UDFPS_TYPE_SENSOR_ID_NOT_FOUND) {
            try {
                mPowerManager = mContext.getSystemService(PowerManager.class);
                mWmInternal = LocalServices.getService(IZteWindowManagerInternal.class);
                mAmInternal = LocalServices.getService(ActivityManagerInternal.class);
                // Instance field initializers run before the constructor body, so
                // mTPWakeupObserver already exists here even though it is declared below.
                mTPWakeupObserver.startObserving(TP_WAKEUP_EVENT_NEW_PATH);
                mTPWakeupObserver.startObserving(TP_WAKEUP_EVENT_PATH);
                Slog.i(TAG, "mTPWakeupObserver start");
            } catch (Exception e) {
                Slog.e(TAG, "mTPWakeupObserver start error! e=" + e);
            }
        }
    }

    private final UEventObserver mTPWakeupObserver = new UEventObserver() {
        // Set by an accepted down and cleared by the next up, so an up without a matching accepted
        // down sends no command and releases nothing.
        private boolean mAreameetDown = false;
        @Override
        public void onUEvent(UEvent event) {
            if (event == null) {
                return;
            }
            try {
                String eventKey = getTrueKey(event);
                Slog.d(TAG, "onUEvent eventKey = " + eventKey);
                // An event with none of the three keys set to true gives an empty key, which
                // matches no case and is ignored.
                switch (eventKey) {
                    case TP_AREAMEET_DOWN:
                        handleAreameetDown();
                        break;
                    case TP_AREAMEET_UP:
                        handleAreameetUp();
                        break;
                    case TP_AOD_AREAMEET_DOWN:
                        handleAodAreameetDown(event.get(TP_POWER_STATUS));
                        break;
                }
            } catch (Exception e) {
                Slog.w(TAG, "mTPWakeupObserver $ onUEvent: Warning! event=" + event + " e=" + e);
            }
        }
        // Keys are tested in a fixed priority: areameet_down, then aod_areameet_down, then
        // areameet_up. If several are true, the first one wins.
        private String getTrueKey(UEvent event) {
            String trueKey = "";
            if (VALUE_SINGLETAP_TRUE.equals(event.get(TP_AREAMEET_DOWN))) {
                trueKey = TP_AREAMEET_DOWN;
            } else if (VALUE_SINGLETAP_TRUE.equals(event.get(TP_AOD_AREAMEET_DOWN))) {
                trueKey = TP_AOD_AREAMEET_DOWN;
            } else if (VALUE_SINGLETAP_TRUE.equals(event.get(TP_AREAMEET_UP))) {
                trueKey = TP_AREAMEET_UP;
            }
            return trueKey;
        }

        // Takes the touch-down performance boost for a current auth or enroll client before
        // sending the on-screen down command (parameter 1). Other client types still get the
        // command.
        private void handleAreameetDown() {
            if (!isFingerprintTp(TP_AREAMEET_DOWN)) return;
            mAreameetDown = true;
            Slog.i(TAG, "mTPWakeupObserver $ onUEvent: areameet_down, onPointerDown");
            BaseClientMonitor client = mFingerprintSensors.get(mSensorId)
                    .getScheduler().getCurrentClient();
            if (client instanceof FingerprintAuthenticationClient) {
                mPerfLock.acquireType(PERF_HINT_TOUCH_DOWN, PERF_TYPE_TOUCH_DOWN, PERF_TOUCH_DOWN_MS);
            } else if (client instanceof FingerprintEnrollClient) {
                mPerfLock.acquireType(PERF_HINT_TOUCH_DOWN, PERF_TYPE_TOUCH_DOWN, PERF_TOUCH_DOWN_MS);
            }
            mFingerprintProvider.setFpTestCmd(TP_TOUCH_DOWN_UP_CMD,
                    TP_TOUCH_ON_DOWN_PARAM);
        }

        // isFingerprintTp accepts this key whenever there is a current client, even if the screen
        // is interactive and no icon is showing. A missing TP_POWER_STATUS value fails the equals
        // test and selects parameter 3.
        private void handleAodAreameetDown(String tpPowerStatus) {
            if (!isFingerprintTp(TP_AOD_AREAMEET_DOWN)) return;
            mAreameetDown = true;
            Slog.i(TAG, "mTPWakeupObserver $ onUEvent: aod_areameet_down, onPointerDown");
            BaseClientMonitor client = mFingerprintSensors.get(mSensorId)
                    .getScheduler().getCurrentClient();
            if (client instanceof FingerprintAuthenticationClient) {
                mPerfLock.acquireType(PERF_HINT_TOUCH_DOWN, PERF_TYPE_TOUCH_DOWN, PERF_TOUCH_DOWN_MS);
            } else if (client instanceof FingerprintEnrollClient) {
                mPerfLock.acquireType(PERF_HINT_TOUCH_DOWN, PERF_TYPE_TOUCH_DOWN, PERF_TOUCH_DOWN_MS);
            }

            if (TP_POWER_STATUS_AOD.equals(tpPowerStatus)) {
                mFingerprintProvider.setFpTestCmd(TP_TOUCH_DOWN_UP_CMD,
                        TP_TOUCH_AOD_DOWN_PARAM);
            } else {
                mFingerprintProvider.setFpTestCmd(TP_TOUCH_DOWN_UP_CMD,
                        TP_TOUCH_OFF_DOWN_PARAM);
            }
        }

        // release runs after any accepted down, even one whose client was neither auth nor enroll
        // and so took no boost.
        private void handleAreameetUp() {
            if (!mAreameetDown) return;
            mAreameetDown = false;
            mPerfLock.release(TP_AREAMEET_UP);
            Slog.i(TAG, "mTPWakeupObserver $ onUEvent: areameet_up, onPointerUp");
            mFingerprintProvider.setFpTestCmd(TP_TOUCH_DOWN_UP_CMD,
                    TP_TOUCH_UP_PARAM);
        }
    };

    /**
     * Scans the sensors in index order and returns the key of the first one whose properties
     * report any UDFPS type. An empty list or an exception during the scan yields the sentinel.
     */
    private int getUdfpsTypeSensorId() {
        try {
            for (int i = 0; i < mFingerprintSensors.size(); i++) {
                if (mFingerprintSensors.valueAt(i).getSensorProperties().isAnyUdfpsType()) {
                    Slog.i(TAG, "getUdfpsTypeSensorId " + mFingerprintSensors.keyAt(i));
                    return mFingerprintSensors.keyAt(i);
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "getUdfpsTypeSensorId: exp!", e);
        }
        return UDFPS_TYPE_SENSOR_ID_NOT_FOUND;
    }

    /**
     * A lookup failure, for example no sensor stored under mSensorId, counts as having no client.
     */
    private boolean hasCurrentClient() {
        BaseClientMonitor client = null;
        try {
            client = mFingerprintSensors.get(mSensorId).getScheduler().getCurrentClient();
        } catch (Exception e) {
            Slog.e(TAG, "hasCurrentClient: exp!", e);
            return false;
        }
        return client != null;
    }

    /**
     * A null current client throws inside the try and gives -1, the same result as a failed
     * lookup.
     */
    private long getCurrentClientRequestId() {
        try {
            BaseClientMonitor client = mFingerprintSensors.get(mSensorId).getScheduler().getCurrentClient();
            return client.getRequestId();
        } catch (Exception e) {
            Slog.e(TAG, "getCurrentClientRequestId: exp!", e);
            return -1;
        }
    }

    /**
     * Decides whether a touch belongs to the fingerprint area. It needs a current client first. It
     * then accepts an AOD key at once, otherwise accepts when the screen is not interactive, and
     * otherwise accepts only when the sensor icon is showing. An exception in these checks falls
     * through to false.
     */
    private boolean isFingerprintTp(String fp) {
        if (!hasCurrentClient()) return false;
        try {
            if (TP_AOD_AREAMEET_DOWN.equals(fp)) {
                Slog.i(TAG, "isFingerprintTp: T [" + fp + "] aod");
                return true;
            }
            if (mPowerManager == null || !mPowerManager.isInteractive()) {
                Slog.i(TAG, "isFingerprintTp: T [" + fp + "] power not interactive");
                return true;
            }
            if (mWmInternal != null && mWmInternal.isFingerprintSensorIconShowing()) {
                Slog.i(TAG, "isFingerprintTp: T [" + fp + "] icon shown");
                return true;
            }
        } catch (Exception e) {
            Slog.e(TAG, "isFingerprintTp: exp!", e);
        }
        Slog.i(TAG, "isFingerprintTp: F [" + fp + "] power is interactive and fingerprint icon not shown");
        return false;
    }
}
