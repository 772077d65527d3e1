package com.bytedance.radioservice.smartdds;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.datarecovery.SmartSwitchRecoveryBridge;
import com.bytedance.radioservice.datarecovery.SmartSwitchRecoveryCallback;
import com.bytedance.radioservice.listener.OverdueSimState;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

import java.util.ArrayList;
import java.util.List;

public final class SmartDataSwitchService extends Handler implements SmartSwitchRecoveryBridge {

    /**
     * Message "what" codes; handleMessage switches on them, so each must stay unique, and their
     * numeric order has no meaning.
     */
    private static final int EVENT_REGISTER_CALLBACK = 13;
    private static final int EVENT_UNREGISTER_CALLBACK = 14;
    private static final int EVENT_SET_ENABLED = 2;
    private static final String TAG = "SmartDataSwitchService";
    private static final int EVENT_DESTROY = 1;
    private static final int EVENT_ACTIVE_DATA_SUBSCRIPTION_CHANGED = 3;
    private static final int EVENT_CONNECTIVITY_CHANGED = 4;
    private static final int EVENT_CALL_STATE_CHANGED = 5;
    private static final int EVENT_DATA_ENABLED_CHANGED = 6;
    private static final int EVENT_AIRPLANE_MODE_CHANGED = 7;
    private static final int EVENT_FOREGROUND_CHANGED = 8;
    private static final int EVENT_QOE_CHANGED = 9;
    private static final int EVENT_SERVICE_STATE_CHANGED = 10;
    private static final int EVENT_SIGNAL_STRENGTH_CHANGED = 11;
    private static final int EVENT_SIM_STATE_CHANGED = 12;
    private static final int EVENT_OVERDUE_STATE_CHANGED = 19;
    private static final int EVENT_MOBILITY_SCENE_CHANGED = 15;
    private static final int EVENT_RECOVERY_SWITCH_REQUEST = 16;
    private static final int EVENT_USER_DEFAULT_DATA_CHANGED = 17;
    private static final int EVENT_SET_MOBILITY_SCENE_SWITCH_ALLOWED = 18;
    private static final int EVENT_CELL_QOE_STATUS_CHANGED = 20;

    /**
     * Owned by this service and quit when EVENT_DESTROY is handled.
     */
    private final HandlerThread mHandlerThread;
    private final SmartDataSwitch mSmartDataSwitch;
    private final SmartDataSwitchCallback mInternalCallback;
    private final List<SmartDataSwitchCallback> mCallbacks = new ArrayList<>();
    private final Context mContext;
    /**
     * Shared by the engine and the metrics reporter; the getters below also read it directly from
     * the caller's thread.
     */
    private final SmartDataSwitchCore mManager;
    private final SmartDataSwitchMetricsReporter mMetricsReporter;
    /**
     * Last QoE info that was actually dispatched to the engine, set only when EVENT_QOE_CHANGED is
     * handled; the throttle in onQoeInfoChanged compares against it.
     */
    private RadioQoeInfo mLastDispatchedQoeInfo;
    /**
     * -1 means nothing has been dispatched yet; see the throttle example in onQoeInfoChanged.
     */
    private long mLastQoeDispatchElapsedMs = -1;
    /**
     * Together with mLastReportedRecoveryAction this is the (start time, action) pair last sent to
     * metrics; -1 means nothing reported yet.
     */
    private long mLastReportedRecoveryStartElapsedMs = -1;
    private int mLastReportedRecoveryAction = -1;
    /**
     * False until the first EVENT_SET_ENABLED is handled, so that seeding the initial setting is
     * never reported as a feature switch change.
     */
    private boolean mFeatureStateInitialized;
    /**
     * Sources whose callbacks are currently registered, or null; compared by identity so attaching
     * the same source twice does nothing.
     */
    private NetworkBrainCenter mCellQoeStatusSource;
    private NetworkBrainCenter mBrainCallbackSource;

    /**
     * The core is built and its override cleared before the reporter and engine receive it; the
     * observer is registered last, once every field it needs exists.
     */
    private SmartDataSwitchService(Context context, HandlerThread handlerThread) {
        super(handlerThread.getLooper());
        mHandlerThread = handlerThread;
        mContext = context;
        mManager = new SmartDataSwitchCore(context);
        mManager.forceClearOverride("service_init");
        mMetricsReporter = new SmartDataSwitchMetricsReporter(context, mManager);
        // The callback gets this handler's post as its executor; each override forwards to a
        // handle* method that reads mCallbacks.
        mInternalCallback = new SmartDataSwitchCallback(this::post) {
            @Override
            public void onStateChanged(StateSnapshot snapshot) {
                handleStateChanged(snapshot);
            }

            @Override
            public void onSwitchEvent(SwitchEvent event, StateSnapshot snapshot) {
                handleSwitchEvent(event, snapshot);
            }

            @Override
            public void onStateTransition(String fromState, String toState, String reason) {
                handleStateTransition(fromState, toState, reason);
            }

            @Override
            public void onReturnTriggerEvaluation(int triggerResult, String reason) {
                handleReturnTriggerEvaluation(triggerResult, reason);
            }

            @Override
            public void onRetryExhausted(int retryCount, int maxRetry, String reason) {
                handleRetryExhausted(retryCount, maxRetry, reason);
            }
        };
        // Built after mInternalCallback because the engine reports through it.
        mSmartDataSwitch = new SmartDataSwitch(mManager, mInternalCallback);
        registerDefaultDataObserver();
    }

    /**
     * Creates and starts a private thread; with no NetworkBrainCenter attached, the caller must
     * register environment listeners and feed events itself.
     */
    public SmartDataSwitchService(Context context) {
        this(context, createHandlerThread());
    }

    /**
     * Subscribes to the brain and seeds the initial state right after construction.
     */
    public SmartDataSwitchService(Context context, NetworkBrainCenter networkBrain) {
        this(context);
        attachNetworkBrainCenter(networkBrain);
    }

    /**
     * Started before returning because the Handler constructor needs its looper, and getLooper
     * waits until that looper is ready.
     */
    private static HandlerThread createHandlerThread() {
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread;
    }


    /**
     * Asynchronous: messages queued before this one are still handled first, and teardown happens
     * on the handler thread.
     */
    public void destroy() {
        sendEmptyMessage(EVENT_DESTROY);
    }

    /**
     * Subscribes first, then queues the current data subscription, mobile data state, feature
     * setting and airplane mode; these messages are handled in that order, and this setEnabled is
     * the first one, so it reports no metric.
     */
    private void attachNetworkBrainCenter(NetworkBrainCenter networkBrain) {
        if (networkBrain == null) {
            throw new NullPointerException("networkBrain must not be null");
        }
        attachCellQoeStatusSource(networkBrain);
        attachBrainCallbacks(networkBrain);
        registerEnvironmentListeners();
        onActiveDataSubscriptionChanged(networkBrain.getDDSSubId());
        onDataEnabledChanged(networkBrain.queryDefaultDataMobileDataEnabled());
        setEnabled(isSmartDataSwitchUserEnabled());
        onAirplaneModeChanged(networkBrain.isSmartDataSwitchAirplaneModeOn());
    }

    /**
     * Idempotent per source; any previous source is detached before the three callbacks are
     * registered, and on a throw the source stays unset and the error is only logged.
     */
    private synchronized void attachBrainCallbacks(NetworkBrainCenter networkBrain) {
        if (mBrainCallbackSource == networkBrain) {
            return;
        }
        detachBrainCallbacks();
        try {
            networkBrain.registerBrainStateCallback(mBrainStateCallback);
            networkBrain.registerForegroundAppCallback(mForegroundAppCallback);
            networkBrain.registerNetworkStateCallback(mNetworkStateCallback);
            mBrainCallbackSource = networkBrain;
        } catch (Throwable t) {
            Log.w(TAG, "attachBrainCallbacks failed", t);
        }
    }

    /**
     * Only the exact value 1 enables the feature; a missing setting reads as 0, which disables it.
     */
    private boolean isSmartDataSwitchUserEnabled() {
        return 1 == Settings.Global.getInt(mContext.getContentResolver(), "radio_smart_data_switch_enable", 0);
    }

    /**
     * Synchronized with detach so registration and the source field change together; the null
     * check runs before any state changes.
     */
    public synchronized void attachCellQoeStatusSource(NetworkBrainCenter networkBrain) {
        if (networkBrain == null) {
            throw new NullPointerException("networkBrain must not be null");
        }
        if (mCellQoeStatusSource == networkBrain) {
            return;
        }
        detachCellQoeStatusSource();
        try {
            networkBrain.registerCellQosStatusCallback(mCellQosStatusCallback);
            mCellQoeStatusSource = networkBrain;
        } catch (Throwable t) {
            Log.w(TAG, "attachCellQoeStatusSource failed", t);
        }
    }

    /**
     * The core is given this service as the target for the environment events it observes.
     */
    public void registerEnvironmentListeners() {
        mManager.registerEnvironmentListeners(this);
    }

    public void unregisterEnvironmentListeners() {
        mManager.unregisterEnvironmentListeners();
    }

    /**
     * The finally block clears the field even if unregistering throws, so a later attach will not
     * be skipped as a duplicate.
     */
    private synchronized void detachCellQoeStatusSource() {
        NetworkBrainCenter source = mCellQoeStatusSource;
        if (source == null) {
            return;
        }
        try {
            source.unregisterCellQosStatusCallback(mCellQosStatusCallback);
        } catch (Throwable t) {
            Log.w(TAG, "detachCellQoeStatusSource failed", t);
        } finally {
            mCellQoeStatusSource = null;
        }
    }

    /**
     * Same pattern as detachCellQoeStatusSource: the field is always cleared, even when an
     * unregister call fails.
     */
    private synchronized void detachBrainCallbacks() {
        NetworkBrainCenter source = mBrainCallbackSource;
        if (source == null) {
            return;
        }
        try {
            source.unregisterBrainStateCallback(mBrainStateCallback);
            source.unregisterForegroundAppCallback(mForegroundAppCallback);
            source.unregisterNetworkStateCallback(mNetworkStateCallback);
        } catch (Throwable t) {
            Log.w(TAG, "detachBrainCallbacks failed", t);
        } finally {
            mBrainCallbackSource = null;
        }
    }

    /**
     * The flag travels boxed in obj and is unboxed in the EVENT_SET_ENABLED case.
     */
    public void setEnabled(boolean enabled) {
        sendMessage(obtainMessage(EVENT_SET_ENABLED, enabled));
    }

    /**
     * Alias kept for older callers; it queues the same message as onActiveDataSubscriptionChanged.
     */
    @Deprecated
    public void onDefaultDataSubscriptionChanged(int subId) {
        onActiveDataSubscriptionChanged(subId);
    }

    public void onActiveDataSubscriptionChanged(int subId) {
        sendMessage(obtainMessage(EVENT_ACTIVE_DATA_SUBSCRIPTION_CHANGED, subId, 0));
    }

    public void onUserDefaultDataSubscriptionChanged(int subId) {
        sendMessage(obtainMessage(EVENT_USER_DEFAULT_DATA_CHANGED, subId, 0));
    }

    /**
     * Flags are packed into arg2: bit 0 for validated, bit 1 for metered. For example,
     * validated=true and metered=false gives arg2=1, and both true gives 3.
     */
    public void onConnectivityChanged(int subId, boolean validated, boolean metered) {
        sendMessage(obtainMessage(EVENT_CONNECTIVITY_CHANGED, subId, (validated ? 1 : 0) | (metered ? 2 : 0)));
    }

    public void onCallStateChanged(boolean inCall) {
        sendMessage(obtainMessage(EVENT_CALL_STATE_CHANGED, inCall));
    }

    /**
     * Logs the snapshot on the caller's thread before enqueueing, which pairs with the log written
     * when the message is handled.
     */
    public void onDataEnabledChanged(boolean enabled) {
        Log.i(TAG, "onDataEnabledChanged enqueue dataEnabled=" + enabled
                + ", snapshot=" + mManager.getStateSnapshot());
        sendMessage(obtainMessage(EVENT_DATA_ENABLED_CHANGED, enabled));
    }

    public void onAirplaneModeChanged(boolean enabled) {
        sendMessage(obtainMessage(EVENT_AIRPLANE_MODE_CHANGED, enabled));
    }

    /**
     * A null package name is queued as "", so the handler never casts a null String.
     */
    public void onForegroundAppChanged(String packageName, boolean foreground) {
        sendMessage(obtainMessage(EVENT_FOREGROUND_CHANGED, foreground ? 1 : 0, 0,
                packageName == null ? "" : packageName));
    }

    /**
     * Any pending QoE message is removed first, so at most one, the latest, is ever queued. It is
     * sent at once if the engine asks for a re-evaluation; otherwise it waits until 10 s after the
     * last dispatch.
     */
    public void onQoeInfoChanged(RadioQoeInfo qoeInfo) {
        removeMessages(EVENT_QOE_CHANGED);
        final long now = SystemClock.elapsedRealtime();
        if (SmartDataSwitch.shouldReevaluateForQoeChange(mManager,
                mLastDispatchedQoeInfo, qoeInfo, mLastQoeDispatchElapsedMs, now)) {
            sendMessage(obtainMessage(EVENT_QOE_CHANGED, qoeInfo));
            return;
        }
        // Example: last dispatch at 100000 ms and now at 104000 ms gives a delay of 6000 ms.
        // Before any dispatch the stored value is -1, so the delay is negative and is clamped to
        // 0.
        final long delayMs = 10_000L - (now - mLastQoeDispatchElapsedMs);
        sendMessageDelayed(obtainMessage(EVENT_QOE_CHANGED, qoeInfo), Math.max(delayMs, 0L));
    }

    public void onServiceStateChanged(int subId, ServiceState serviceState) {
        sendMessage(obtainMessage(EVENT_SERVICE_STATE_CHANGED, subId, 0, serviceState));
    }

    public void onSignalStrengthChanged(int subId, SignalStrength signalStrength) {
        sendMessage(obtainMessage(EVENT_SIGNAL_STRENGTH_CHANGED, subId, 0, signalStrength));
    }

    public void onSimStateChanged(int subId, String simState) {
        sendMessage(obtainMessage(EVENT_SIM_STATE_CHANGED, subId, 0, simState));
    }

    public void onOverdueStateChanged(int subId, OverdueSimState.OverdueState overdueState) {
        sendMessage(obtainMessage(EVENT_OVERDUE_STATE_CHANGED, subId, 0, overdueState));
    }

    /**
     * Coalesces bursts, so only the newest pending scene change reaches the engine.
     */
    public void onMobilitySceneChanged(int scene) {
        removeMessages(EVENT_MOBILITY_SCENE_CHANGED);
        sendMessage(obtainMessage(EVENT_MOBILITY_SCENE_CHANGED, scene, 0));
    }

    /**
     * Scene id goes in arg1, and the allowed flag goes in arg2 as 1 or 0.
     */
    private void setMobilitySceneSwitchAllowed(int scene, boolean allowed) {
        sendMessage(obtainMessage(EVENT_SET_MOBILITY_SCENE_SWITCH_ALLOWED, scene, allowed ? 1 : 0));
    }

    // Scene ids: 4 subway, 5 elevator, 6 airport, 7 high-speed rail.
    public void setElevatorSceneSwitchAllowed(boolean allowed) {
        setMobilitySceneSwitchAllowed(5, allowed);
    }

    public void setSubwaySceneSwitchAllowed(boolean allowed) {
        setMobilitySceneSwitchAllowed(4, allowed);
    }

    public void setAirportSceneSwitchAllowed(boolean allowed) {
        setMobilitySceneSwitchAllowed(6, allowed);
    }

    public void setHighSpeedRailSceneSwitchAllowed(boolean allowed) {
        setMobilitySceneSwitchAllowed(7, allowed);
    }

    /**
     * Bridge entry point; the engine handles the request on the handler thread and reports through
     * the given callback.
     */
    @Override
    public void requestRecoverySwitch(int targetSubId, SmartSwitchRecoveryCallback callback) {
        sendMessage(obtainMessage(EVENT_RECOVERY_SWITCH_REQUEST, targetSubId, 0, callback));
    }

    /**
     * These getters bypass the queue, so they may not yet reflect events that are still pending.
     */
    public String getDebugSummary() {
        return mManager.getDebugSummary();
    }

    /**
     * Queued so that mCallbacks is modified only on the handler thread.
     */
    public void registerCallback(SmartDataSwitchCallback callback) {
        sendMessage(obtainMessage(EVENT_REGISTER_CALLBACK, callback));
    }

    public void unregisterCallback(SmartDataSwitchCallback callback) {
        sendMessage(obtainMessage(EVENT_UNREGISTER_CALLBACK, callback));
    }

    public StateSnapshot getStateSnapshot() {
        return mManager.getStateSnapshot();
    }

    public String getCurrentStateName() {
        return mManager.getCurrentStateName();
    }

    /**
     * Cases that break fall through to maybeReportRecoveryMetrics; those that return skip it,
     * namely register, unregister, destroy, unknown codes, and cell QoE while backup verification
     * is inactive.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_REGISTER_CALLBACK:
                handleRegisterCallback((SmartDataSwitchCallback) msg.obj);
                return;
            case EVENT_UNREGISTER_CALLBACK:
                handleUnregisterCallback((SmartDataSwitchCallback) msg.obj);
                return;
            // Event sources are stopped first so nothing new arrives; pending messages and posted
            // callback runnables are then dropped before the engine is destroyed and the looper
            // quits.
            case EVENT_DESTROY:
                mManager.unregisterEnvironmentListeners();
                detachBrainCallbacks();
                detachCellQoeStatusSource();
                mCallbacks.clear();
                unregisterDefaultDataObserver();
                removeCallbacksAndMessages(null);
                mSmartDataSwitch.destroy();
                mHandlerThread.quitSafely();
                return;
            case EVENT_ACTIVE_DATA_SUBSCRIPTION_CHANGED:
                mSmartDataSwitch.onActiveDataSubscriptionChanged(msg.arg1);
                break;
            case EVENT_USER_DEFAULT_DATA_CHANGED:
                mSmartDataSwitch.onUserDefaultDataSubscriptionChanged(msg.arg1);
                break;
            case EVENT_CONNECTIVITY_CHANGED:
                // Unpacks the bits set in onConnectivityChanged: bit 0 is validated and bit 1 is
                // metered.
                mSmartDataSwitch.onConnectivityChanged(
                        msg.arg1,
                        (msg.arg2 & 0x1) != 0,
                        (msg.arg2 & 0x2) != 0);
                break;
            case EVENT_CALL_STATE_CHANGED:
                mSmartDataSwitch.onCallStateChanged((Boolean) msg.obj);
                break;
            case EVENT_DATA_ENABLED_CHANGED:
                Log.i(TAG, "handle EVENT_DATA_ENABLED_CHANGED dataEnabled=" + ((Boolean) msg.obj).booleanValue()
                        + ", before=" + mManager.getStateSnapshot());
                mSmartDataSwitch.onDataEnabledChanged((Boolean) msg.obj);
                break;
            case EVENT_AIRPLANE_MODE_CHANGED:
                mSmartDataSwitch.onAirplaneModeChanged((Boolean) msg.obj);
                break;
            case EVENT_FOREGROUND_CHANGED:
                mSmartDataSwitch.onForegroundAppChanged((String) msg.obj, msg.arg1 != 0);
                break;
            case EVENT_QOE_CHANGED:
                // Records the dispatch on the handler thread, giving the throttle in
                // onQoeInfoChanged its reference point.
                mLastDispatchedQoeInfo = (RadioQoeInfo) msg.obj;
                mLastQoeDispatchElapsedMs = SystemClock.elapsedRealtime();
                mSmartDataSwitch.onQoeInfoChanged((RadioQoeInfo) msg.obj);
                break;
            case EVENT_SERVICE_STATE_CHANGED:
                mSmartDataSwitch.onServiceStateChanged(msg.arg1, (ServiceState) msg.obj);
                break;
            case EVENT_SIGNAL_STRENGTH_CHANGED:
                mSmartDataSwitch.onSignalStrengthChanged(msg.arg1, (SignalStrength) msg.obj);
                break;
            case EVENT_SIM_STATE_CHANGED:
                mSmartDataSwitch.onSimStateChanged(msg.arg1, (String) msg.obj);
                break;
            case EVENT_OVERDUE_STATE_CHANGED:
                mSmartDataSwitch.onOverdueStateChanged(msg.arg1,
                        (OverdueSimState.OverdueState) msg.obj);
                break;
            case EVENT_MOBILITY_SCENE_CHANGED:
                mSmartDataSwitch.onMobilitySceneChanged(msg.arg1);
                break;
            case EVENT_SET_MOBILITY_SCENE_SWITCH_ALLOWED:
                mSmartDataSwitch.setMobilitySceneSwitchAllowed(msg.arg1, msg.arg2 != 0);
                break;
            case EVENT_RECOVERY_SWITCH_REQUEST:
                mSmartDataSwitch.onRecoverySwitchRequested(msg.arg1, (SmartSwitchRecoveryCallback) msg.obj);
                break;
            case EVENT_CELL_QOE_STATUS_CHANGED:
                // The core always stores the latest status with a timestamp, but the engine is
                // told only while backup verification is active.
                mManager.updateCellQoeStatus(msg.arg1, SystemClock.elapsedRealtime());
                if (mManager.isBackupVerificationActive()) {
                    mSmartDataSwitch.onCellQoeStatusChanged(msg.arg1);
                    break;
                }
                return;
            case EVENT_SET_ENABLED:
                // Reads the previous state before the engine changes it, so the metric fires only
                // on a real transition.
                final boolean requestedEnabled = (Boolean) msg.obj;
                final boolean beforeEnabled = mManager.getStateSnapshot().enabled;
                // The voice-call data policy is turned on before the engine is enabled and off
                // after it is disabled, so the policy is on the whole time the engine is enabled.
                if (requestedEnabled) {
                    setDataDuringVoiceCallPolicyEnabled(true);
                }
                mSmartDataSwitch.setEnabled(requestedEnabled);
                if (!requestedEnabled) {
                    setDataDuringVoiceCallPolicyEnabled(false);
                }
                if (mFeatureStateInitialized && beforeEnabled != requestedEnabled) {
                    mMetricsReporter.reportFeatureSwitchChanged(requestedEnabled,
                            mManager.getStateSnapshot());
                }
                mFeatureStateInitialized = true;
                break;
            default:
                return;
        }
        maybeReportRecoveryMetrics();
    }

    /**
     * Applies the policy to the subscription in each active modem slot, skipping slots without a
     * valid id. A failure on one subscription is logged and the loop continues; if none succeeds,
     * a warning is logged.
     */
    private void setDataDuringVoiceCallPolicyEnabled(boolean enabled) {
        final TelephonyManager telephonyManager = mContext.getSystemService(TelephonyManager.class);
        if (telephonyManager == null) {
            Log.e(TAG, "setDataDuringVoiceCallPolicyEnabled: TelephonyManager unavailable");
            return;
        }
        boolean applied = false;
        final int activeModemCount = telephonyManager.getActiveModemCount();
        for (int slotIndex = 0; slotIndex < activeModemCount; slotIndex++) {
            // Example: with two modems and no SIM in slot 1, only the subscription in slot 0 is
            // updated.
            final int subId = SubscriptionManager.getSubscriptionId(slotIndex);
            if (!SubscriptionManager.isValidSubscriptionId(subId)) {
                continue;
            }
            try {
                final TelephonyManager subscriptionTelephonyManager =
                        telephonyManager.createForSubscriptionId(subId);
                // Policy 1: allow data on the non-default subscription during a voice call.
                subscriptionTelephonyManager.setMobileDataPolicyEnabled(
                        1,
                        enabled);
                applied = true;
                Log.i(TAG,
                        "setDataDuringVoiceCallPolicyEnabled: subId=" + subId
                                + ", enabled=" + enabled);
            } catch (RuntimeException e) {
                Log.e(TAG,
                        "setDataDuringVoiceCallPolicyEnabled failed: subId=" + subId
                                + ", enabled=" + enabled,
                        e);
            }
        }
        if (!applied) {
            Log.w(TAG, "setDataDuringVoiceCallPolicyEnabled: no active subscription, enabled="
                    + enabled);
        }
    }

    /**
     * A null or duplicate (by equals) callback is ignored. A new one immediately receives the
     * current snapshot through its own executor.
     */
    private void handleRegisterCallback(SmartDataSwitchCallback callback) {
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        StateSnapshot snapshot = mManager.getStateSnapshot();
        callback.invokeFromExecutor(() -> callback.onStateChanged(snapshot));
    }

    /**
     * Removing a callback that was never registered is a no-op.
     */
    private void handleUnregisterCallback(SmartDataSwitchCallback callback) {
        if (callback == null) {
            return;
        }
        mCallbacks.remove(callback);
    }

    /**
     * Iterates over a copy so the list can change while dispatch is in progress; with no snapshot
     * or no listeners, nothing is sent.
     */
    private void handleStateChanged(StateSnapshot snapshot) {
        if (snapshot == null || mCallbacks.isEmpty()) {
            return;
        }
        List<SmartDataSwitchCallback> callbacks = new ArrayList<>(mCallbacks);
        for (SmartDataSwitchCallback callback : callbacks) {
            callback.invokeFromExecutor(() -> callback.onStateChanged(snapshot));
        }
    }

    /**
     * Watches only the exact global setting URI, not its descendants; a failure is logged and the
     * service runs without this observer.
     */
    private void registerDefaultDataObserver() {
        try {
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("multi_sim_data_call"),
                    false,
                    mDefaultDataObserver);
        } catch (Throwable t) {
            Log.e(TAG, "register default data observer failed", t);
        }
    }

    private void unregisterDefaultDataObserver() {
        try {
            mContext.getContentResolver().unregisterContentObserver(mDefaultDataObserver);
        } catch (Throwable t) {
            Log.e(TAG, "unregister default data observer failed", t);
        }
    }

    /**
     * Metrics and the recovery check run even with no listeners or a null snapshot; only the
     * fan-out needs all three values.
     */
    private void handleSwitchEvent(SwitchEvent event, StateSnapshot snapshot) {
        if (event != null) {
            mMetricsReporter.reportSwitchEvent(event, snapshot);
        }
        maybeReportRecoveryMetrics();
        if (event == null || snapshot == null || mCallbacks.isEmpty()) {
            return;
        }
        List<SmartDataSwitchCallback> callbacks = new ArrayList<>(mCallbacks);
        for (SmartDataSwitchCallback callback : callbacks) {
            callback.invokeFromExecutor(() -> callback.onSwitchEvent(event, snapshot));
        }
    }

    private void handleStateTransition(String from, String to, String reason) {
        mMetricsReporter.reportStateTransition(from, to, reason, mManager.getStateSnapshot());
        maybeReportRecoveryMetrics();
    }

    private void handleReturnTriggerEvaluation(int triggerResult, String reason) {
        mMetricsReporter.reportReturnTriggerEvaluation(triggerResult, reason, mManager.getStateSnapshot());
        maybeReportRecoveryMetrics();
    }

    private void handleRetryExhausted(int retryCount, int maxRetry, String reason) {
        mMetricsReporter.reportRetryExhausted(retryCount, maxRetry, reason, mManager.getStateSnapshot());
        maybeReportRecoveryMetrics();
    }

    /**
     * Reports only when a recovery was triggered with a positive start time and the (start,
     * action) pair differs from the last one reported. Example: after (5000, 2) is reported,
     * another (5000, 2) is skipped, but (5000, 3) is reported.
     */
    private void maybeReportRecoveryMetrics() {
        DataRecoveryManager.RecoverySnapshot recoverySnapshot = mManager.getRecoverySnapshot();
        if (recoverySnapshot == null
                || !recoverySnapshot.recoveryTriggered
                || recoverySnapshot.lastRecoveryStartElapsedMs <= 0
                || (recoverySnapshot.lastRecoveryStartElapsedMs == mLastReportedRecoveryStartElapsedMs
                && recoverySnapshot.lastAction == mLastReportedRecoveryAction)) {
            return;
        }
        StateSnapshot snapshot = mManager.getStateSnapshot();
        mMetricsReporter.reportRecoveryAction(recoverySnapshot, snapshot);
        mMetricsReporter.reportFallbackAction(recoverySnapshot, snapshot);
        mLastReportedRecoveryStartElapsedMs = recoverySnapshot.lastRecoveryStartElapsedMs;
        mLastReportedRecoveryAction = recoverySnapshot.lastAction;
    }

    /**
     * May be called on the brain's thread; it only queues the value in arg1 for the handler.
     */
    private final NetworkBrainCenter.CellQosStatusCallback mCellQosStatusCallback =
            new NetworkBrainCenter.CellQosStatusCallback() {
        @Override
        public void onCellQoeStatusChanged(int cellQos) {
            SmartDataSwitchService.this.sendMessage(
                    SmartDataSwitchService.this.obtainMessage(EVENT_CELL_QOE_STATUS_CHANGED, cellQos, 0));
        }
    };

    /**
     * A brain scenario is treated as a mobility scene and coalesced like any other scene change.
     */
    private final NetworkBrainCenter.BrainStateCallback mBrainStateCallback =
            new NetworkBrainCenter.BrainStateCallback() {
        @Override
        public void onSmartScenarioChanged(int scenario) {
            SmartDataSwitchService.this.onMobilitySceneChanged(scenario);
        }
    };

    private final NetworkBrainCenter.ForegroundAppCallback mForegroundAppCallback =
            new NetworkBrainCenter.ForegroundAppCallback() {
        @Override
        public void onForegroundAppChanged(String packageName, boolean foreground) {
            SmartDataSwitchService.this.onForegroundAppChanged(packageName, foreground);
        }
    };

    private final NetworkBrainCenter.NetworkStateCallback mNetworkStateCallback =
            new NetworkBrainCenter.NetworkStateCallback() {
        // The brain's hasInternet maps to validated and isMobile maps to metered.
        @Override
        public void onConnectivityChanged(int defaultDataSubId, boolean hasInternet, boolean isMobile) {
            SmartDataSwitchService.this.onConnectivityChanged(defaultDataSubId, hasInternet, isMobile);
        }

        @Override
        public void onQoeInfoChanged(RadioQoeInfo radioQoeInfo) {
            SmartDataSwitchService.this.onQoeInfoChanged(radioQoeInfo);
        }
    };

    /**
     * Delivered on this handler's looper; on each change it reads the current default data
     * subscription and queues it as a user default data change.
     */
    private final ContentObserver mDefaultDataObserver = new ContentObserver(this) {
        @Override
        public void onChange(boolean selfChange) {
            SmartDataSwitchService.this.onUserDefaultDataSubscriptionChanged(
                    SubscriptionManager.getDefaultDataSubscriptionId());
        }
    };
}
