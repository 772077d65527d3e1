/*
 * Bridges the smart data switch logic to the telephony platform. It subscribes to radio events and
 * forwards each one to the attached SmartDataSwitchService through a Handler. The events cover the
 * active data subscription, call state, data enablement and airplane mode, plus service state,
 * signal strength, SIM state and overdue state for each slot. It also keeps per-slot caches for
 * slots 0 and 1 of service state, signal strength and overdue state. The service fills these
 * through the cache methods and reads them back by subscription id, with live TelephonyManager
 * queries used when a slot has nothing cached. The remaining methods answer point queries about
 * operators, data enablement, screen state and data usage, and most return null, false, 0 or -1
 * when a lookup is impossible or fails.
 */
package com.bytedance.radioservice.smartdds;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.listener.OverdueSimState;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.phoneinfo.CellularUsageService;

/**
 * Android/RadioService side adapter for SmartDataSwitch.
 * <p>
 * All direct platform access for SmartDataSwitch is centralized here, including
 * listener registration, cached service state / signal strength / overdue state,
 * and screen/operator lookup. Events are forwarded to {@link SmartDataSwitchService}.
 * </p>
 */
public final class SmartDataSwitchEnvironment {
    private static final String TAG = "SmartDataSwitchEnv";
    /**
     * Used when the configured limit is zero or negative: 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    private static final long DEFAULT_BACKUP_SESSION_USAGE_LIMIT_BYTES = 500L * 1024L * 1024L;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    /**
     * Delivers every registered radio event to handleSmartDataSwitchMessage on the looper chosen
     * in the constructor, and also serves as the key for unregistering.
     */
    private final Handler mSmartDataSwitchHandler;
    private final PowerManager mPowerManager;
    private final TelephonyManager mTelephonyManager;
    private final long mBackupSessionUsageLimitBytes;

    /**
     * Indexed by slot id 0 or 1; a null entry means nothing is cached, so lookups go to
     * TelephonyManager instead.
     */
    private final ServiceState[] mCachedServiceStates = new ServiceState[2];
    private final SignalStrength[] mCachedSignalStrengths = new SignalStrength[2];
    /**
     * Starts as DEFAULT for both slots and never holds null, because cacheOverdueState substitutes
     * DEFAULT for a null state.
     */
    private final OverdueSimState.OverdueState[] mCachedOverdueStates =
            new OverdueSimState.OverdueState[]{
                    OverdueSimState.OverdueState.DEFAULT,
                    OverdueSimState.OverdueState.DEFAULT
            };

    /**
     * Set by register and unregister and read under the object lock by the handler, so events that
     * arrive after unregistering find null and are dropped.
     */
    private SmartDataSwitchService mSmartDataSwitchService;
    private boolean mSmartDataSwitchListenersRegistered;

    SmartDataSwitchEnvironment(Context context) {
        // Events run on the constructing thread's looper if that thread has one, otherwise on the
        // main thread.
        final Looper looper = Looper.myLooper() == null
                ? Looper.getMainLooper() : Looper.myLooper();
        mSmartDataSwitchHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (handleSmartDataSwitchMessage(msg)) {
                    return;
                }
                Log.w(TAG, "Unhandled SmartDataSwitch event: " + msg.what);
            }
        };
        mPowerManager = context.getSystemService(PowerManager.class);
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        final int configuredLimitMb = context.getResources().getInteger(
                R.integer.config_smartdds_backup_session_usage_limit_mb);
        // BYTES_PER_MEGABYTE is a long, so the product is computed in long arithmetic; for example
        // a configured 200 MB gives 209,715,200 bytes.
        mBackupSessionUsageLimitBytes = configuredLimitMb > 0
                ? configuredLimitMb * BYTES_PER_MEGABYTE
                : DEFAULT_BACKUP_SESSION_USAGE_LIMIT_BYTES;
    }

    /**
     * The service is stored before the listener check, so a later call still replaces the target
     * even when registration is skipped. Registration is skipped when the listener singleton is
     * missing or registration already happened, and the flag keeps the handler from being
     * registered twice.
     */
    synchronized void registerSmartDataSwitchListeners(SmartDataSwitchService service) {
        mSmartDataSwitchService = service;

        final RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            return;
        }

        if (mSmartDataSwitchListenersRegistered) {
            return;
        }

        // Per-slot events use consecutive codes: slot 0 first, then slot 1.
        listener.registerForActiveDataSubscriptionIdChanged(mSmartDataSwitchHandler, 126, null);
        listener.registerForCallStateChanged(mSmartDataSwitchHandler, 125, null);
        listener.registerForDataEnabledChanged(mSmartDataSwitchHandler, 131, null);
        listener.registerForAirplaneModeChanged(mSmartDataSwitchHandler, 147, null);
        // Slot-specific registrations pass the slot as the last argument, and the handler recovers
        // the slot by subtracting the first code of each pair.
        listener.registerForServiceStateChanged(mSmartDataSwitchHandler, 166, null, 0);
        listener.registerForServiceStateChanged(mSmartDataSwitchHandler, 167, null, 1);
        listener.registerForSignalStrengthChanged(mSmartDataSwitchHandler, 168, null, 0);
        listener.registerForSignalStrengthChanged(mSmartDataSwitchHandler, 169, null, 1);
        listener.registerForSimStateChanged(mSmartDataSwitchHandler, 170, null, 0);
        listener.registerForSimStateChanged(mSmartDataSwitchHandler, 171, null, 1);
        listener.registerForOverdueStateChanged(mSmartDataSwitchHandler, 156, null, 0);
        listener.registerForOverdueStateChanged(mSmartDataSwitchHandler, 157, null, 1);

        mSmartDataSwitchListenersRegistered = true;
    }

    /**
     * Unregisters only what was registered, then always drops queued events and detaches the
     * service. Nothing is delivered until registerSmartDataSwitchListeners runs again.
     */
    synchronized void unregisterSmartDataSwitchListeners() {
        final RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null && mSmartDataSwitchListenersRegistered) {
            listener.unregisterForActiveDataSubscriptionIdChanged(mSmartDataSwitchHandler);
            listener.unregisterForCallStateChanged(mSmartDataSwitchHandler);
            listener.unregisterForDataEnabledChanged(mSmartDataSwitchHandler);
            listener.unregisterForAirplaneModeChanged(mSmartDataSwitchHandler);
            listener.unregisterForServiceStateChanged(mSmartDataSwitchHandler, 0);
            listener.unregisterForServiceStateChanged(mSmartDataSwitchHandler, 1);
            listener.unregisterForSignalStrengthChanged(mSmartDataSwitchHandler, 0);
            listener.unregisterForSignalStrengthChanged(mSmartDataSwitchHandler, 1);
            listener.unregisterForSimStateChanged(mSmartDataSwitchHandler, 0);
            listener.unregisterForSimStateChanged(mSmartDataSwitchHandler, 1);
            listener.unregisterForOverdueStateChanged(mSmartDataSwitchHandler, 0);
            listener.unregisterForOverdueStateChanged(mSmartDataSwitchHandler, 1);
        }

        mSmartDataSwitchHandler.removeCallbacksAndMessages(null);
        mSmartDataSwitchService = null;
        mSmartDataSwitchListenersRegistered = false;
    }

    /**
     * Returns true for every code registered above, even with no service attached, so only unknown
     * codes log a warning. The service reference is copied under the lock, and the callbacks run
     * outside it.
     */
    private boolean handleSmartDataSwitchMessage(Message msg) {
        final AsyncResult ar = (AsyncResult) msg.obj;
        final SmartDataSwitchService service;
        synchronized (this) {
            service = mSmartDataSwitchService;
        }
        switch (msg.what) {
            case 126: {
                // A missing result yields -1, which is not a valid sub id, so the call check below
                // comes out false and the data-enabled fallback is false.
                final int subId = (ar != null) ? ((Integer) ar.result).intValue() : -1;
                if (service != null) {
                    // Only the start of a call is reported here; an idle state is left for the
                    // call state event to report.
                    if (isSubscriptionInCall(subId)) {
                        service.onCallStateChanged(true);
                    }
                    service.onActiveDataSubscriptionChanged(subId);
                    // Data enablement is read from the default data subscription. The new
                    // subscription's user data setting is used only when the default one cannot be
                    // queried.
                    service.onDataEnabledChanged(
                            queryDefaultDataEnabled(isDataEnabled(subId)));
                }
                return true;
            }
            case 125: {
                // Any state above idle, such as ringing or off-hook, counts as being in a call.
                final int callState = (ar != null)
                        ? ((Integer) ar.result).intValue()
                        : TelephonyManager.CALL_STATE_IDLE;
                if (service != null) {
                    service.onCallStateChanged(callState > 0);
                }
                return true;
            }
            case 131: {
                // A missing or non-Boolean result is treated as disabled.
                final boolean cellularEnabled = ar != null
                        && ar.result instanceof Boolean
                        && (Boolean) ar.result;
                if (service != null) {
                    service.onDataEnabledChanged(
                            queryDefaultDataEnabled(cellularEnabled));
                }
                return true;
            }
            case 147: {
                final boolean airplaneMode = ar != null
                        && ar.result instanceof Boolean
                        && (Boolean) ar.result;
                if (service != null) {
                    service.onAirplaneModeChanged(airplaneMode);
                }
                return true;
            }
            case 166:
            case 167: {
                final ServiceState serviceState = (ar != null)
                        ? (ServiceState) ar.result
                        : null;
                // For example code 167 gives slot 1; the signal strength, SIM state and overdue
                // pairs below use the same subtraction.
                final int slotId = msg.what - 166;
                if (service != null) {
                    service.onServiceStateChanged(slotId, serviceState);
                }
                return true;
            }
            case 168:
            case 169: {
                final SignalStrength signalStrength = (ar != null)
                        ? (SignalStrength) ar.result
                        : null;
                final int slotId = msg.what - 168;
                if (service != null) {
                    service.onSignalStrengthChanged(slotId, signalStrength);
                }
                return true;
            }
            case 170:
            case 171: {
                // When the event carries no result, a null SIM state string is passed on to the
                // service.
                final String simState = (ar != null) ? (String) ar.result : null;
                final int slotId = msg.what - 170;
                if (service != null) {
                    service.onSimStateChanged(slotId, simState);
                }
                return true;
            }
            case 156:
            case 157: {
                final OverdueSimState.OverdueState overdueState = (ar != null)
                        ? (OverdueSimState.OverdueState) ar.result
                        : null;
                final int slotId = msg.what - 156;
                if (service != null) {
                    service.onOverdueStateChanged(slotId, overdueState);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Slot ids other than 0 and 1 are ignored, so callers may pass an unchecked slot. A null state
     * clears the entry and sends later lookups back to TelephonyManager.
     */
    void cacheServiceState(int slotId, ServiceState serviceState) {
        if (slotId != 0 && slotId != 1) {
            return;
        }
        mCachedServiceStates[slotId] = serviceState;
    }

    void cacheSignalStrength(int slotId, SignalStrength signalStrength) {
        if (slotId != 0 && slotId != 1) {
            return;
        }
        mCachedSignalStrengths[slotId] = signalStrength;
    }

    void cacheOverdueState(int slotId, OverdueSimState.OverdueState state) {
        if (slotId != 0 && slotId != 1) {
            return;
        }
        // Null becomes DEFAULT, which isSubIdOverdue treats as not overdue.
        mCachedOverdueStates[slotId] =
                state != null ? state : OverdueSimState.OverdueState.DEFAULT;
    }

    /**
     * Overwrites both caches for the slot that owns the subscription with live values, which may
     * be null. A sub id whose slot is not 0 or 1 is ignored. If the signal strength query throws,
     * the service state already written stays cached.
     */
    void refreshTelephonyStateCache(int subscriptionId) {
        final int slotId = SubscriptionManager.getSlotIndex(subscriptionId);
        if (slotId != 0 && slotId != 1) {
            return;
        }
        try {
            final TelephonyManager telephonyManager = createForSubId(subscriptionId);
            if (telephonyManager == null) {
                return;
            }
            mCachedServiceStates[slotId] = telephonyManager.getServiceState();
            mCachedSignalStrengths[slotId] = telephonyManager.getSignalStrength();
        } catch (Exception e) {
            Log.e(TAG, "refreshTelephonyStateCache failed for subId=" + subscriptionId, e);
        }
    }

    /**
     * Prefers the cached state for the subscription's slot; the live fallback result is returned
     * but not stored in the cache.
     */
    ServiceState getServiceState(int subscriptionId) {
        final int slotId = SubscriptionManager.getSlotIndex(subscriptionId);
        if ((slotId == 0 || slotId == 1) && mCachedServiceStates[slotId] != null) {
            return mCachedServiceStates[slotId];
        }
        try {
            final TelephonyManager telephonyManager = createForSubId(subscriptionId);
            return telephonyManager != null ? telephonyManager.getServiceState() : null;
        } catch (Exception e) {
            Log.e(TAG, "getServiceState failed for subId=" + subscriptionId, e);
            return null;
        }
    }

    /**
     * Reads the global cell id of the packet-switched registration on the cellular (WWAN)
     * transport. Any missing step or an empty id yields null, and any throwable is logged rather
     * than propagated.
     */
    String getServingCellId(ServiceState serviceState) {
        if (serviceState == null) {
            return null;
        }
        try {
            final NetworkRegistrationInfo nrs = serviceState
                    .getNetworkRegistrationInfo(
                            NetworkRegistrationInfo.DOMAIN_PS,
                            AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
            if (nrs == null) return null;
            final CellIdentity cellIdentity = nrs.getCellIdentity();
            if (cellIdentity == null) return null;
            final String globalCellId = cellIdentity.getGlobalCellId();
            return TextUtils.isEmpty(globalCellId) ? null : globalCellId;
        } catch (Throwable t) {
            Log.i(TAG, "getServingCellId failed", t);
            return null;
        }
    }

    /**
     * Uses the same lookup order as getServiceState: the cache for slot 0 or 1 first, then a live
     * query that is not cached.
     */
    SignalStrength getSignalStrength(int subscriptionId) {
        final int slotId = SubscriptionManager.getSlotIndex(subscriptionId);
        if ((slotId == 0 || slotId == 1) && mCachedSignalStrengths[slotId] != null) {
            return mCachedSignalStrengths[slotId];
        }
        try {
            final TelephonyManager telephonyManager = createForSubId(subscriptionId);
            return telephonyManager != null ? telephonyManager.getSignalStrength() : null;
        } catch (Exception e) {
            Log.e(TAG, "getSignalStrength failed for subId=" + subscriptionId, e);
            return null;
        }
    }

    /**
     * Both operator codes must be non-empty and equal, so two unknown operators are not treated as
     * the same.
     */
    boolean isSameOperator(int firstSubId, int secondSubId) {
        final String firstOperator = getOperatorNumeric(firstSubId);
        final String secondOperator = getOperatorNumeric(secondSubId);
        return !TextUtils.isEmpty(firstOperator)
                && !TextUtils.isEmpty(secondOperator)
                && TextUtils.equals(firstOperator, secondOperator);
    }

    boolean isScreenOn() {
        try {
            // PowerManager.isInteractive is used as the screen state; a missing PowerManager or
            // any failure reports the screen as off.
            return mPowerManager != null && mPowerManager.isInteractive();
        } catch (Throwable t) {
            Log.i(TAG, "isScreenOn failed", t);
            return false;
        }
    }

    /**
     * An invalid sub id or any failure reports no call.
     */
    private boolean isSubscriptionInCall(int subscriptionId) {
        try {
            final TelephonyManager telephonyManager = createForSubId(subscriptionId);
            return telephonyManager != null &&
                    telephonyManager.getCallState() > TelephonyManager.CALL_STATE_IDLE;
        } catch (Throwable t) {
            Log.e(TAG, "isSubscriptionInCall failed for subId=" + subscriptionId, t);
            return false;
        }
    }

    /**
     * Asks the default data subscription, not the active one, whether data is enabled. The
     * caller's value is returned when there is no valid default data sub id, no TelephonyManager,
     * or the query throws.
     */
    boolean queryDefaultDataEnabled(boolean fallbackValue) {
        final int defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (!isValidSubId(defaultDataSubId)) {
            return fallbackValue;
        }
        try {
            final TelephonyManager telephonyManager = createForSubId(defaultDataSubId);
            return telephonyManager != null ? telephonyManager.isDataEnabled() : fallbackValue;
        } catch (Throwable t) {
            Log.e(TAG, "queryDefaultDataEnabled failed for subId=" + defaultDataSubId, t);
            return fallbackValue;
        }
    }

    boolean areBothSimsChina460(int subId, int otherSubId) {
        return isChina460Card(subId) && isChina460Card(otherSubId);
    }

    /**
     * True only when the code from getOperatorNumeric is non-empty and begins with 460; an unknown
     * operator gives false.
     */
    boolean isChina460Card(int subId) {
        final String operatorNumeric = getOperatorNumeric(subId);
        return !TextUtils.isEmpty(operatorNumeric) && operatorNumeric.startsWith("460");
    }

    /**
     * Uses the SIM operator code, and falls back to the registered network's code when the SIM
     * reports an empty one. Returns null for an invalid sub id.
     */
    String getOperatorNumeric(int subId) {
        final TelephonyManager telephonyManager = createForSubId(subId);
        if (telephonyManager == null) return null;
        final String simOperator = telephonyManager.getSimOperator();
        return TextUtils.isEmpty(simOperator) ? telephonyManager.getNetworkOperator() : simOperator;
    }

    /**
     * Requires packet data registration to be in service and the radio technology to pass
     * isPsTech, so an unknown technology counts as not in service.
     */
    boolean isDataInService(ServiceState serviceState) {
        return serviceState != null
                && serviceState.getDataRegState() == ServiceState.STATE_IN_SERVICE
                && isPsTech(serviceState.getRilDataRadioTechnology());
    }

    /** Any known radio technology except the circuit-switched-only ones (GSM, IS95A, IS95B). */
    private static boolean isPsTech(int rat) {
        return rat != ServiceState.RIL_RADIO_TECHNOLOGY_UNKNOWN
                && rat != ServiceState.RIL_RADIO_TECHNOLOGY_GSM
                && rat != ServiceState.RIL_RADIO_TECHNOLOGY_IS95A
                && rat != ServiceState.RIL_RADIO_TECHNOLOGY_IS95B;
    }

    /**
     * Only the value last cached through cacheOverdueState counts, so subscriptions outside slots
     * 0 and 1 are never overdue.
     */
    boolean isSubIdOverdue(int subId) {
        final int slotId = SubscriptionManager.getSlotIndex(subId);
        return (slotId == 0 || slotId == 1)
                && mCachedOverdueStates[slotId] == OverdueSimState.OverdueState.OVERDUE;
    }

    boolean isRoaming(ServiceState serviceState) {
        return serviceState != null && serviceState.getRoaming();
    }

    /**
     * A missing signal strength reports level 0, the same level the platform uses for no or
     * unknown signal.
     */
    int getSignalLevel(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return 0;
        }
        return signalStrength.getLevel();
    }

    /**
     * Takes the first sub id the platform lists for the slot, or -1 when the slot is out of range
     * or has none.
     */
    int slotToSubId(int slotId) {
        if (slotId != 0 && slotId != 1) {
            return -1;
        }
        final int[] subIds = SubscriptionManager.getSubId(slotId);
        return subIds == null || subIds.length == 0
                ? -1
                : subIds[0];
    }

    /**
     * Maps 0 to 1 and 1 to 0; any other value gives -1.
     */
    int getOtherSlot(int slotId) {
        if (slotId == 0) {
            return 1;
        }
        if (slotId == 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Any non-negative id counts as valid, so 0 passes and -1 fails.
     */
    boolean isValidSubId(int subId) {
        return subId > -1;
    }

    /**
     * Reads only the user's data setting, not other reasons data may be disabled. Returns false
     * when the subscription has no TelephonyManager or the query throws.
     */
    boolean isDataEnabled(int subId) {
        try {
            final TelephonyManager telephonyManager = createForSubId(subId);
            if (telephonyManager == null) {
                Log.i(TAG, "isDataEnabled: no TelephonyManager for subId=" + subId);
                return false;
            }
            return telephonyManager.isDataEnabledForReason(
                    TelephonyManager.DATA_ENABLED_REASON_USER);
        } catch (Exception e) {
            Log.e(TAG, "isDataEnabled failed for subId=" + subId, e);
            return false;
        }
    }

    /**
     * Both snapshot getters return null when the usage service singleton does not exist.
     */
    CellularUsageService.SmartSwitchUsageSnapshot getUsageSnapshot(int subscriptionId) {
        final CellularUsageService usageService = CellularUsageService.getInstance();
        return usageService == null ? null
                : usageService.getSmartSwitchUsageSnapshot(subscriptionId);
    }

    CellularUsageService.SmartSwitchUsageSnapshot getFreshUsageSnapshot(int subscriptionId) {
        final CellularUsageService usageService = CellularUsageService.getInstance();
        return usageService == null ? null
                : usageService.getFreshSmartSwitchUsageSnapshot(subscriptionId);
    }

    /**
     * Registers the callback with the byte limit resolved in the constructor. Returns false when
     * the usage service is unavailable or its registration returns false.
     */
    boolean registerBackupSessionUsageLimitCallback(int subscriptionId,
            CellularUsageService.SmartSwitchSessionUsageCallback callback) {
        final CellularUsageService usageService = CellularUsageService.getInstance();
        return usageService != null
                && usageService.registerSmartSwitchSessionUsageCallback(
                        subscriptionId, mBackupSessionUsageLimitBytes, callback);
    }

    /**
     * Does nothing when the usage service singleton does not exist.
     */
    void unregisterBackupSessionUsageLimitCallback() {
        final CellularUsageService usageService = CellularUsageService.getInstance();
        if (usageService != null) {
            usageService.unregisterSmartSwitchSessionUsageCallback();
        }
    }

    long getBackupSessionUsageLimitBytes() {
        return mBackupSessionUsageLimitBytes;
    }

    DataRecoveryManager.RecoverySnapshot getRecoverySnapshot() {
        return DataRecoveryManager.getRecoverySnapshot();
    }

    boolean isDncNetworkValid() {
        return DataRecoveryManager.getDncNetworkValidStatus();
    }

    /**
     * Tries the active data subscription first, then the default data subscription, each guarded
     * against exceptions. For example, if the active id is -1 and the default is 3, it returns 3;
     * if neither is valid, it returns -1.
     */
    int resolveActiveDataSubId() {
        int subId;
        try {
            subId = SubscriptionManager.getActiveDataSubscriptionId();
            if (isValidSubId(subId)) return subId;
        } catch (Throwable t) {
            Log.i(TAG, "getActiveDataSubscriptionId failed", t);
        }
        try {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (isValidSubId(subId)) return subId;
        } catch (Throwable t) {
            Log.i(TAG, "getDefaultDataSubscriptionId failed", t);
        }
        return -1;
    }

    /**
     * Single gate for per-subscription managers: an invalid id or a missing system
     * TelephonyManager yields null, and each caller checks for that null.
     */
    private TelephonyManager createForSubId(int subId) {
        if (!isValidSubId(subId) || mTelephonyManager == null) {
            return null;
        }
        return mTelephonyManager.createForSubscriptionId(subId);
    }
}
