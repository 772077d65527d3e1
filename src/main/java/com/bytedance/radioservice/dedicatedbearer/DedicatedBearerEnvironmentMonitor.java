/*
 * Watches system broadcasts for default data subscription (DDS) changes and for airplane mode
 * being switched on, and reports both to a Listener on the thread of the supplied handler. start
 * seeds the current DDS and registers the receiver once, and cleanup unregisters it. The first
 * valid DDS is only recorded, so onDdsChanged fires only when one valid subscription replaces
 * another.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SubscriptionManager;
import android.util.Log;

final class DedicatedBearerEnvironmentMonitor {
    interface Listener {
        void onDdsChanged();

        void onAirplaneModeEnabled();
    }

    private static final String TAG = "DBear_EnvironmentMonitor";

    private final Context mContext;
    private final Handler mHandler;
    private final Listener mListener;
    /**
     * Last valid DDS seen; it starts invalid so the first valid broadcast becomes a baseline
     * rather than a change.
     */
    private int mDefaultDataSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                // Only the switch to airplane mode on is reported; a missing state extra defaults
                // to false and counts as off.
                if (intent.getBooleanExtra("state", false) && mListener != null) {
                    Log.i(TAG, "airplane mode enabled");
                    mListener.onAirplaneModeEnabled();
                }
                return;
            }

            final int newSubId = resolveDefaultDataSubId(intent);
            // Invalid ids are dropped without touching mDefaultDataSubId, so a later valid id is
            // compared against the last valid one.
            if (!SubscriptionManager.isValidSubscriptionId(newSubId)) {
                Log.i(TAG, "ignore invalid DDS broadcast oldSubId=" + mDefaultDataSubId
                        + " newSubId=" + newSubId);
                return;
            }
            if (newSubId == mDefaultDataSubId) {
                Log.d(TAG, "ignore duplicate DDS broadcast subId=" + newSubId);
                return;
            }

            final int oldSubId = mDefaultDataSubId;
            mDefaultDataSubId = newSubId;
            // Example: start finds no valid DDS, then a broadcast brings sub 2, which is stored
            // with no callback; a later broadcast with sub 3 fires onDdsChanged.
            if (!SubscriptionManager.isValidSubscriptionId(oldSubId)) {
                Log.i(TAG, "record initial valid DDS subId=" + newSubId);
                return;
            }

            Log.i(TAG, "DDS changed oldSubId=" + oldSubId + " newSubId=" + newSubId);
            if (mListener != null) {
                mListener.onDdsChanged();
            }
        }
    };

    DedicatedBearerEnvironmentMonitor(Context context, Handler handler, Listener listener) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mListener = listener;
    }

    private static int resolveDefaultDataSubId(Intent intent) {
        // Prefers the subscription index carried by the broadcast and falls back to querying the
        // current default when that extra is absent.
        if (intent != null && intent.hasExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX)) {
            return intent.getIntExtra(
                    SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                    SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        }
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    void start() {
        // Refreshes the baseline on every call, even when the receiver is already registered.
        mDefaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        Log.i(TAG,
                "start policy=DDS_CHANGE_OR_AIRPLANE defaultDataSubId="
                        + mDefaultDataSubId);
        if (mReceiverRegistered) {
            return;
        }

        final IntentFilter filter =
                new IntentFilter("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        try {
            // The receiver runs on the thread of mHandler, so listener calls and mDefaultDataSubId
            // updates happen there; a failed registration leaves mReceiverRegistered false, so a
            // later start tries again.
            mContext.registerReceiver(mReceiver, filter, null, mHandler, Context.RECEIVER_EXPORTED);
            mReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.e(TAG, "register DDS receiver failed", error);
        }
    }

    void cleanup() {
        if (!mReceiverRegistered) {
            return;
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (RuntimeException error) {
            Log.w(TAG, "unregister DDS receiver failed", error);
        } finally {
            // Reset even if unregister throws, so start can register again.
            mReceiverRegistered = false;
        }
    }
}
