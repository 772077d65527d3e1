/*
 * Coordinates switching of the mobile data subscription between a primary and a backup SIM. It
 * owns one environment helper, hands it to the state store, scene tracker, decision manager and
 * stability manager, and forwards most service calls to one of them. buildRuntimeContext gathers
 * store state, stability and throttle figures into a RuntimeContext whose global status also
 * carries a return-to-primary trigger bit mask. A decision becomes an ExecutionPlan;
 * prepareExecutionPlan turns it into the single SwitchSession in mActiveSession, and
 * dispatchPendingExecution sends that as an ordered broadcast to the phone process, so prepare
 * must precede dispatch. Execution state is guarded by mExecutorLock, and event building also
 * locks the store object.
 */
package com.bytedance.radioservice.smartdds;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.listener.OverdueSimState;
import com.bytedance.radioservice.phoneinfo.CellularUsageService;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

/**
 * Main coordinator for the SmartDDS feature.
 *
 * <p>This class owns the lightweight state store, scene tracking, decision
 * manager, environment helpers, and stability manager, then exposes APIs that
 * the service can call.</p>
 */
public final class SmartDataSwitchCore {
    private static final String TAG = "SmartDataSwitch";
    /**
     * TAG is used for state and scene logs, EXECUTOR_TAG for dispatch and test-hook logs.
     */
    private static final String EXECUTOR_TAG = "SmartDataSwitchRequest";
    /**
     * Broadcast action of every override command; the intent is limited by package to
     * PHONE_PROCESS_PACKAGE and carries the EXTRA_* keys below.
     */
    private static final String ACTION_SMART_DDS_OVERRIDE =
            "com.bytedance.radioservice.action.SMART_DDS_OVERRIDE";
    private static final String PERMISSION_SMART_DDS_OVERRIDE =
            "com.bytedance.radioservice.permission.SMART_DDS_OVERRIDE";
    private static final String PHONE_PROCESS_PACKAGE = "com.android.phone";
    private static final String EXTRA_COMMAND = "cmd";
    private static final String EXTRA_PHONE_ID = "phone_id";
    private static final String EXTRA_TIMEOUT_MS = "timeout_ms";
    private static final String EXTRA_SWITCH_TYPE = "switch_type";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_REQUEST_ID = "request_id";
    /**
     * Global-settings keys read by shouldForceDispatchFailureForTest; the count key is lowered by
     * one on each forced failure.
     */
    private static final String TEST_FORCE_DISPATCH_FAIL_COUNT_KEY =
            "smartdds_force_dispatch_fail_count";
    private static final String TEST_FORCE_DISPATCH_FAIL_REASON_KEY =
            "smartdds_force_dispatch_fail_reason";
    private static final String DEFAULT_TEST_FORCE_DISPATCH_FAIL_REASON =
            "adb_forced_dispatch_failure";

    /**
     * Values written to EXTRA_COMMAND: set for a slot-bound override, clear for the global clear.
     */
    private static final int COMMAND_SET_OVERRIDE = 1;
    private static final int COMMAND_CLEAR_OVERRIDE = 2;

    /**
     * 10 × 60 × 1000 = 600000 ms, sent as EXTRA_TIMEOUT_MS with every set command; clear commands
     * carry no timeout extra.
     */
    private static final long OVERRIDE_TIMEOUT_MS = 10L * 60L * 1000L;

    private final Context mContext;
    private final SmartDataSwitchEnvironment mEnvironment;
    private final SwitchStateStore mStore;
    private final SmartDataSwitchSceneTracker mSceneTracker;
    private final DecisionManager mDecisionManager;
    private final StabilityManager mStabilityManager;
    /**
     * Guards mActiveSession, mLastDispatchedRequestId, mTeardownOverrideClearRequested and
     * mLastSwitchRequestElapsedMs; buildSwitchEvent takes it while already holding the mStore
     * monitor, so keep that order whenever both are nested.
     */
    private final Object mExecutorLock = new Object();
    /**
     * Request id of the most recent broadcast, set or clear alike; dispatchPendingSwitchRequest
     * stamps it onto the session after a successful send.
     */
    private long mLastDispatchedRequestId;
    /**
     * Set once a teardown clear is sent, so clearOverrideForTeardown sends at most one clear until
     * onFeatureEnabled, onPrimaryActive, onInvalidActiveDataSubscription or an execution reset
     * drops it.
     */
    private boolean mTeardownOverrideClearRequested;
    /**
     * The one pending or dispatched switch; null means nothing is pending, and the getters below
     * then return invalid ids or type 0.
     */
    private SwitchSession mActiveSession;
    /**
     * elapsedRealtime of the last successful session dispatch, 0 before any or after an execution
     * reset; it feeds the 30-second throttle in getSwitchThrottleRemainingMs.
     */
    private long mLastSwitchRequestElapsedMs;

    /**
     * Creates the shared coordinator instance used by the SmartDDS service.
     */
    SmartDataSwitchCore(Context context) {
        mContext = context;
        // All four components below receive this same environment instance.
        mEnvironment = new SmartDataSwitchEnvironment(context);
        mStore = new SwitchStateStore(mEnvironment);
        mSceneTracker = new SmartDataSwitchSceneTracker(mEnvironment);
        mDecisionManager = new DecisionManager(mEnvironment);
        // The stability manager takes the decision manager, so the latter must be built first.
        mStabilityManager = new StabilityManager(mEnvironment, mDecisionManager);
    }

    /**
     * Logs only when the broadcast was handed off; a failed send is logged inside
     * dispatchOverrideCommandInternal. Unlike clearOverrideForTeardown it neither checks nor sets
     * the teardown flag, and it leaves the active session in place.
     */
    void forceClearOverride(String reason) {
        if (clearOverride(reason)) {
            logRequest("force clear smart DDS override, reason=" + reason);
        }
    }

    /**
     * Exposes state-store and environment wrappers through the core so the
     * service does not reach into individual components directly.
     */
    void cacheServiceState(int subId, ServiceState serviceState) {
        // The environment cache is written before the store checks the same state for a primary
        // cell change.
        mEnvironment.cacheServiceState(subId, serviceState);
        mStore.trackPrimaryCellChange(subId, serviceState);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    void cacheSignalStrength(int subId, SignalStrength signalStrength) {
        mEnvironment.cacheSignalStrength(subId, signalStrength);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    void cacheOverdueState(int subId, OverdueSimState.OverdueState state) {
        mEnvironment.cacheOverdueState(subId, state);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    void registerEnvironmentListeners(SmartDataSwitchService service) {
        mEnvironment.registerSmartDataSwitchListeners(service);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    void unregisterEnvironmentListeners() {
        mEnvironment.unregisterSmartDataSwitchListeners();
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    void refreshTelephonyStateCache(int subId) {
        mEnvironment.refreshTelephonyStateCache(subId);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    ServiceState getServiceState(int subId) {
        return mEnvironment.getServiceState(subId);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    SignalStrength getSignalStrength(int subId) {
        return mEnvironment.getSignalStrength(subId);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    DataRecoveryManager.RecoverySnapshot getRecoverySnapshot() {
        return mEnvironment.getRecoverySnapshot();
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    CellularUsageService.SmartSwitchUsageSnapshot getUsageSnapshot(int subId) {
        return mEnvironment.getUsageSnapshot(subId);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    boolean isDncNetworkValid() {
        return mEnvironment.isDncNetworkValid();
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    boolean isDataInService(ServiceState serviceState) {
        return mEnvironment.isDataInService(serviceState);
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    int resolveActiveDataSubId() {
        return mEnvironment.resolveActiveDataSubId();
    }

    /** See {@link SmartDataSwitchCore#cacheServiceState(int, ServiceState)} for the architecture note. */
    boolean isValidSubId(int subId) {
        return mEnvironment.isValidSubId(subId);
    }

    void updateActiveDataSubscription(int subId) {
        mStore.updateActiveDataSubscription(subId);
    }

    int getActiveDataSubId() {
        return mStore.getActiveDataSubId();
    }

    int getActiveDataSlotId() {
        return mStore.getActiveDataSlotId();
    }

    void syncSubscriptionContextForSimStateChange() {
        mStore.syncSubscriptionContextForSimStateChange();
    }

    void initializePrimaryIfNeeded(int activeDataSubId) {
        mStore.initializePrimaryIfNeeded(activeDataSubId);
    }

    boolean shouldAdoptActiveDataAsPrimary(int activeDataSubId) {
        return mStore.shouldAdoptActiveDataAsPrimary(activeDataSubId);
    }

    int getPrimarySubId() {
        return mStore.getPrimarySubId();
    }

    int getPrimarySlotId() {
        return mStore.getPrimarySlotId();
    }

    int getBackupSubId() {
        return mStore.getBackupSubId();
    }

    int getBackupSlotId() {
        return mStore.getBackupSlotId();
    }

    void adoptActiveDataAsPrimary(int activeDataSubId) {
        mStore.adoptActiveDataAsPrimary(activeDataSubId);
    }

    void setPrimarySubId(int subId) {
        mStore.setPrimarySubId(subId);
    }

    boolean isOnPrimary() {
        return mStore.isOnPrimary();
    }

    boolean isEnabled() {
        return mStore.isEnabled();
    }

    void setEnabled(boolean enabled) {
        mStore.setEnabled(enabled);
    }

    /**
     * Resolves and stores the active data sub, initialises the primary from it if needed, then
     * refreshes the telephony cache for the primary and the backup sub before the primary
     * no-service tracker is reset last.
     */
    void refreshStateForEnableEvaluation() {
        int activeDataSubId = resolveActiveDataSubId();
        updateActiveDataSubscription(activeDataSubId);
        initializePrimaryIfNeeded(activeDataSubId);
        int primarySubId = getPrimarySubId();
        int backupSubId = getBackupSubId();
        if (isValidSubId(primarySubId)) {
            refreshTelephonyStateCache(primarySubId);
        }
        // A backup equal to the primary would refresh the same sub twice, so it is skipped.
        if (isValidSubId(backupSubId) && backupSubId != primarySubId) {
            refreshTelephonyStateCache(backupSubId);
        }
        resetPrimaryNoServiceTracker();
    }

    boolean isOnCall() {
        return mStore.isOnCall();
    }

    void updateOnCallState(boolean onCall) {
        mStore.setOnCall(onCall);
    }

    boolean isDataEnabled() {
        return mStore.isDataEnabled();
    }

    /**
     * Reads the live data-enabled state of one sub from the environment, unlike isDataEnabled,
     * which returns the store's cached flag.
     */
    boolean isLiveDataEnabled(int subId) {
        return mEnvironment.isDataEnabled(subId);
    }

    /**
     * The old value is logged before the store is updated, so the log shows both sides of the
     * change.
     */
    void setDataEnabled(boolean dataEnabled) {
        Log.i(TAG, "setDataEnabled: old=" + mStore.isDataEnabled() + ", new=" + dataEnabled
                + ", activeDataSubId=" + getActiveDataSubId()
                + ", primarySubId=" + getPrimarySubId()
                + ", backupSubId=" + getBackupSubId());
        mStore.setDataEnabled(dataEnabled);
    }

    boolean isAirplaneModeOn() {
        return mStore.isAirplaneModeOn();
    }

    void setAirplaneModeOn(boolean airplaneModeOn) {
        mStore.setAirplaneModeOn(airplaneModeOn);
    }

    boolean isWifiActive() {
        return mStore.isWifiActive();
    }

    boolean isVpnActive() {
        return mStore.isVpnActive();
    }

    void updateConnectivity(int subId, boolean isWifiActive, boolean isVpnActive) {
        mStore.updateConnectivity(subId, isWifiActive, isVpnActive);
    }

    boolean isGaming() {
        return mStore.isGaming();
    }

    String getForegroundPackage() {
        return mStore.getForegroundPackage();
    }

    void updateForegroundApp(String packageName, boolean isGaming) {
        mStore.updateForegroundApp(packageName, isGaming);
    }

    RadioQoeInfo getLastQoeInfo() {
        return mStore.getLastQoeInfo();
    }

    /**
     * Judged by the decision manager from the given QoE sample, not from the sample held by the
     * store.
     */
    boolean isQoeDegraded(RadioQoeInfo qoeInfo) {
        return mDecisionManager.isCurrentDataQoeDegraded(qoeInfo);
    }

    void setLastQoeInfo(RadioQoeInfo qoeInfo) {
        mStore.setLastQoeInfo(qoeInfo);
    }

    void updateCellQoeStatus(int subId, long cooldownDeadlineElapsedMs) {
        mStabilityManager.updateCellQoeStatus(subId, cooldownDeadlineElapsedMs);
    }

    void clearTransientRuntimeInputs() {
        mStore.clearTransientRuntimeInputs();
    }

    /**
     * Produces a core-owned snapshot that includes switch state, recovery,
     * mobility, and phone-level health in one place.
     */
    RuntimeContext buildRuntimeContext(
            long nowElapsedMs,
            long cooldownDeadlineElapsedMs,
            int lastBlockMask,
            boolean pendingRestorePrimaryForSimChange) {
        // Store identity and role state is read first; the degradation, residence, penalty,
        // throttle and readiness results computed next all depend on these sub ids.
        GlobalSwitchStatus global = mStore.globalStatus();
        PhoneStatus[] phones = mStore.phones();
        int activeDataSubId = getActiveDataSubId();
        int activeDataSlotId = getActiveDataSlotId();
        int primarySubId = getPrimarySubId();
        int primarySlotId = getPrimarySlotId();
        int backupSubId = getBackupSubId();
        int backupSlotId = getBackupSlotId();
        boolean onPrimary = isOnPrimary();
        // Degradation is judged from the store's current data QoE at the context's timestamp.
        StabilityManager.PrimaryDegradationStatus degradationStatus = mStabilityManager.getPrimaryDegradationStatus(
                primarySubId,
                activeDataSubId,
                global.currentDataQoe,
                nowElapsedMs);
        // Residence status depends on whether data is currently on the primary.
        BackupResidenceStatus backupResidenceStatus =
                mStabilityManager.getBackupResidenceStatus(nowElapsedMs, onPrimary);
        boolean backupPenaltyActive = mStabilityManager.isBackupVerifyPenaltyActive(backupSubId,
                nowElapsedMs);
        long backupPenaltyRemainingMs = mStabilityManager.getBackupVerifyPenaltyRemainingMs(
                backupSubId,
                nowElapsedMs);
        int backupTriggerType = mStabilityManager.getActiveBackupTriggerType();
        boolean primaryThrottled = isSwitchRequestThrottled(primarySubId);
        long primaryThrottleRemainingMs = getSwitchThrottleRemainingMs(primarySubId, nowElapsedMs);
        boolean backupThrottled = isSwitchRequestThrottled(backupSubId);
        long backupThrottleRemainingMs = getSwitchThrottleRemainingMs(backupSubId, nowElapsedMs);
        // The primary counts as ready only when the decision manager says so and the degradation
        // tracker does not report it degraded; ready but degraded gives false, which also leaves
        // bit 0x1 of the trigger mask clear.
        boolean primaryReadyForReturn = mDecisionManager.isPrimaryReadyForReturn(primarySubId)
                && !degradationStatus.degraded;

        // Derived values are written onto the global status object the store returned, which the
        // RuntimeContext below carries.
        global.activeDataSubId = activeDataSubId;
        global.mobilityScene = mSceneTracker.getCurrentScene();
        global.mobilitySceneSwitchAllowed = mSceneTracker.isCurrentSceneSwitchAllowed();
        global.pendingSwitchType = getPendingSwitchType();
        global.requestedTargetSubId = getRequestedTargetSubId();
        global.lastBlockMask = lastBlockMask;
        global.backupTriggerType = backupTriggerType;
        global.cooldownDeadlineElapsedMs = cooldownDeadlineElapsedMs;
        global.primaryReadyForReturn = primaryReadyForReturn;
        global.backupPenaltyActive = backupPenaltyActive;
        global.backupPenaltyRemainingMs = backupPenaltyRemainingMs;
        global.recoverySnapshot = mEnvironment.getRecoverySnapshot();
        global.degradationStatus = degradationStatus;
        global.backupResidenceStatus = backupResidenceStatus;
        global.primaryCellChangeCount = mStore.getPrimaryCellChangeCount();
        global.primaryDistinctCellCount = mStore.getPrimaryDistinctCellCount();
        global.pendingRestorePrimaryForSimChange = pendingRestorePrimaryForSimChange;

        // Exactly two slots, indices 0 and 1, are refreshed, so phones needs at least two entries;
        // both calls get the same role and throttle inputs and each picks its own by slot.
        refreshPhoneStatus(
                phones[0],
                0,
                primarySlotId,
                primarySubId,
                backupSlotId,
                backupSubId,
                activeDataSlotId,
                activeDataSubId,
                primaryThrottled,
                primaryThrottleRemainingMs,
                backupThrottled,
                backupThrottleRemainingMs,
                backupPenaltyActive,
                backupPenaltyRemainingMs);
        refreshPhoneStatus(
                phones[1],
                1,
                primarySlotId,
                primarySubId,
                backupSlotId,
                backupSubId,
                activeDataSlotId,
                activeDataSubId,
                primaryThrottled,
                primaryThrottleRemainingMs,
                backupThrottled,
                backupThrottleRemainingMs,
                backupPenaltyActive,
                backupPenaltyRemainingMs);

        // The mask must be computed after the global fields above are filled, since it reads
        // primaryReadyForReturn and pendingRestorePrimaryForSimChange from them.
        RuntimeContext context = new RuntimeContext(nowElapsedMs, phones, global, null);
        // Cache the return-to-primary trigger mask on the global status so
        // later evaluation passes can reuse it without re-gathering inputs.
        context.global.returnToPrimaryTriggerMask = collectReturnToPrimaryTriggerMask(context);
        return context;
    }

    /**
     * Assigns the sub id by slot with priority primary, then backup, then active data, then
     * whatever sub the environment maps to the slot; a role is set only in the primary and backup
     * branches. Throttle figures go to both roles, verify-penalty figures only to the backup.
     */
    private void refreshPhoneStatus(
            PhoneStatus phone,
            int slotId,
            int primarySlotId,
            int primarySubId,
            int backupSlotId,
            int backupSubId,
            int activeDataSlotId,
            int activeDataSubId,
            boolean primaryThrottled,
            long primaryThrottleRemainingMs,
            boolean backupThrottled,
            long backupThrottleRemainingMs,
            boolean backupPenaltyActive,
            long backupPenaltyRemainingMs) {
        if (slotId == primarySlotId && mEnvironment.isValidSubId(primarySubId)) {
            phone.role = PhoneStatus.CardRole.PRIMARY;
            phone.subId = primarySubId;
        } else if (slotId == backupSlotId && mEnvironment.isValidSubId(backupSubId)) {
            phone.role = PhoneStatus.CardRole.BACKUP;
            phone.subId = backupSubId;
        } else if (slotId == activeDataSlotId && mEnvironment.isValidSubId(activeDataSubId)) {
            phone.subId = activeDataSubId;
        } else {
            phone.subId = mEnvironment.slotToSubId(slotId);
        }
        // isActiveDataSub is false whenever the active data sub is invalid, even if phone.subId
        // holds that same invalid value.
        phone.isActiveDataSub = mEnvironment.isValidSubId(activeDataSubId)
                && phone.subId == activeDataSubId;
        // For an invalid sub the method stops here, so service, signal, operator, cell, usage and
        // throttle fields keep whatever they held before.
        if (!mEnvironment.isValidSubId(phone.subId)) {
            return;
        }

        ServiceState serviceState = mEnvironment.getServiceState(phone.subId);
        phone.serviceState = serviceState;
        phone.serviceStatus = deriveServiceStatus(serviceState);
        // A null service state gives data network type 0, which fromAndroid then maps.
        phone.dataNetworkType = serviceState != null ? serviceState.getDataNetworkType() : 0;
        phone.networkType = PhoneStatus.NetworkType.fromAndroid(phone.dataNetworkType);
        phone.signalLevel = mEnvironment.getSignalLevel(mEnvironment.getSignalStrength(phone.subId));
        phone.mccMnc = mEnvironment.getOperatorNumeric(phone.subId);
        phone.servingCellId = mEnvironment.getServingCellId(serviceState);
        phone.usageSnapshot = mEnvironment.getUsageSnapshot(phone.subId);
        if (phone.role == PhoneStatus.CardRole.PRIMARY) {
            phone.switchThrottled = primaryThrottled;
            phone.switchThrottleRemainingMs = primaryThrottleRemainingMs;
        } else if (phone.role == PhoneStatus.CardRole.BACKUP) {
            phone.switchThrottled = backupThrottled;
            phone.switchThrottleRemainingMs = backupThrottleRemainingMs;
            phone.verifyPenaltyActive = backupPenaltyActive;
            phone.verifyPenaltyRemainingMs = backupPenaltyRemainingMs;
        }
    }

    /**
     * Checks run in order: null gives UNKNOWN, no data service gives NO_SERVICE, and roaming is
     * tested only for an in-service state, giving ROAM; anything else is HOME.
     */
    private PhoneStatus.ServiceStatus deriveServiceStatus(ServiceState serviceState) {
        if (serviceState == null) {
            return PhoneStatus.ServiceStatus.UNKNOWN;
        }
        if (!mEnvironment.isDataInService(serviceState)) {
            return PhoneStatus.ServiceStatus.NO_SERVICE;
        }
        if (mEnvironment.isRoaming(serviceState)) {
            return PhoneStatus.ServiceStatus.ROAM;
        }
        return PhoneStatus.ServiceStatus.HOME;
    }

    /**
     * Each condition ORs its own bit: 0x10 disabled, 0x40 airplane mode, 0x20 pending SIM-change
     * restore, 0x2 Wi-Fi, 0x4 data off, 0x1 primary ready, 0x8 backup degraded, 0x80 backup
     * session usage limit. For example, primary ready with Wi-Fi active gives 0x1 | 0x2 = 0x3.
     */
    private int collectReturnToPrimaryTriggerMask(RuntimeContext context) {
        int mask = 0;
        if (!context.global.enabled) {
            mask |= 0x10;
        }
        if (context.global.airplaneModeOn) {
            mask |= 0x40;
        }
        if (context.global.pendingRestorePrimaryForSimChange) {
            mask |= 0x20;
        }
        if (context.global.wifiActive) {
            mask |= 0x2;
        }
        if (!context.global.dataEnabled) {
            mask |= 0x4;
        }
        if (context.global.primaryReadyForReturn) {
            mask |= 0x1;
        }
        // The global current data QoE is the sample judged for the backup here.
        if (isBackupDegradedForReturn(context.getBackupSubId(), context.global.currentDataQoe)) {
            mask |= 0x8;
        }
        if (isBackupSessionUsageLimitReached()) {
            mask |= 0x80;
        }
        return mask;
    }

    /**
     * Returns false for an invalid backup sub, true when it has no data service or its signal
     * level is below 3 (level 2 counts as degraded, 3 does not), and otherwise defers to the
     * stability manager's QoE check at the current elapsed time rather than the context's
     * timestamp.
     */
    private boolean isBackupDegradedForReturn(int backupSubId, RadioQoeInfo backupQoeInfo) {
        if (!mEnvironment.isValidSubId(backupSubId)) {
            return false;
        }
        ServiceState backupServiceState = mEnvironment.getServiceState(backupSubId);
        if (!mEnvironment.isDataInService(backupServiceState)) {
            return true;
        }
        SignalStrength backupSignalStrength = mEnvironment.getSignalStrength(backupSubId);
        int backupSignalLevel = mEnvironment.getSignalLevel(backupSignalStrength);
        if (backupSignalLevel < 3) {
            return true;
        }
        return mStabilityManager.isBackupQoeDegradedForReturn(
                backupQoeInfo,
                SystemClock.elapsedRealtime());
    }

    int getMobilityScene() {
        return mSceneTracker.getCurrentScene();
    }

    /**
     * The scene is sanitized before the tracker sees it; when updateScene returns false, this
     * returns false without logging. The previous scene is read after the update, so the log shows
     * the scene just replaced.
     */
    boolean onMobilitySceneChanged(int scene, long nowElapsedMs) {
        int sanitizedScene = SmartDataSwitchConstants.sanitizeMobilityScene(scene);
        if (!mSceneTracker.updateScene(sanitizedScene, nowElapsedMs)) {
            return false;
        }
        Log.d(TAG, "onMobilitySceneChanged: scene="
                + SmartDataSwitchConstants.mobilitySceneToString(sanitizedScene)
                + " (prev="
                + SmartDataSwitchConstants.mobilitySceneToString(mSceneTracker.getPreviousScene())
                + ")");
        return true;
    }

    /**
     * Both the tracker and the log use the sanitized scene, not the raw argument.
     */
    void setMobilitySceneSwitchAllowed(int scene, boolean allowed) {
        int sanitizedScene = SmartDataSwitchConstants.sanitizeMobilityScene(scene);
        mSceneTracker.setSceneSwitchAllowed(sanitizedScene, allowed);
        Log.i(TAG, "setMobilitySceneSwitchAllowed: scene="
                + SmartDataSwitchConstants.mobilitySceneToString(sanitizedScene)
                + ", allowed=" + allowed);
    }

    String getOperatorNumeric(int subId) {
        return mEnvironment.getOperatorNumeric(subId);
    }

    long getCurrentSwitchRoundId() {
        return mStore.getCurrentSwitchRoundId();
    }

    long startSwitchRoundIfNeeded(long nowElapsedMs) {
        return mStore.startSwitchRoundIfNeeded(nowElapsedMs);
    }

    void endSwitchRound() {
        mStore.endSwitchRound();
    }

    void onBackupSwitchObserved(long nowElapsedMs, int triggerType, int backupSubId) {
        mStabilityManager.noteBackupActivated(nowElapsedMs, getUsageSnapshot(backupSubId));
    }

    /**
     * The usage snapshot is taken for whichever sub the store holds as backup at call time.
     */
    void onPrimaryRestoredFromBackup() {
        mStabilityManager.notePrimaryRestored(getUsageSnapshot(getBackupSubId()));
    }

    long getLastSwitchToBackupElapsedMs() {
        return mStabilityManager.getLastSwitchToBackupElapsedMs();
    }

    long getLastObservedBackupSessionId() {
        return mStabilityManager.getLastObservedBackupSessionId();
    }

    long getLastObservedBackupDurationMs() {
        return mStabilityManager.getLastObservedBackupDurationMs();
    }

    long getLastObservedBackupUsageDeltaBytes() {
        return mStabilityManager.getLastObservedBackupUsageDeltaBytes();
    }

    boolean isBackupSessionUsageLimitReached() {
        return mStabilityManager.isBackupSessionUsageLimitReached();
    }

    void refreshBackupSessionUsage() {
        mStabilityManager.refreshBackupSessionUsage();
    }

    void markBackupSessionUsageLimitReached(int subId) {
        mStabilityManager.markBackupSessionUsageLimitReached(subId);
    }

    boolean registerBackupSessionUsageLimitCallback(
            int subId,
            CellularUsageService.SmartSwitchSessionUsageCallback callback) {
        return mEnvironment.registerBackupSessionUsageLimitCallback(subId, callback);
    }

    void unregisterBackupSessionUsageLimitCallback() {
        mEnvironment.unregisterBackupSessionUsageLimitCallback();
    }

    long getBackupSessionUsageLimitBytes() {
        return mStabilityManager.getBackupSessionUsageLimitBytes();
    }

    int getLastObservedBackupTriggerType() {
        return mStabilityManager.getLastObservedBackupTriggerType();
    }

    int getBackupVerifyTriggerType() {
        return mStabilityManager.getBackupVerifyTriggerType();
    }

    int getActiveBackupTriggerType() {
        return mStabilityManager.getActiveBackupTriggerType();
    }

    int getBackupPenaltySubId() {
        return mStabilityManager.getBackupPenaltySubId();
    }

    long getBackupPenaltyDeadlineElapsedMs() {
        return mStabilityManager.getBackupPenaltyDeadlineElapsedMs();
    }

    String getLastBackupVerifyResult() {
        return mStabilityManager.getLastBackupVerifyResult();
    }

    boolean shouldStartBackupVerification(int backupSubId, int backupTriggerType) {
        return mStabilityManager.shouldStartBackupVerification(backupSubId, backupTriggerType);
    }

    boolean isBackupVerificationActive() {
        return mStabilityManager.isBackupVerificationActive();
    }

    void startBackupVerification(
            int backupSubId,
            int backupTriggerType,
            RadioQoeInfo baselineQoe,
            long nowElapsedMs) {
        mStabilityManager.startBackupVerification(
                backupSubId,
                backupTriggerType,
                baselineQoe,
                nowElapsedMs);
    }

    String describeActiveSwitchSession() {
        return mStabilityManager.describeActiveSwitchSession();
    }

    long getBackupVerifyTimeoutMs() {
        return mStabilityManager.getBackupVerifyTimeoutMs();
    }

    String getBackupVerifyFailureReason(boolean cellChanged, int backupSignalLevel) {
        return mStabilityManager.getBackupVerifyFailureReason(cellChanged, backupSignalLevel);
    }

    void markBackupVerificationPassed() {
        mStabilityManager.markBackupVerificationPassed();
    }

    String getSwitchGainSummary(RadioQoeInfo postSwitchQoeInfo) {
        return mStabilityManager.getSwitchGainSummary(postSwitchQoeInfo);
    }

    void clearBackupPenalty() {
        mStabilityManager.clearBackupPenalty();
    }

    void markBackupVerificationFailed(String failureReason) {
        mStabilityManager.markBackupVerificationFailed(failureReason);
    }

    void markBackupVerifyFailurePenalty(int backupSubId) {
        mStabilityManager.markBackupVerifyFailurePenalty(backupSubId);
    }

    void clearBackupVerificationRuntime() {
        mStabilityManager.clearBackupVerificationRuntime();
    }

    /**
     * Ends the switch round and clears session, throttle timestamp and teardown flag; it differs
     * from resetRuntime only in which stability manager reset it calls.
     */
    void resetForPrimaryChange() {
        endSwitchRound();
        mStabilityManager.resetForPrimaryChange();
        resetExecutionForPrimaryChange();
    }

    void resetRuntime() {
        endSwitchRound();
        mStabilityManager.reset();
        resetExecutionRuntime();
    }

    /**
     * Execution-only reset with the same effect as the execution part of resetForPrimaryChange.
     */
    void resetExecutionRuntime() {
        resetExecutionForPrimaryChange();
    }

    boolean isPrimaryNoServiceSustained(long nowElapsedMs) {
        return mStabilityManager.isPrimaryNoServiceSustained(nowElapsedMs);
    }

    void resetPrimaryNoServiceTracker() {
        mStabilityManager.resetPrimaryNoServiceTracker();
    }

    /**
     * Feeds the primary degradation tracker the store's current primary and active data sub ids;
     * buildRuntimeContext later reads its status.
     */
    void updateRuntimeTrackers(long nowElapsedMs) {
        mStabilityManager.updatePrimaryDegradationTracker(
                getPrimarySubId(),
                getActiveDataSubId(),
                nowElapsedMs);
    }

    boolean isBackupVerifyPenaltyActive(int backupSubId, long nowElapsedMs) {
        return mStabilityManager.isBackupVerifyPenaltyActive(backupSubId, nowElapsedMs);
    }

    long getBackupVerifyPenaltyRemainingMs(int backupSubId, long nowElapsedMs) {
        return mStabilityManager.getBackupVerifyPenaltyRemainingMs(backupSubId, nowElapsedMs);
    }

    boolean isPrimaryReadyForReturn(int primarySubId) {
        return mDecisionManager.isPrimaryReadyForReturn(primarySubId);
    }

    DecisionManager.SwitchDecision evaluatePrimaryDecision(RuntimeContext context) {
        return mDecisionManager.evaluatePrimaryState(context);
    }

    DecisionManager.SwitchDecision evaluateBackupReturnDecision(RuntimeContext context) {
        return mDecisionManager.evaluateBackupReturn(context);
    }

    /**
     * Returns false for a null context. Example: mask 0x9 (primary ready plus backup degraded)
     * gives 0x9 & 0xfe = 0x8, so true; mask 0x1 alone gives 0, so false.
     */
    boolean shouldEvaluateImmediateReturnToPrimary(RuntimeContext context) {
        // Any trigger other than "primary ready" (bit 0x1) asks for an immediate return.
        return context != null
                && (context.global.returnToPrimaryTriggerMask & 0xfe) != 0;
    }

    /**
     * Returns null unless the decision asks to prepare a switch; slot, type, trigger and backup
     * flag are copied from the decision without lookup.
     */
    ExecutionPlan buildExecutionPlan(DecisionManager.SwitchDecision decision) {
        if (decision == null || !decision.prepareSwitch) {
            return null;
        }
        return new ExecutionPlan(
                decision.targetSubId,
                decision.targetSlotId,
                decision.switchType,
                decision.triggerType,
                decision.prepareBackupSwitch);
    }

    /**
     * Plan with trigger type 0 and the backup-switch flag off, so prepareExecutionPlan skips round
     * and stability setup for it.
     */
    ExecutionPlan buildExecutionPlan(int targetSubId, int switchType) {
        return new ExecutionPlan(
                targetSubId,
                resolveTargetSlotId(targetSubId),
                switchType,
                0,
                false);
    }

    /**
     * The store's primary and backup subs use the store's slots; any other sub falls back to
     * SubscriptionManager.getSlotIndex, and an invalid slot from there makes
     * dispatchPendingSwitchRequest skip the session.
     */
    private int resolveTargetSlotId(int targetSubId) {
        if (targetSubId == getPrimarySubId()) {
            return getPrimarySlotId();
        }
        if (targetSubId == getBackupSubId()) {
            return getBackupSlotId();
        }
        return SubscriptionManager.getSlotIndex(targetSubId);
    }

    /**
     * Builds a session from the plan and the source sub's current state; for backup switches it
     * also starts a switch round with the session id, hands the session to the stability manager
     * and resets the primary cell change count. The new session replaces any earlier one without
     * touching the throttle timestamp, and the returned event has timestamp 0 and result
     * "prepared".
     */
    SwitchEvent prepareExecutionPlan(
            ExecutionPlan plan,
            int sourceSubId,
            RadioQoeInfo preQoeInfo,
            int eventSourceSubId) {
        // Pending execution state is in-memory only.
        if (plan == null) {
            return null;
        }
        SwitchSession session = buildSwitchSession(plan, sourceSubId, preQoeInfo);
        if (plan.backupSwitch) {
            startSwitchRoundIfNeeded(session.sessionId);
            mStabilityManager.prepareBackupSwitch(session);
            mStore.resetPrimaryCellChangeCount();
        }
        synchronized (mExecutorLock) {
            mActiveSession = session;
        }
        return buildSwitchEvent(
                0L,
                eventSourceSubId,
                plan.targetSubId,
                plan.switchType,
                "prepared",
                "prepare_switch_request",
                "sessionId=" + session.sessionId
                        + ",slotId=" + plan.targetSlotId);
    }

    /**
     * Returns the live session object held in the field, so later markDispatched or markFailed
     * calls on it are visible to the caller.
     */
    SwitchSession getSwitchSession() {
        synchronized (mExecutorLock) {
            return mActiveSession;
        }
    }

    /**
     * A pending backup execution is a session of switch type 1 whose assigned target is this sub.
     */
    boolean hasPendingBackupExecution(int backupSubId) {
        synchronized (mExecutorLock) {
            return isPendingBackupSwitchLocked(backupSubId);
        }
    }

    /**
     * True only for a switch-type-3 session whose assigned target equals the given primary sub.
     */
    boolean hasPendingPrimaryExecution(int primarySubId) {
        synchronized (mExecutorLock) {
            return mActiveSession != null
                    && isAssignedSubId(mActiveSession.targetSubId)
                    && mActiveSession.targetSubId == primarySubId
                    && mActiveSession.switchType == 3;
        }
    }

    boolean dispatchPendingExecution(String reason) {
        return dispatchPendingSwitchRequest(reason);
    }

    /**
     * Returns 0 when no session exists.
     */
    long getTrackedDispatchRequestId() {
        synchronized (mExecutorLock) {
            return mActiveSession != null ? mActiveSession.dispatchRequestId : 0L;
        }
    }

    /**
     * Captures the source sub's data-service state, signal level, network validity and recovery
     * exhaustion at preparation time; the recorded backup sub is the target for backup switches
     * and the store's backup otherwise. A null recovery snapshot counts as not exhausted.
     */
    private SwitchSession buildSwitchSession(
            ExecutionPlan plan,
            int sourceSubId,
            RadioQoeInfo preQoeInfo) {
        ServiceState sourceServiceState = mEnvironment.getServiceState(sourceSubId);
        SignalStrength sourceSignalStrength = mEnvironment.getSignalStrength(sourceSubId);
        DataRecoveryManager.RecoverySnapshot recoverySnapshot = mEnvironment.getRecoverySnapshot();
        return new SwitchSession(
                plan.targetSubId,
                plan.targetSlotId,
                plan.switchType,
                plan.triggerType,
                plan.backupSwitch,
                sourceSubId,
                plan.backupSwitch ? plan.targetSubId : getBackupSubId(),
                preQoeInfo,
                mEnvironment.isDncNetworkValid(),
                recoverySnapshot != null && recoverySnapshot.isRecoveryExhaustedAndNetworkInvalid(),
                mEnvironment.isDataInService(sourceServiceState),
                mEnvironment.getSignalLevel(sourceSignalStrength));
    }

    void onFeatureEnabled() {
        synchronized (mExecutorLock) {
            mTeardownOverrideClearRequested = false;
        }
    }

    /**
     * Drops the pending session as well as the teardown flag, unlike the two handlers beside it.
     */
    void onInvalidActiveDataSubscription() {
        synchronized (mExecutorLock) {
            mActiveSession = null;
            mTeardownOverrideClearRequested = false;
        }
    }

    void onPrimaryActive() {
        synchronized (mExecutorLock) {
            mTeardownOverrideClearRequested = false;
        }
    }

    /**
     * An invalid sub id never matches, even when the session target is also invalid.
     */
    boolean isTargetSubId(int subId) {
        synchronized (mExecutorLock) {
            return mActiveSession != null && isAssignedSubId(subId)
                    && subId == mActiveSession.targetSubId;
        }
    }

    void clearRequestedTarget() {
        synchronized (mExecutorLock) {
            mActiveSession = null;
        }
    }

    int getRequestedTargetSubId() {
        synchronized (mExecutorLock) {
            return mActiveSession != null ? mActiveSession.targetSubId : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    int getRequestedTargetSlotId() {
        synchronized (mExecutorLock) {
            return mActiveSession != null ? mActiveSession.targetSlotId : SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        }
    }

    /**
     * 0 means no pending type; dispatchPendingSwitchRequest refuses a session whose type is 0.
     */
    int getPendingSwitchType() {
        synchronized (mExecutorLock) {
            return mActiveSession != null ? mActiveSession.switchType : 0;
        }
    }

    /**
     * Uses the current elapsed time; only the sub the active session targets can be throttled.
     */
    boolean isSwitchRequestThrottled(int targetSubId) {
        return getSwitchThrottleRemainingMs(targetSubId, SystemClock.elapsedRealtime()) > 0L;
    }

    /**
     * Remaining = 30000 − (now − last dispatch), floored at 0, and only when the session targets
     * this sub. Example: dispatched at 100000 ms, now 112000 ms gives 18000 ms. The timestamp is
     * shared by all subs, so a session for any sub prepared within 30 s of the last dispatch reads
     * as throttled; after a reset the timestamp is 0, so it reads unthrottled once uptime passes
     * 30 s.
     */
    long getSwitchThrottleRemainingMs(int targetSubId, long nowElapsedMs) {
        synchronized (mExecutorLock) {
            if (mActiveSession != null
                    && mActiveSession.targetSubId == targetSubId) {
                return Math.max(0L,
                        30000L - (nowElapsedMs - mLastSwitchRequestElapsedMs));
            }
            return 0L;
        }
    }

    /**
     * Does nothing unless tornDown is true and no teardown clear has been sent yet. The flag is
     * set only when clearOverride returns true, so a failed send leaves later calls free to try
     * again.
     */
    void clearOverrideForTeardown(
            String reason,
            boolean tornDown,
            int activeSubId,
            int primarySubId) {
        synchronized (mExecutorLock) {
            if (mTeardownOverrideClearRequested || !tornDown) {
                return;
            }
        }
        if (clearOverride(reason)) {
            int pendingSwitchType;
            synchronized (mExecutorLock) {
                mTeardownOverrideClearRequested = true;
                // getPendingSwitchType re-enters mExecutorLock, which Java monitors allow, and its
                // value is used only for the log.
                pendingSwitchType = getPendingSwitchType();
            }
            logRequest("clear smart DDS override for teardown, reason=" + reason
                    + ", activeDataSubId=" + activeSubId
                    + ", primarySubId=" + primarySubId
                    + ", pendingSwitchType="
                    + SmartDataSwitchConstants.switchTypeToString(pendingSwitchType));
        }
    }

    /**
     * True when any session of switch type 1 exists; otherwise false when a primary session is
     * reported, and else true for any assigned target sub.
     */
    boolean mayHaveRemoteOverride(
            boolean hasPrimarySession,
            int targetSubId,
            int primarySubId,
            int backupSubId) {
        synchronized (mExecutorLock) {
            if (isPendingBackupSwitchLocked(backupSubId)
                    || (mActiveSession != null
                    && mActiveSession.switchType == 1)) {
                return true;
            }
        }
        if (hasPrimarySession) {
            return false;
        }
        return isAssignedSubId(targetSubId);
    }

    /**
     * Session, throttle timestamp and teardown flag are cleared together under one lock hold.
     */
    private void resetExecutionForPrimaryChange() {
        synchronized (mExecutorLock) {
            mActiveSession = null;
            mLastSwitchRequestElapsedMs = 0L;
            mTeardownOverrideClearRequested = false;
        }
    }

    /**
     * Copies the session reference under the lock, then validates and sends outside it. A session
     * is skipped when null, with an unassigned target, an invalid slot or type 0. On a failed send
     * it is marked failed and stays active; on success the throttle time is recorded.
     */
    private boolean dispatchPendingSwitchRequest(String reason) {
        SwitchSession activeSession;
        synchronized (mExecutorLock) {
            activeSession = mActiveSession;
        }
        if (activeSession == null || !isAssignedSubId(activeSession.targetSubId)
                || activeSession.targetSlotId == SubscriptionManager.INVALID_SIM_SLOT_INDEX
                || activeSession.switchType == 0) {
            logRequest("skip dispatch invalid pending switch, session=" + activeSession
                    + ", targetSubId=" + getRequestedTargetSubId()
                    + ", targetSlotId=" + getRequestedTargetSlotId()
                    + ", type=" + SmartDataSwitchConstants.switchTypeToString(getPendingSwitchType())
                    + ", reason=" + reason);
            return false;
        }
        if (!dispatchSwitchRequest(
                activeSession.targetSlotId,
                activeSession.switchType,
                reason)) {
            // Record the dispatch failure on the pending session.
            activeSession.markFailed("DISPATCH_FAILED");
            logRequest("dispatch smart DDS override failed, targetSubId="
                    + activeSession.targetSubId
                    + ", targetSlotId=" + activeSession.targetSlotId
                    + ", type=" + SmartDataSwitchConstants.switchTypeToString(
                    activeSession.switchType)
                    + ", reason=" + reason);
            return false;
        }
        // The throttle timestamp is set even if the session was replaced during the send, but only
        // the still-active session is stamped with the request id.
        synchronized (mExecutorLock) {
            mLastSwitchRequestElapsedMs = SystemClock.elapsedRealtime();
            if (mActiveSession == activeSession) {
                activeSession.markDispatched(mLastDispatchedRequestId);
            }
        }
        logRequest("dispatch smart DDS override request, session="
                + activeSession + ", reason=" + reason);
        return true;
    }

    /**
     * Type 3 becomes a clear, so it carries no slot, timeout or type extras, though its type still
     * reaches the test hook.
     */
    private boolean dispatchSwitchRequest(
            int targetSlotId,
            int switchType,
            String reason) {
        // Switch type 3 returns to the primary card, which is sent as a clear.
        return dispatchOverrideCommandInternal(
                switchType == 3,
                targetSlotId,
                OVERRIDE_TIMEOUT_MS,
                switchType,
                reason);
    }

    /**
     * Switch type 0 keeps the test hook from forcing this clear to fail, and the invalid slot and
     * zero timeout are not put on the intent.
     */
    private boolean clearOverride(String reason) {
        return dispatchOverrideCommandInternal(
                true,
                SubscriptionManager.INVALID_SIM_SLOT_INDEX,
                0L,
                0,
                reason);
    }

    /**
     * Returns true once the broadcast is handed off; any exception while building or sending is
     * logged with all inputs and gives false.
     */
    private boolean dispatchOverrideCommandInternal(
            boolean clear,
            int targetSlotId,
            long timeoutMs,
            int switchType,
            String reason) {
        try {
            if (shouldForceDispatchFailureForTest(clear, targetSlotId, switchType, reason)) {
                return false;
            }
            // The request id is the current elapsedRealtime in milliseconds, sent as
            // EXTRA_REQUEST_ID and remembered for markDispatched.
            long requestId = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ACTION_SMART_DDS_OVERRIDE);
            // Setting the package delivers the broadcast only to receivers in the phone process
            // package.
            intent.setPackage(PHONE_PROCESS_PACKAGE);
            intent.putExtra(EXTRA_COMMAND, clear ? COMMAND_CLEAR_OVERRIDE : COMMAND_SET_OVERRIDE);
            if (!clear) {
                intent.putExtra(EXTRA_PHONE_ID, targetSlotId);
                intent.putExtra(EXTRA_TIMEOUT_MS, timeoutMs);
                intent.putExtra(EXTRA_SWITCH_TYPE, switchType);
            } else {
                // Clear override is a global command, not bound to a slot.
                intent.putExtra(EXTRA_PHONE_ID, SubscriptionManager.INVALID_SIM_SLOT_INDEX);
            }
            intent.putExtra(EXTRA_REASON, reason);
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            // Recorded for clears as well as sets, so a clear sent between a set and its
            // markDispatched changes the id the session gets.
            synchronized (mExecutorLock) {
                mLastDispatchedRequestId = requestId;
            }
            // Ordered broadcast with no receiver permission, result receiver, handler or initial
            // result; the call returns without waiting for receivers.
            mContext.sendOrderedBroadcast(
                    intent,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null);
            return true;
        } catch (Exception e) {
            Log.e(EXECUTOR_TAG,
                    "dispatch smart DDS override command failed"
                            + ", isClear=" + clear
                            + ", targetSlotId=" + targetSlotId
                            + ", switchType=" + switchType
                            + ", reason=" + reason,
                    e);
            return false;
        }
    }

    /**
     * For example, a count of 2 makes the next two eligible sends fail and leaves 0, so the third
     * goes out. Type 0 sends, which clearOverride uses, are never forced; a type-3 clear from
     * dispatchSwitchRequest can be.
     */
    private boolean shouldForceDispatchFailureForTest(
            boolean clear,
            int targetSlotId,
            int switchType,
            String reason) {
        // Test hook: a positive count in global settings forces dispatch
        // failures, consuming one from the count per forced failure.
        if (switchType == 0) {
            return false;
        }
        int forceCount = Settings.Global.getInt(
                mContext.getContentResolver(),
                TEST_FORCE_DISPATCH_FAIL_COUNT_KEY,
                0);
        if (forceCount <= 0) {
            return false;
        }
        int nextForceCount = forceCount - 1;
        Settings.Global.putInt(
                mContext.getContentResolver(),
                TEST_FORCE_DISPATCH_FAIL_COUNT_KEY,
                nextForceCount);
        // The reason setting only feeds the log; when unset, the default reason is logged.
        String testFailureReason = Settings.Global.getString(
                mContext.getContentResolver(),
                TEST_FORCE_DISPATCH_FAIL_REASON_KEY);
        Log.w(EXECUTOR_TAG, "force SmartDDS dispatch failure for test."
                + " isClear=" + clear
                + ", targetSlotId=" + targetSlotId
                + ", switchType=" + SmartDataSwitchConstants.switchTypeToString(switchType)
                + ", reason=" + reason
                + ", remainingBeforeConsume=" + forceCount
                + ", remainingAfterConsume=" + nextForceCount
                + ", testReason=" + (testFailureReason == null
                ? DEFAULT_TEST_FORCE_DISPATCH_FAIL_REASON
                : testFailureReason));
        return true;
    }

    /**
     * Caller must hold mExecutorLock; every caller here does.
     */
    private boolean isPendingBackupSwitchLocked(int subId) {
        return mActiveSession != null
                && isAssignedSubId(mActiveSession.targetSubId)
                && mActiveSession.targetSubId == subId
                && mActiveSession.switchType == 1;
    }

    private void logRequest(String message) {
        Log.i(EXECUTOR_TAG, message);
    }

    // Snapshot, debug and event-building APIs are also routed through the core.
    public StateSnapshot getStateSnapshot() { return mStore.getStateSnapshot(); }

    public String getCurrentStateName() { return mStore.getCurrentStateName(); }

    public String getDebugSummary() { return mStore.getDebugSummary(); }

    StateSnapshot updateStateSnapshot(String phase, RuntimeContext context) {
        return mStore.updateStateSnapshot(phase, context);
    }

    /**
     * Short form that passes failReason 0 and duration 0.
     */
    SwitchEvent buildSwitchEvent(
            long timestamp,
            int sourceSubId,
            int targetSubId,
            int switchType,
            String result,
            String reason,
            String detail) {
        return buildSwitchEvent(
                timestamp,
                sourceSubId,
                targetSubId,
                switchType,
                result,
                reason,
                detail,
                0,
                0L);
    }

    /**
     * Builds the event while holding the mStore monitor and nests mExecutorLock through
     * getSwitchSession. Session id, trigger type and pre-switch QoE come from the active session
     * when one exists; otherwise id and trigger come from the stability manager's last observed
     * backup and the QoE summary is "null". The usage delta always comes from the stability
     * manager.
     */
    SwitchEvent buildSwitchEvent(
            long timestamp,
            int sourceSubId,
            int targetSubId,
            int switchType,
            String result,
            String reason,
            String detail,
            int failReason,
            long durationMs) {
        SwitchEvent event;
        synchronized (mStore) {
            SwitchSession session = getSwitchSession();
            long backupSessionId = session != null
                    ? session.sessionId
                    : mStabilityManager.getLastObservedBackupSessionId();
            int backupTriggerType = session != null
                    ? session.triggerType
                    : mStabilityManager.getLastObservedBackupTriggerType();
            String preQoeSummary = session != null
                    ? SmartDataSwitchConstants.qoeToShortString(session.preQoeInfo)
                    : "null";
            long backupUsageDeltaBytes =
                    mStabilityManager.getLastObservedBackupUsageDeltaBytes();
            // Signal levels and network types read 0 for an invalid sub id.
            int sourceSignalLevel = getSignalLevelForSubId(sourceSubId);
            int targetSignalLevel = getSignalLevelForSubId(targetSubId);
            int sourceNetworkType = getNetworkTypeForSubId(sourceSubId);
            int targetNetworkType = getNetworkTypeForSubId(targetSubId);
            int returnToPrimaryTriggerMask = mStore.globalStatus().returnToPrimaryTriggerMask;

            event = new SwitchEvent(
                    timestamp,
                    backupSessionId,
                    sourceSubId,
                    targetSubId,
                    switchType,
                    result,
                    reason,
                    detail,
                    backupTriggerType,
                    failReason,
                    durationMs,
                    backupUsageDeltaBytes,
                    preQoeSummary,
                    sourceSignalLevel,
                    targetSignalLevel,
                    sourceNetworkType,
                    targetNetworkType,
                    returnToPrimaryTriggerMask);
        }
        return event;
    }

    private int getSignalLevelForSubId(int subId) {
        if (!mEnvironment.isValidSubId(subId)) {
            return 0;
        }
        SignalStrength signalStrength = mEnvironment.getSignalStrength(subId);
        return mEnvironment.getSignalLevel(signalStrength);
    }

    /**
     * A null service state also gives 0, the same as an invalid sub.
     */
    private int getNetworkTypeForSubId(int subId) {
        if (!mEnvironment.isValidSubId(subId)) {
            return 0;
        }
        ServiceState serviceState = mEnvironment.getServiceState(subId);
        return serviceState != null ? serviceState.getDataNetworkType() : 0;
    }

    /**
     * Only INVALID_SUBSCRIPTION_ID counts as unassigned; every other value, including other
     * negatives, counts as assigned.
     */
    private boolean isAssignedSubId(int subId) {
        return subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Snapshot of the switch plan chosen before the actual override command
     * is emitted.
     */
    static final class ExecutionPlan {
        final int targetSubId;
        final int targetSlotId;
        final int switchType;
        final int triggerType;
        /**
         * When true, prepareExecutionPlan starts a round and hands the session to the stability
         * manager, and buildSwitchSession records the target as the backup sub.
         */
        final boolean backupSwitch;

        ExecutionPlan(
                int targetSubId,
                int targetSlotId,
                int switchType,
                int triggerType,
                boolean backupSwitch) {
            this.targetSubId = targetSubId;
            this.targetSlotId = targetSlotId;
            this.switchType = switchType;
            this.triggerType = triggerType;
            this.backupSwitch = backupSwitch;
        }
    }

}
