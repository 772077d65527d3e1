/*
 * Connects platform telephony events to the RadioServiceListener bus. start registers the SIM
 * broadcast receiver and a device-wide callback for data subscription and call state. It also adds
 * a subscriptions listener, per-slot callbacks and a data-enabled callback on the current data
 * subscription; stop undoes all of these. Per-slot callbacks are keyed by SIM slot and rebuilt
 * when the slot-to-subscription mapping changes. The data-enabled callback moves whenever the
 * device callback reports a new data subscription. Everything runs on the main executor, and
 * start, stop and both update methods synchronize on the instance, with mStarted making late
 * updates after stop do nothing.
 */
package com.bytedance.radioservice.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bytedance.radioservice.sns.common.HstSafetyGuard;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The telephony sources of the bus: a TelephonyCallback per SIM slot (service state, signal
 * strength, allowed network types), one on the device (active data subscription, call state),
 * one on the data subscription (data enabled), and the SIM and SIM-application state broadcasts.
 * Slot callbacks follow the active subscriptions.
 */
final class TelephonyStateSource {
    private static final String TAG = "TelephonyStateSource";
    /** The SIM state broadcast and its state extra ("ABSENT", "READY", "LOADED"...). */
    static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * When a SIM state broadcast lacks this extra, nothing is sent to the bus.
     */
    static final String EXTRA_SIM_STATE = "ss";

    private final Context mContext;
    private final RadioServiceListener mBus;
    private final Executor mExecutor;
    private final TelephonyManager mTelephonyManager;
    private final SubscriptionManager mSubscriptionManager;
    /**
     * Keyed by SIM slot index; only callbacks whose register succeeded are stored, each tied to
     * the subscription it was created for.
     */
    private final SparseArray<SlotCallback> mSlotCallbacks = new SparseArray<>();
    private final DeviceCallback mDeviceCallback = new DeviceCallback();
    /**
     * Null while stopped or when no valid data subscription exists; otherwise registered on its
     * own mSubId.
     */
    private DataEnabledCallback mDataEnabledCallback;
    /**
     * Makes repeated start or stop calls no-ops and turns the update methods into no-ops after
     * stop.
     */
    private boolean mStarted;

    private final SubscriptionManager.OnSubscriptionsChangedListener mSubscriptionsListener =
            new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    // Runs on mExecutor; a call arriving after stop returns early inside
                    // updateSlotCallbacks.
                    updateSlotCallbacks();
                }
            };

    private final BroadcastReceiver mSimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int slot = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX,
                    SubscriptionManager.INVALID_SIM_SLOT_INDEX);
            // A broadcast without a slot extra gets INVALID_SIM_SLOT_INDEX, which is negative, and
            // is dropped.
            if (slot < 0) {
                Log.w(TAG, "SIM broadcast without slot: " + intent.getAction());
                return;
            }
            if (ACTION_SIM_STATE_CHANGED.equals(intent.getAction())) {
                String state = intent.getStringExtra(EXTRA_SIM_STATE);
                if (state != null) {
                    mBus.notifySimStateChanged(slot, state);
                }
            } else if (TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED.equals(
                    intent.getAction())) {
                // A missing state extra is passed on as SIM_STATE_UNKNOWN.
                mBus.notifySimApplicationStateChanged(slot, intent.getIntExtra(
                        TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_UNKNOWN));
            }
        }
    };

    TelephonyStateSource(Context context, RadioServiceListener bus) {
        mContext = context;
        mBus = bus;
        // The main executor delivers every telephony callback and the subscriptions listener on
        // the main thread.
        mExecutor = context.getMainExecutor();
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        mSubscriptionManager = context.getSystemService(SubscriptionManager.class);
    }

    synchronized void start() {
        if (mStarted) {
            return;
        }
        // Must be set before the two update calls at the end, since both do nothing useful while
        // mStarted is false.
        mStarted = true;
        IntentFilter filter = new IntentFilter(ACTION_SIM_STATE_CHANGED);
        filter.addAction(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED);
        // Not exported, so other apps cannot deliver these actions to this receiver.
        mContext.registerReceiver(mSimReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        if (mTelephonyManager != null) {
            mTelephonyManager.registerTelephonyCallback(mExecutor, mDeviceCallback);
        }
        if (mSubscriptionManager != null) {
            mSubscriptionManager.addOnSubscriptionsChangedListener(mExecutor,
                    mSubscriptionsListener);
        }
        // Builds slot callbacks from the current subscriptions right away instead of waiting for
        // the first change event.
        updateSlotCallbacks();
        // Places the data-enabled callback on the current default data subscription; later moves
        // come from onActiveDataSubscriptionIdChanged.
        updateDataEnabledCallback(SubscriptionManager.getActiveDataSubscriptionId());
    }

    synchronized void stop() {
        if (!mStarted) {
            return;
        }
        // Cleared first so the update call at the end only unregisters and registers nothing new.
        mStarted = false;
        mContext.unregisterReceiver(mSimReceiver);
        if (mSubscriptionManager != null) {
            mSubscriptionManager.removeOnSubscriptionsChangedListener(mSubscriptionsListener);
        }
        if (mTelephonyManager != null) {
            mTelephonyManager.unregisterTelephonyCallback(mDeviceCallback);
        }
        for (int i = 0; i < mSlotCallbacks.size(); i++) {
            mSlotCallbacks.valueAt(i).unregister();
        }
        mSlotCallbacks.clear();
        updateDataEnabledCallback(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
    }

    /** Moves each slot's callback to the slot's current subscription. */
    private synchronized void updateSlotCallbacks() {
        if (!mStarted || mSubscriptionManager == null) {
            return;
        }
        SparseIntArray subIdBySlot = new SparseIntArray();
        List<SubscriptionInfo> infos = mSubscriptionManager.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                // Subscriptions with a negative slot index are skipped, so only slot-backed
                // subscriptions get callbacks.
                if (info.getSimSlotIndex() >= 0) {
                    subIdBySlot.put(info.getSimSlotIndex(), info.getSubscriptionId());
                }
            }
        }
        // Runs backwards so removeAt does not shift entries not yet visited.
        for (int i = mSlotCallbacks.size() - 1; i >= 0; i--) {
            SlotCallback callback = mSlotCallbacks.valueAt(i);
            if (subIdBySlot.get(callback.mSlot, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                    != callback.mSubId) {
                callback.unregister();
                mSlotCallbacks.removeAt(i);
            }
        }
        for (int i = 0; i < subIdBySlot.size(); i++) {
            int slot = subIdBySlot.keyAt(i);
            if (mSlotCallbacks.get(slot) == null) {
                SlotCallback callback = new SlotCallback(slot, subIdBySlot.valueAt(i));
                // On failure the slot stays unmapped, so the next subscription change retries it.
                if (callback.register()) {
                    mSlotCallbacks.put(slot, callback);
                }
            }
        }
    }

    /** Data enabled is followed on the data subscription only. */
    private synchronized void updateDataEnabledCallback(int ddsSubId) {
        if (mDataEnabledCallback != null) {
            if (mStarted && mDataEnabledCallback.mSubId == ddsSubId) {
                return;
            }
            // Unregistered through the per-subscription TelephonyManager it was registered on, not
            // the device-wide one.
            mDataEnabledCallback.mTelephonyManager.unregisterTelephonyCallback(
                    mDataEnabledCallback);
            mDataEnabledCallback = null;
        }
        TelephonyManager tm = mStarted && SubscriptionManager.isValidSubscriptionId(ddsSubId)
                ? forSubscription(ddsSubId) : null;
        if (tm != null) {
            mDataEnabledCallback = new DataEnabledCallback(tm, ddsSubId);
            tm.registerTelephonyCallback(mExecutor, mDataEnabledCallback);
        }
    }

    private TelephonyManager forSubscription(int subId) {
        // Null only when the TelephonyManager system service is unavailable.
        return mTelephonyManager == null ? null : mTelephonyManager.createForSubscriptionId(subId);
    }

    private final class DeviceCallback extends TelephonyCallback implements
            TelephonyCallback.ActiveDataSubscriptionIdListener,
            TelephonyCallback.CallStateListener {
        @Override
        public void onActiveDataSubscriptionIdChanged(int subId) {
            // The data-enabled callback is moved before the bus hears about the new data
            // subscription.
            updateDataEnabledCallback(subId);
            mBus.notifyActiveDataSubscriptionIdChanged(subId);
        }

        @Override
        public void onCallStateChanged(int state) {
            // Any state other than idle, ringing or off-hook, marks a call as active.
            HstSafetyGuard.setCallActive(state != TelephonyManager.CALL_STATE_IDLE);
            mBus.notifyCallStateChanged(state);
        }
    }

    private final class DataEnabledCallback extends TelephonyCallback implements
            TelephonyCallback.DataEnabledListener {
        final TelephonyManager mTelephonyManager;
        final int mSubId;

        DataEnabledCallback(TelephonyManager telephonyManager, int subId) {
            mTelephonyManager = telephonyManager;
            mSubId = subId;
        }

        @Override
        public void onDataEnabledChanged(boolean enabled, int reason) {
            // The reason is dropped; the bus receives only the enabled flag.
            mBus.notifyDataEnabledChanged(enabled);
        }
    }

    private final class SlotCallback extends TelephonyCallback implements
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.AllowedNetworkTypesListener {
        final int mSlot;
        final int mSubId;
        /** The allowed types of each reason; the slot may use only what all of them allow. */
        private final SparseArray<Long> mAllowedTypesByReason = new SparseArray<>();
        private TelephonyManager mTelephonyManager;

        SlotCallback(int slot, int subId) {
            mSlot = slot;
            mSubId = subId;
        }

        boolean register() {
            mTelephonyManager = forSubscription(mSubId);
            if (mTelephonyManager == null) {
                Log.e(TAG, "no TelephonyManager for slot " + mSlot + " sub " + mSubId);
                return false;
            }
            mTelephonyManager.registerTelephonyCallback(mExecutor, this);
            return true;
        }

        /**
         * Only called on stored callbacks, whose register returned true and so set
         * mTelephonyManager.
         */
        void unregister() {
            mTelephonyManager.unregisterTelephonyCallback(this);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            mBus.notifyServiceStateChanged(mSlot, serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mBus.notifySignalStrengthChanged(mSlot, signalStrength);
        }

        /**
         * Each reason's latest value replaces its earlier one, and the result is the AND of all
         * reasons, starting from -1L with every bit set. Example: one reason allows 0b1110 and
         * another 0b0111, giving 0b0110; a single reason passes through unchanged.
         */
        @Override
        public void onAllowedNetworkTypesChanged(int reason, long allowedNetworkType) {
            mAllowedTypesByReason.put(reason, allowedNetworkType);
            long allowed = -1L;
            for (int i = 0; i < mAllowedTypesByReason.size(); i++) {
                allowed &= mAllowedTypesByReason.valueAt(i);
            }
            mBus.notifyAllowedNetworkTypesChanged(mSlot, allowed);
        }
    }
}
