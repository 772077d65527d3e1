/*
 * Listens for radio power state changes through a TelephonyCallback on the main executor and, when
 * the state goes from ON to UNAVAILABLE, passes a text with the current wall-clock time to
 * BufferingLogManager; one shared instance holds the registration until cleanup.
 */
package com.bytedance.radioservice.modemalarm;

import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Turns modem alarms into buffering-log reports: when the radio becomes unavailable while it was
 * on (the modem restarted or crashed), it asks {@link BufferingLogManager} to report.
 */
public class ModemAlarmTrigger {
    private static final String TAG = "ModemAlarmTrigger";
    private static ModemAlarmTrigger sInstance;

    private final TelephonyManager mTelephonyManager;
    private final RadioPowerListener mListener = new RadioPowerListener();
    /**
     * Starts as unavailable, so a report needs an ON state to be seen first; only the callback, on
     * the main executor, reads and writes it.
     */
    private int mLastRadioPowerState = TelephonyManager.RADIO_POWER_UNAVAILABLE;

    private ModemAlarmTrigger(Context context) {
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        // Without a TelephonyManager nothing is registered and no report is ever sent.
        if (mTelephonyManager != null) {
            mTelephonyManager.registerTelephonyCallback(context.getMainExecutor(), mListener);
        }
    }

    public static synchronized ModemAlarmTrigger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ModemAlarmTrigger(context);
        }
        return sInstance;
    }

    /**
     * Unregisters the listener and drops the instance; a later getInstance builds a new instance
     * that registers again.
     */
    public static synchronized void cleanup() {
        if (sInstance != null && sInstance.mTelephonyManager != null) {
            sInstance.mTelephonyManager.unregisterTelephonyCallback(sInstance.mListener);
        }
        sInstance = null;
    }

    private final class RadioPowerListener extends TelephonyCallback
            implements TelephonyCallback.RadioPowerStateListener {
        @Override
        public void onRadioPowerStateChanged(int state) {
            // The stored state is swapped before the check, so each call compares against the
            // state just before it: ON then UNAVAILABLE reports, while OFF then UNAVAILABLE does
            // not.
            int last = mLastRadioPowerState;
            mLastRadioPowerState = state;
            if (last == TelephonyManager.RADIO_POWER_ON
                    && state == TelephonyManager.RADIO_POWER_UNAVAILABLE) {
                Log.w(TAG, "modem became unavailable while radio was on");
                BufferingLogManager.sendReportBufferingLogMessage(
                        "modem_unavailable time=" + System.currentTimeMillis());
            }
        }
    }
}
