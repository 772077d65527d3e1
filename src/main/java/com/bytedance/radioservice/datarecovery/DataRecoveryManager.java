package com.bytedance.radioservice.datarecovery;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.bytedance.radioservice.RadioServiceAospInterface;
import com.bytedance.radioservice.sns.RadioOffTracker;

/**
 * Recovers mobile data when the active data network stops validating. The telephony side
 * ({@code BdDataStallRecoveryManager}) sends the validation status and the connected state of the
 * internet data network as sticky broadcasts; the default network's validation comes from
 * ConnectivityManager. An invalid network that stays invalid escalates one step at a time:
 * re-attach, smart data switch to the other SIM (through {@link SmartSwitchRecoveryBridge}), data
 * toggle, radio restart. A valid report ends the recovery. The smart data switch reads the state
 * through {@link #getRecoverySnapshot()}.
 */
public final class DataRecoveryManager {
    private static final String TAG = "DataRecoveryManager";

    static final String ACTION_NETWORK_VALID_STATUS =
            "com.android.internal.telephony.network.VALID_STATUS";
    static final String ACTION_NETWORK_CONNECTED =
            "com.android.internal.telephony.network.NETWORK_CONNECTED";
    private static final String EXTRA_VALID = "valid";
    private static final String EXTRA_NETWORK_CONNECTED = "network_connected";
    private static final String EXTRA_PHONE_ID = "phone_id";
    /** The telephony validation statuses (NetworkAgent's); anything else is unknown. */
    private static final int VALIDATION_STATUS_VALID = 1;
    private static final int VALIDATION_STATUS_NOT_VALID = 2;

    /** The recovery actions, in escalation order; the values are the snapshot's lastAction. */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_REATTACH = 0;
    public static final int ACTION_SMART_DATA_SWITCH = 1;
    public static final int ACTION_DATA_CLEANUP = 2;
    public static final int ACTION_RADIO_RESTART = 3;

    /** How long the network must stay invalid before the first action. */
    static final long RECOVERY_START_DELAY_MS = 10_000L;
    /** How long each action gets to bring validation back before the next one runs. */
    static final long STEP_WAIT_MS = 30_000L;
    /** How long data stays off in the data toggle, and the radio in the radio restart. */
    static final long DATA_OFF_MS = 2_000L;
    static final long RADIO_OFF_MS = 5_000L;

    private static volatile DataRecoveryManager sInstance;
    private static volatile SmartSwitchRecoveryBridge sRecoveryBridge;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ConnectivityManager mConnectivityManager;

    // All state below is touched on the main looper only; snapshots are published immutable.
    private final SparseIntArray mValidStatusByPhone = new SparseIntArray();
    private final SparseBooleanArray mConnectedByPhone = new SparseBooleanArray();
    private boolean mRecovering;
    private boolean mNetworkValid;
    private int mLastAction = ACTION_NONE;
    private int mRecoverySubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private long mLastRecoveryStartElapsedMs;
    private int mValidationCount;
    private int mAllRecoveryCount;
    /** Bumped when a recovery ends, so a late bridge answer of an old recovery is ignored. */
    private int mGeneration;
    private volatile RecoverySnapshot mSnapshot;

    private final Runnable mNextStep = this::runNextStep;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final int phoneId = intent.getIntExtra(EXTRA_PHONE_ID, -1);
            if (ACTION_NETWORK_VALID_STATUS.equals(action)) {
                onValidStatus(phoneId, intent.getIntExtra(EXTRA_VALID, 0));
            } else if (ACTION_NETWORK_CONNECTED.equals(action)) {
                mConnectedByPhone.put(phoneId, intent.getBooleanExtra(EXTRA_NETWORK_CONNECTED, false));
            } else if (TelephonyManager.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED.equals(action)) {
                // The recovery belongs to the old data SIM; the new one starts from its own state.
                endRecovery("dds_changed");
                final int phoneId2 = getActiveDataPhoneId();
                onValidStatus(phoneId2, mValidStatusByPhone.get(phoneId2, 0));
            }
        }
    };

    private final ConnectivityManager.NetworkCallback mDefaultNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                mHandler.post(() -> onNetworkValid("default_network_validated"));
            }
        }
    };

    private DataRecoveryManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConnectivityManager = mContext.getSystemService(ConnectivityManager.class);
        // The radio actions go through it; the first init wins, so an earlier one is kept.
        RadioServiceAospInterface.init(mContext);
        publishSnapshot();
    }

    /** Makes the manager once and starts watching; later calls return the same instance. */
    public static synchronized DataRecoveryManager init(Context context) {
        if (sInstance == null) {
            DataRecoveryManager manager = new DataRecoveryManager(context);
            manager.start();
            sInstance = manager;
        }
        return sInstance;
    }

    /** Stops watching and forgets the instance. */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    /**
     * The brain registers the smart data switch here; it may do so before the manager is made.
     * Null removes it, and the switch step is then skipped.
     */
    public static void setSmartSwitchRecoveryBridge(SmartSwitchRecoveryBridge bridge) {
        sRecoveryBridge = bridge;
    }

    /** The latest recovery state, or null while the manager is not running. */
    public static RecoverySnapshot getRecoverySnapshot() {
        final DataRecoveryManager manager = sInstance;
        return manager != null ? manager.mSnapshot : null;
    }

    /**
     * Whether the telephony side last reported the active data SIM's internet network as valid.
     * False while nothing is known.
     */
    public static boolean getDncNetworkValidStatus() {
        final DataRecoveryManager manager = sInstance;
        return manager != null && manager.mSnapshot.networkValid;
    }

    private void start() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NETWORK_VALID_STATUS);
        filter.addAction(ACTION_NETWORK_CONNECTED);
        filter.addAction(TelephonyManager.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED);
        // The sender is the phone process, so the receiver is exported, and it takes only senders
        // that hold MODIFY_PHONE_STATE, as the phone process does. The broadcasts are sticky: the
        // last status arrives right after registration.
        mContext.registerReceiver(mReceiver, filter, Manifest.permission.MODIFY_PHONE_STATE,
                mHandler, Context.RECEIVER_EXPORTED);
        if (mConnectivityManager != null) {
            try {
                mConnectivityManager.registerDefaultNetworkCallback(mDefaultNetworkCallback, mHandler);
            } catch (RuntimeException e) {
                Log.e(TAG, "registerDefaultNetworkCallback failed", e);
            }
        }
    }

    private void stop() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered.
        }
        if (mConnectivityManager != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mDefaultNetworkCallback);
            } catch (RuntimeException ignored) {
                // Not registered.
            }
        }
        // Only the escalation stops: a data or radio restore that is due still runs.
        endRecovery("stopped");
    }

    private void onValidStatus(int phoneId, int status) {
        if (phoneId < 0) {
            return;
        }
        mValidStatusByPhone.put(phoneId, status);
        if (phoneId != getActiveDataPhoneId()) {
            return;
        }
        if (status == VALIDATION_STATUS_VALID) {
            onNetworkValid("valid_status");
            return;
        }
        mNetworkValid = false;
        if (status != VALIDATION_STATUS_NOT_VALID) {
            publishSnapshot();
            return;
        }
        if (mRecovering) {
            mValidationCount++;
        } else if (canRecover(phoneId)) {
            mRecovering = true;
            mLastAction = ACTION_NONE;
            mValidationCount = 1;
            mRecoverySubId = SubscriptionManager.getActiveDataSubscriptionId();
            mLastRecoveryStartElapsedMs = SystemClock.elapsedRealtime();
            Log.i(TAG, "network invalid on phone " + phoneId + ", recovery starts");
            mHandler.postDelayed(mNextStep, RECOVERY_START_DELAY_MS);
        }
        publishSnapshot();
    }

    private void onNetworkValid(String reason) {
        final boolean wasRecovering = mRecovering;
        mNetworkValid = true;
        endRecovery(reason);
        if (wasRecovering) {
            Log.i(TAG, "network valid again (" + reason + ") after action " + mLastAction);
        }
    }

    private void endRecovery(String reason) {
        if (mRecovering) {
            Log.i(TAG, "recovery ends: " + reason);
        }
        mRecovering = false;
        mGeneration++;
        mHandler.removeCallbacks(mNextStep);
        publishSnapshot();
    }

    /** A stall is worth recovering only with data on, outside airplane mode, on a connected SIM. */
    private boolean canRecover(int phoneId) {
        if (Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return false;
        }
        if (!mConnectedByPhone.get(phoneId, true)) {
            return false;
        }
        final TelephonyManager tm = getDataTelephonyManager();
        return tm != null && tm.isDataEnabled();
    }

    private void runNextStep() {
        if (!mRecovering) {
            return;
        }
        final int action = mLastAction + 1;
        if (action > ACTION_RADIO_RESTART) {
            // Every step has run and the network is still invalid: wait for a valid report.
            return;
        }
        if (action == ACTION_SMART_DATA_SWITCH && sRecoveryBridge == null) {
            // No smart data switch to ask: go straight to the next step.
            mLastAction = action;
            runNextStep();
            return;
        }
        mLastAction = action;
        mAllRecoveryCount++;
        Log.i(TAG, "recovery action " + action + " on sub " + mRecoverySubId);
        publishSnapshot();
        switch (action) {
            case ACTION_REATTACH:
                // Drops and restores NR in the preferred network types: the modem registers again.
                RadioServiceAospInterface.getInstance().reEnableNR();
                mHandler.postDelayed(mNextStep, STEP_WAIT_MS);
                break;
            case ACTION_SMART_DATA_SWITCH:
                requestSmartSwitch();
                break;
            case ACTION_DATA_CLEANUP:
                toggleData();
                mHandler.postDelayed(mNextStep, DATA_OFF_MS + STEP_WAIT_MS);
                break;
            case ACTION_RADIO_RESTART:
                restartRadio();
                break;
            default:
                break;
        }
    }

    private void requestSmartSwitch() {
        final int generation = mGeneration;
        final SmartSwitchRecoveryBridge bridge = sRecoveryBridge;
        bridge.requestRecoverySwitch(mRecoverySubId, success -> mHandler.post(() -> {
            if (generation != mGeneration || !mRecovering) {
                return;
            }
            Log.i(TAG, "smart data switch result: " + success);
            mHandler.removeCallbacks(mNextStep);
            // A switch that worked gets its time to validate; a refused one escalates at once.
            mHandler.postDelayed(mNextStep, success ? STEP_WAIT_MS : 0L);
        }));
        // Escalates after the wait even if the switch never answers.
        mHandler.postDelayed(mNextStep, STEP_WAIT_MS);
    }

    private void toggleData() {
        final TelephonyManager tm = getDataTelephonyManager();
        if (tm == null) {
            return;
        }
        try {
            // The policy reason leaves the user's own data switch as it is.
            tm.setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY, false);
            mHandler.postDelayed(() -> setPolicyDataEnabled(tm), DATA_OFF_MS);
        } catch (RuntimeException e) {
            Log.e(TAG, "data toggle failed", e);
        }
    }

    private static void setPolicyDataEnabled(TelephonyManager tm) {
        try {
            tm.setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "data re-enable failed", e);
        }
    }

    private void restartRadio() {
        final RadioServiceAospInterface aosp = RadioServiceAospInterface.getInstance();
        // The radio-off tracker must not count this restart as the user's airplane mode.
        RadioOffTracker.getInstance().recordExpectedChange(RadioOffTracker.SOURCE_UNKNOWN, true,
                System.currentTimeMillis());
        aosp.setAirplaneModeWithoutIcon(true);
        mHandler.postDelayed(() -> {
            RadioOffTracker.getInstance().recordExpectedChange(RadioOffTracker.SOURCE_UNKNOWN,
                    false, System.currentTimeMillis());
            aosp.setAirplaneModeWithoutIcon(false);
        }, RADIO_OFF_MS);
    }

    private TelephonyManager getDataTelephonyManager() {
        final TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        final int subId = SubscriptionManager.getActiveDataSubscriptionId();
        if (tm == null || !SubscriptionManager.isValidSubscriptionId(subId)) {
            return tm;
        }
        return tm.createForSubscriptionId(subId);
    }

    private static int getActiveDataPhoneId() {
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getActiveDataSubscriptionId());
    }

    private void publishSnapshot() {
        mSnapshot = new RecoverySnapshot(mRecoverySubId, mLastAction, mLastRecoveryStartElapsedMs,
                mRecovering, mValidationCount, mAllRecoveryCount, mNetworkValid);
    }

    /** The recovery state at one moment; immutable. */
    public static final class RecoverySnapshot {
        /** The data subscription the recovery runs on. */
        public final int activeDataSubId;
        /** The last action run: one of the ACTION_ constants (0 to 3), or -1 for none. */
        public final int lastAction;
        /** When the current or last recovery began (elapsed realtime), 0 before the first. */
        public final long lastRecoveryStartElapsedMs;
        /** A recovery is running: the network went invalid and has not been valid since. */
        public final boolean recoveryTriggered;
        /** Invalid validation reports in the current or last recovery. */
        public final int validationCount;
        /** Actions run since the manager started, over all recoveries. */
        public final int allRecoveryCount;
        private final boolean networkValid;

        RecoverySnapshot(int activeDataSubId, int lastAction, long lastRecoveryStartElapsedMs,
                boolean recoveryTriggered, int validationCount, int allRecoveryCount,
                boolean networkValid) {
            this.activeDataSubId = activeDataSubId;
            this.lastAction = lastAction;
            this.lastRecoveryStartElapsedMs = lastRecoveryStartElapsedMs;
            this.recoveryTriggered = recoveryTriggered;
            this.validationCount = validationCount;
            this.allRecoveryCount = allRecoveryCount;
            this.networkValid = networkValid;
        }

        /** Every action has run and the network is still invalid. */
        public boolean isRecoveryExhaustedAndNetworkInvalid() {
            return recoveryTriggered && !networkValid && lastAction >= ACTION_RADIO_RESTART;
        }

        /** The recovery has reached the smart-switch step and the network is still invalid. */
        public boolean shouldTriggerRecoveryBackupSwitch() {
            return recoveryTriggered && !networkValid && lastAction >= ACTION_SMART_DATA_SWITCH;
        }

        @Override
        public String toString() {
            return "RecoverySnapshot{sub=" + activeDataSubId + ", lastAction=" + lastAction
                    + ", start=" + lastRecoveryStartElapsedMs + ", triggered=" + recoveryTriggered
                    + ", validations=" + validationCount + ", all=" + allRecoveryCount
                    + ", valid=" + networkValid + "}";
        }
    }
}
