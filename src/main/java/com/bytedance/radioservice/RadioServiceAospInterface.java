package com.bytedance.radioservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.sns.RadioOffTracker;

/**
 * Manages RadioService's AOSP radio-control code in one place: full airplane
 * mode, radio power and the NR bit of the preferred network type. Radio power
 * changes are also reported to
 * {@link com.bytedance.radioservice.sns.RadioOffTracker}.
 */
public final class RadioServiceAospInterface {

    /**
     * Initialized only by the first init() call; later calls keep the instance and ignore their
     * context.
     */
    private static final String TAG = "RadioServiceAospInterface";

    /** Delay before reEnableNR() restores the original bitmask (ms). */
    private static final int RE_ENABLE_NR_DELAY_MS = 100;

    /**
     * volatile is needed for the double-checked locking in init(), so other threads never see a
     * half-built instance.
     */
    private static volatile RadioServiceAospInterface sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final TelephonyManager mTelephonyManager;

    private RadioServiceAospInterface(Context context) {
        // The application context is kept so that this process-wide singleton does not hold on to
        // a shorter-lived Activity or Service context.
        mContext = context.getApplicationContext();
        mTelephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager is tolerated here. setRadioPower() then returns false instead of
        // throwing.
        if (mTelephonyManager == null) {
            Log.e(TAG, "TelephonyManager is null; radio power control may not work");
        }
    }

    /**
     * Must run before getInstance(). Only the first call builds the instance, and a later context
     * is ignored.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (RadioServiceAospInterface.class) {
                if (sInstance == null) {
                    sInstance = new RadioServiceAospInterface(context);
                }
            }
        }
    }

    /**
     * Throws rather than returning null, so a missing init() fails at the caller.
     */
    public static RadioServiceAospInterface getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(TAG + " not initialized");
        }
        return sInstance;
    }

    /**
     * Use TelephonyManager to turn the radio on or off.
     *
     * @return true when the call succeeds; false when TelephonyManager is missing
     *         or an exception is thrown.
     */
    public boolean setRadioPower(boolean turnOn) {
        if (mTelephonyManager == null) {
            Log.e(TAG, "setRadioPower skipped: TelephonyManager is null");
            return false;
        }
        try {
            // The time is taken before the TelephonyManager call and passed to the tracker with
            // the new off state.
            long nowMs = System.currentTimeMillis();
            // The tracker is updated only when the TelephonyManager call returns without throwing.
            // It receives true for off.
            if (turnOn) {
                // Clearing lifts only the USER power-off reason. A power-off held for any other
                // reason keeps the radio off.
                mTelephonyManager.clearRadioPowerOffForReason(
                        TelephonyManager.RADIO_POWER_REASON_USER);
                Log.d(TAG, "Radio power ON via TelephonyManager");
            } else {
                mTelephonyManager.requestRadioPowerOffForReason(
                        TelephonyManager.RADIO_POWER_REASON_USER);
                Log.d(TAG, "Radio power OFF via TelephonyManager");
            }
            // Update the SNS compatibility-layer state together with the public API call.
            RadioOffTracker.getInstance().onApiRadioOffStateChanged(!turnOn, nowMs);
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "setRadioPower SecurityException", e);
            return false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "setRadioPower IllegalStateException", e);
            return false;
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "setRadioPower UnsupportedOperationException", e);
            return false;
        }
    }

    /**
     * Go through the AOSP Settings global database plus an airplane-mode broadcast
     * to turn the airplane-mode UI icon on or off.
     */
    public boolean setAirplaneModeWithIcon(boolean enabled) {
        try {
            // The setting is written before the broadcast, so receivers that read AIRPLANE_MODE_ON
            // see the new value. Radio power is not changed here.
            Settings.Global.putInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,
                    enabled ? 1 : 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The "state" extra carries the new mode as a boolean.
            intent.putExtra("state", enabled);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
            Log.d(TAG, "Airplane mode " + (enabled ? "ON" : "OFF") + " via Settings + broadcast");
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "setAirplaneModeWithIcon SecurityException", e);
            return false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "setAirplaneModeWithIcon IllegalStateException", e);
            return false;
        } catch (Throwable e) {
            Log.e(TAG, "setAirplaneModeWithIcon Exception", e);
            return false;
        }
    }

    /**
     * Use radio power only to switch airplane mode. Do not touch the AOSP
     * system icon.
     */
    public boolean setAirplaneModeWithoutIcon(boolean enabled) {
        // Inverted on purpose: airplane mode on means radio off. The setting and the icon stay
        // unchanged.
        boolean ok = setRadioPower(!enabled);
        Log.d(TAG, "Airplane mode " + (enabled ? "ON" : "OFF")
                + " via radio power only, ok=" + ok);
        return ok;
    }

    /**
     * AOSP fallback: if the default data subscription's preferred network type
     * bitmask contains NR, clear the NR bit and restore the original bitmask
     * after a short delay to force NR to reconnect.
     */
    public void reEnableNR() {
        if (mContext == null) {
            Log.e(TAG, "reEnableNR failed: context is null");
            return;
        }
        try {
            // Only the default data subscription is toggled.
            final int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            final TelephonyManager subTelephonyManager =
                    ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                            .createForSubscriptionId(subId);

            if (subTelephonyManager == null) {
                Log.e(TAG, "reEnableNR failed: TelephonyManager is null");
                return;
            }

            // Example: if the value holds NR plus LTE, the first write drops only the NR bit. The
            // restore then writes back this captured value exactly.
            final long value = subTelephonyManager.getPreferredNetworkTypeBitmask();
            if ((value & TelephonyManager.NETWORK_TYPE_BITMASK_NR)
                    == TelephonyManager.NETWORK_TYPE_BITMASK_NR) {
                subTelephonyManager.setPreferredNetworkTypeBitmask(
                        value & ~TelephonyManager.NETWORK_TYPE_BITMASK_NR);
                // Runs on the main looper after RE_ENABLE_NR_DELAY_MS (100 ms). A change made in
                // that window is overwritten. Nothing is scheduled when NR was not set.
                mHandler.postDelayed(() -> {
                    try {
                        subTelephonyManager.setPreferredNetworkTypeBitmask(value);
                    } catch (Exception e) {
                        // If the restore fails, the bitmask is left without NR.
                        Log.e(TAG, "reEnableNR restore failed: " + e);
                    }
                }, RE_ENABLE_NR_DELAY_MS);
            }
        } catch (Exception e) {
            Log.e(TAG, "reEnableNR failed: " + e);
        }
    }

    /**
     * Add the NR bit back to the preferred network type bitmask of every active
     * modem slot where it is missing.
     */
    public void resetNetworkTypeNrBitmask() {
        if (mContext == null) {
            Log.e(TAG, "resetNetworkTypeNrBitmask failed: context is null");
            return;
        }

        final int simNumber = TelephonyManager.getDefault().getActiveModemCount();
        // Slots run from 0 to count-1. A failure on one slot is logged and the loop moves on to
        // the next.
        for (int slotIndex = 0; slotIndex < simNumber; slotIndex++) {
            try {
                int subId = SubscriptionManager.getSubscriptionId(slotIndex);
                final TelephonyManager subTelephonyManager =
                        ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                                .createForSubscriptionId(subId);

                if (subTelephonyManager == null) {
                    Log.e(TAG, "resetNetworkTypeNrBitmask failed: TelephonyManager is null");
                    // break also skips every remaining slot, not just this one.
                    break;
                }

                long value = subTelephonyManager.getPreferredNetworkTypeBitmask();
                // NR is added with OR, so the other bits are kept. Nothing is written when NR is
                // already present.
                if ((value & TelephonyManager.NETWORK_TYPE_BITMASK_NR)
                        != TelephonyManager.NETWORK_TYPE_BITMASK_NR) {
                    subTelephonyManager.setPreferredNetworkTypeBitmask(
                            value | TelephonyManager.NETWORK_TYPE_BITMASK_NR);
                }
            } catch (Exception e) {
                Log.e(TAG, "resetNetworkTypeNrBitmask failed: " + e);
            }
        }
    }
}
