/*
 * Switches the mobile data subscription automatically between a primary and a backup SIM and back
 * again, using a StateMachine with seven states. Public entry points can be called from any
 * thread; they only post numbered messages. Each state's processMessage runs under mStateLock. It
 * first turns a message into a reason string and updates the SmartDataSwitchCore caches
 * (handleCommonMessage), then applies cross-state preconditions (handleGlobalState), and only then
 * passes the reason and a fresh RuntimeContext to the state's own handler. Core decisions arrive
 * as SwitchDecision objects, which applySwitchDecision turns into events, delayed stability
 * checks, execution plans and transitions through transitionToState.
 */
package com.bytedance.radioservice.smartdds;

import android.os.Message;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.android.internal.util.IState;
import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.bytedance.radioservice.datarecovery.SmartSwitchRecoveryCallback;
import com.bytedance.radioservice.listener.OverdueSimState;
import com.bytedance.radioservice.phoneinfo.CellularUsageService;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

import java.util.Arrays;

/**
 * SmartDataSwitch 核心状态机。
 *
 * <p>负责驱动主/备网络之间的整体切换与回切流程，围绕以下状态执行：
 * ON_PRIMARY -> EVALUATE_SWITCH_TO_BACKUP -> SWITCH_TO_BACKUP -> ON_BACKUP -> EVALUATE_RETURN_TO_PRIMARY -> SWITCH_TO_PRIMARY -> PRIMARY_COOLDOWN。
 *
 * <p>它同时负责：
 * 1. 接收订阅、网络、QoE、恢复请求等外部事件并转成状态迁移。
 * 2. 驱动备网验活、主网稳定性复核、失败惩罚与切换后的重新评估。
 * 3. 将切换请求的下发与后续的观察/重试编排在一起。
 */
final class SmartDataSwitch extends StateMachine {
    /**
     * Used by the static shouldReevaluateForQoeChange. A QoE update passes its filter when its
     * degraded flag flips, its score moves by at least 5, its RTT moves by at least 100 ms, or at
     * least 10 s have passed since the last QoE event that was accepted.
     */
    static final long QOE_EVENT_MIN_PROCESS_INTERVAL_MS = 10_000L;
    static final int QOE_SCORE_MIN_MEANINGFUL_DELTA = 5;
    static final int QOE_RTT_MIN_MEANINGFUL_DELTA_MS = 100;

    private static final String TAG = "SmartDataSwitch";
    /**
     * A stability check of type t is posted with message code t + 100. Types 1 to 8 therefore use
     * codes 101 to 108, which sit above the direct event codes 1 to 22 used by the entry points.
     * isStabilityCheckEvent depends on this range.
     */
    private static final int EVENT_STABILITY_CHECK_BASE = 100;
    /**
     * The counter is incremented before it is compared. For a given target and switch type, the
     * first two failures each schedule a retry, and the third gives up.
     */
    private static final int MAX_SWITCH_RETRY_COUNT = 3;

    /**
     * Results of resolvePrimaryRoute. routePrimaryState and handleCooldownState switch on these
     * values to choose the next state.
     */
    private static final int PRIMARY_ROUTE_ON_PRIMARY = 1;
    private static final int PRIMARY_ROUTE_EVALUATE_BACKUP = 2;
    private static final int PRIMARY_ROUTE_PRIMARY_COOLDOWN = 3;
    private static final int PRIMARY_ROUTE_ON_BACKUP = 4;

    /**
     * Guards every state callback as well as destroy() and getDebugSummary(). The last two run on
     * caller threads, so they must not read controller fields while a message is half processed.
     */
    private final Object mStateLock = new Object();
    private final SmartDataSwitchCore mManager;
    private final SmartDataSwitchCallback mCallback;
    private final State mOnPrimaryState = new OnPrimaryState();
    private final State mEvaluateSwitchToBackupState = new EvaluateSwitchToBackupState();
    private final State mSwitchToBackupState = new SwitchToBackupState();
    private final State mOnBackupState = new OnBackupState();
    private final State mEvaluateReturnToPrimaryState = new EvaluateReturnToPrimaryState();
    private final State mSwitchToPrimaryState = new SwitchToPrimaryState();
    private final State mPrimaryCooldownState = new PrimaryCooldownState();
    /**
     * One-shot flag. EvaluateSwitchToBackupState.onEnter consumes it and skips its immediate
     * evaluation, so a failed or unobserved backup dispatch does not re-enter the decision at
     * once.
     */
    private boolean mDeferEvaluateOnEnter;
    // 主网恢复后冷却截止时间，防止频繁来回切换。
    private long mCooldownDeadlineElapsedMs;
    // 最近一次的阻断原因掩码，用于日志/调试展示。
    private int mLastBlockMask;
    // 下一次进入状态时使用的原因字符串。
    private String mPendingEnterReason = "init";
    // 进入新状态时携带的运行时快照。
    private RuntimeContext mPendingEnterRuntimeContext;
    // 切换请求失败后的重试计数，以及该计数对应的目标与切换类型。
    private int mSwitchRetryCount;
    /**
     * Key for the retry counter. -1 and 0 are the reset values, and resetSwitchRetryState treats
     * them as already clear.
     */
    private int mSwitchRetryTargetSubId = -1;
    private int mSwitchRetrySwitchType = 0;
    // 所有待执行的稳定性复核任务都通过这里登记，便于在状态变化时统一取消。
    private final ArrayMap<Integer, StabilityCheck> mPendingStabilityChecks = new ArrayMap<>();
    // 记录每个卡槽上一次观察到的 SIM 状态，便于判断是否发生过真实的 SIM 状态变化。
    private final String[] mLastSimStates = new String[2];
    /**
     * Set when a real SIM state change arrives while data is off the primary. handleGlobalState
     * acts on it through handleSimStateRestoreIfNeeded on the next message. It is cleared once
     * data is back on primary, when the primary is invalid, or by a runtime reset.
     */
    private boolean mPendingRestorePrimaryForSimChange;
    /**
     * At most one recovery request is outstanding. reportRecoveryResult answers it exactly once
     * and then nulls this field and resets mRecoverySwitchBackupSubId to -1.
     */
    private SmartSwitchRecoveryCallback mPendingRecoveryCallback;
    private int mRecoverySwitchBackupSubId = -1;
    /**
     * True while the core accepted the session-usage callback. While it is true,
     * ensureBackupUsageLimitMonitoring drops the 15 s polling check of type 8. It is reset when
     * the limit message (code 20) arrives or when the callback is unregistered.
     */
    private boolean mBackupUsageLimitCallbackRegistered;
    /**
     * 备网会话流量上限回调：
     * 在会话流量达到阈值时，把越界事件作为消息转交给状态机线程处理。
     */
    private final CellularUsageService.SmartSwitchSessionUsageCallback mBackupSessionUsageLimitCallback = new CellularUsageService.SmartSwitchSessionUsageCallback() {
        @Override
        public void onSmartSwitchSessionUsageLimitReached(int triggerSubId, long usedBytes) {
            // Called outside the state machine thread. It only posts message 20, with the sub ID
            // in arg1 and the byte count boxed in obj; handleCommonMessage does the real work on
            // the state machine thread.
            sendMessage(obtainMessage(20, triggerSubId, 0, usedBytes));
        }
    };
    // 最近一次成功进入状态机处理逻辑的 QoE 事件时间，用于控制事件回灌频率。
    private long mLastProcessedQoeElapsedMs = -1L;
    // 被限频后连续跳过的 QoE 事件计数，恢复处理时会体现在原因字符串中。
    private int mSuppressedQoeEventCount;

    /**
     * Registers the seven states without parents and calls start(), which begins processing and
     * enters ON_PRIMARY. Nothing may be posted before the core and callback are set.
     */
    SmartDataSwitch(SmartDataSwitchCore manager, SmartDataSwitchCallback callback) {
        super(TAG);
        mManager = manager;
        mCallback = callback;
        addState(mOnPrimaryState);
        addState(mEvaluateSwitchToBackupState);
        addState(mSwitchToBackupState);
        addState(mOnBackupState);
        addState(mEvaluateReturnToPrimaryState);
        addState(mSwitchToPrimaryState);
        addState(mPrimaryCooldownState);
        setInitialState(mOnPrimaryState);
        start();
    }

    /** 每次状态变化后都把最新快照同步给 SmartDataSwitchCore，并通知回调。 */
    private void syncManagerSnapshot(String newState, RuntimeContext runtimeContext) {
        // A null context is replaced with one built now. The snapshot returned by the core is then
        // forwarded to the callback executor through dispatchStateChanged.
        RuntimeContext context = runtimeContext != null ? runtimeContext : currentRuntimeContext(SystemClock.elapsedRealtime());
        dispatchStateChanged(mManager.updateStateSnapshot(newState, context));
    }

    /**
     * Under the lock, clears any data override with the live context and resets the runtime, which
     * answers a pending recovery callback with false. quitNow() then stops the machine, discarding
     * queued messages.
     */
    void destroy() {
        synchronized (mStateLock) {
            clearOverrideForTeardown("controller_destroy");
            resetRuntimeState();
        }
        quitNow();
    }

    /**
     * Posts message 1. handleSetEnabled applies the flag on the state machine thread, where a null
     * is treated as false.
     */
    void setEnabled(boolean enabled) {
        sendMessage(1, enabled);
    }

    /**
     * Posts message 17 with the caller's sub ID in arg1. handleRecoverySwitchRequested ignores a
     * null callback.
     */
    void onRecoverySwitchRequested(int triggerSubId, SmartSwitchRecoveryCallback callback) {
        sendMessage(obtainMessage(17, triggerSubId, 0, callback));
    }

    /**
     * Posts message 2. handleActiveDataSubscriptionChanged compares the new sub ID against the
     * previous active, primary and backup IDs.
     */
    void onActiveDataSubscriptionChanged(int subId) {
        sendMessage(obtainMessage(2, subId, 0));
    }

    /**
     * Posts message 18, which processMessage handles apart from the normal flow through
     * handleUserDefaultDataSubscriptionChanged.
     */
    void onUserDefaultDataSubscriptionChanged(int subId) {
        sendMessage(obtainMessage(18, subId, 0));
    }

    /**
     * Example: connected=true and validated=false give arg2 = 0x1. Both true give 0x3.
     * handleCommonMessage unpacks the two bits with the same masks.
     */
    void onConnectivityChanged(int subId, boolean connected, boolean validated) {
        // 订阅变化和连通性变化在这里收口为统一消息，避免外部线程直接修改状态机内部状态。
        sendMessage(obtainMessage(3, subId, (connected ? 0x1 : 0) | (validated ? 0x2 : 0)));
    }

    void onCallStateChanged(boolean onCall) {
        sendMessage(4, onCall);
    }

    void onDataEnabledChanged(boolean enabled) {
        sendMessage(5, enabled);
    }

    void onAirplaneModeChanged(boolean enabled) {
        sendMessage(14, enabled);
    }

    /**
     * A null package name is sent as an empty string, so message 6 always carries a String. The
     * game flag travels in arg1 as 1 or 0.
     */
    void onForegroundAppChanged(String packageName, boolean gameForeground) {
        sendMessage(obtainMessage(6, gameForeground ? 1 : 0, 0,
                packageName != null ? packageName : ""));
    }

    /**
     * Posts message 7. handleQoeChanged may drop it as too small or too frequent, and then no
     * state handler runs.
     */
    void onQoeInfoChanged(RadioQoeInfo qoeInfo) {
        sendMessage(7, qoeInfo);
    }

    void onCellQoeStatusChanged(int subId) {
        sendMessage(obtainMessage(22, subId, 0));
    }

    void onServiceStateChanged(int slotId, ServiceState serviceState) {
        sendMessage(obtainMessage(10, slotId, 0, serviceState));
    }

    void onSignalStrengthChanged(int slotId, SignalStrength signalStrength) {
        sendMessage(obtainMessage(11, slotId, 0, signalStrength));
    }

    /**
     * Posts message 15. Only slots 0 and 1 are tracked; handleSimStateChanged drops any other
     * slot.
     */
    void onSimStateChanged(int slotId, String simState) {
        // SIM 状态变化可能会影响主卡/备卡可用性，尤其在备网停驻期间必须统一进状态机处理。
        sendMessage(obtainMessage(15, slotId, 0, simState));
    }

    /**
     * Posts message 21, which only caches the overdue state in the core and then runs a normal
     * re-evaluation.
     */
    void onOverdueStateChanged(int slotId, OverdueSimState.OverdueState overdueState) {
        sendMessage(obtainMessage(21, slotId, 0, overdueState));
    }

    /**
     * Posts message 16. It triggers re-evaluation only when the core's onMobilitySceneChanged
     * returns true.
     */
    void onMobilitySceneChanged(int slotId) {
        sendMessage(obtainMessage(16, slotId, 0));
    }

    /**
     * Posts message 19 with the permission in arg2 as 1 or 0.
     */
    void setMobilitySceneSwitchAllowed(int slotId, boolean allowed) {
        sendMessage(obtainMessage(19, slotId, allowed ? 1 : 0));
    }

    /**
     * Runs on the caller's thread. It takes mStateLock so that the context, the controller fields
     * and the current state name come from one consistent moment.
     */
    String getDebugSummary() {
        synchronized (mStateLock) {
            RuntimeContext context = currentRuntimeContext(SystemClock.elapsedRealtime());
            PhoneStatus primary = context.getPrimary();
            PhoneStatus backup = context.getBackup();
            int activeDataSubId = context.global.activeDataSubId;
            int primarySubId = primary != null ? primary.subId : -1;
            int backupSubId = backup != null ? backup.subId : -1;
            return "SmartDataSwitch{"
                    + "enabled=" + context.global.enabled
                    + ", state=" + currentStateName()
                    + ", activeDataSubId=" + activeDataSubId
                    + ", primarySubId=" + primarySubId
                    + ", backupSubId=" + backupSubId
                    + ", requestedTargetSubId=" + getRequestedTargetSubId()
                    + ", lastBlockMask=" + SmartDataSwitchConstants.blockMaskToString(mLastBlockMask)
                    + ", lastSwitchToBackupElapsedMs=" + mManager.getLastSwitchToBackupElapsedMs()
                    + ", cooldownDeadlineElapsedMs=" + mCooldownDeadlineElapsedMs
                    + ", onCall=" + context.global.onCall
                    + ", pendingSwitchType=" + SmartDataSwitchConstants.switchTypeToString(getPendingSwitchType())
                    + ", backupVerifyTrigger=" + SmartDataSwitchConstants.backupTriggerToString(mManager.getActiveBackupTriggerType())
                    + ", backupPenaltySubId=" + mManager.getBackupPenaltySubId()
                    + ", backupPenaltyDeadlineElapsedMs=" + mManager.getBackupPenaltyDeadlineElapsedMs()
                    + ", lastBackupVerifyResult=" + mManager.getLastBackupVerifyResult()
                    + ", airplaneModeOn=" + context.global.airplaneModeOn
                    + ", foregroundPackage=" + context.global.foregroundPackage
                    + '}';
        }
    }

    /**
     * Entered after data returns from backup. Every message re-runs the same route check, so the
     * machine stays here until the cooldown deadline passes or data leaves the primary.
     */
    private final class PrimaryCooldownState extends SmartState {
        @Override
        public String getName() {
            return "PRIMARY_COOLDOWN";
        }

        /**
         * Routes right away on entry. Entering with an expired deadline therefore leaves the state
         * within the same step.
         */
        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason + ", cooldownDeadline=" + mCooldownDeadlineElapsedMs);
            // 冷却与主网运行共用同一套路由逻辑。
            handleCooldownState(reason, runtimeContext);
        }

        /**
         * Always reports the message as handled. The route check alone decides whether to stay,
         * schedule expiry or leave.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            handleCooldownState(reason, runtimeContext);
            return true;
        }
    }

    /**
     * Resting state on the primary. Every message re-runs routePrimaryState, so degradation or
     * data moving to backup is noticed on the next event.
     */
    private final class OnPrimaryState extends SmartState {
        @Override
        public String getName() {
            return "ON_PRIMARY";
        }

        /**
         * Clearing the block mask and the requested target also resets retry tracking through
         * clearRequestedTarget. Without it, an earlier failed request could keep counting retries.
         */
        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason);
            mLastBlockMask = 0;
            // 回到主网后，上一次的候选目标应该立即清理，避免仍被旧请求挂住。
            clearRequestedTarget();
        }

        /**
         * The suffix marks reasons that were routed from this state, which makes state-change logs
         * easier to trace.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            routePrimaryState(reason + "_on_primary", runtimeContext);
            return true;
        }
    }

    /**
     * Resident state on the backup. Each message either starts verification of the backup,
     * continues an active verification, or runs the steady monitoring that decides when to
     * evaluate returning to the primary.
     */
    private final class OnBackupState extends SmartState {
        @Override
        public String getName() {
            return "ON_BACKUP";
        }

        /**
         * Ignores the passed context and builds a fresh one, so the verification decision sees
         * core state as it is when the state is entered.
         */
        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason);
            handleBackupState(reason, false, currentRuntimeContext(SystemClock.elapsedRealtime()));
        }

        /**
         * Only message 13, the verification timeout, counts as a timeout. A poll (12) or any other
         * event keeps verification waiting.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            handleBackupState(reason, msg.what == 13, runtimeContext);
            return true;
        }

        /**
         * Stops the verification poll and timeout and the usage-limit check of type 8. Messages
         * queued for them cannot reach the next state.
         */
        @Override
        protected void onExit() {
            cancelBackupVerificationTimers();
            cancelStabilityCheck(8);
        }

        /**
         * The order matters. A verification that should start takes priority over one already
         * running, and steady monitoring runs only when neither applies.
         */
        private void handleBackupState(String reason, boolean timeoutTriggered, RuntimeContext runtimeContext) {
            if (shouldStartBackupVerification(runtimeContext)) {
                startBackupVerification(reason, runtimeContext);
            } else if (isBackupVerificationActive()) {
                verifyBackupState(reason, timeoutTriggered, runtimeContext);
            } else {
                monitorBackupState(reason, runtimeContext);
            }
        }

        /**
         * Passes -1 when the context has no backup status. The core then decides with an invalid
         * backup ID.
         */
        private boolean shouldStartBackupVerification(RuntimeContext context) {
            PhoneStatus backupStatus = context.getBackup();
            return mManager.shouldStartBackupVerification(context.global.activeDataSubId, backupStatus != null ? backupStatus.subId : -1);
        }

        /**
         * Delegates to the core, which owns the verification session.
         */
        private boolean isBackupVerificationActive() {
            return mManager.isBackupVerificationActive();
        }

        /** 启动备网验证：登记验证会话，并安排轮询与超时定时器。 */
        private void startBackupVerification(String reason, RuntimeContext context) {
            // The session records the primary and backup IDs, the current data QoE and the start
            // time, which the core uses later for failure reasons and gain summaries.
            PhoneStatus primaryStatus = context.getPrimary();
            PhoneStatus backupStatus = context.getBackup();
            mManager.startBackupVerification(
                    primaryStatus != null ? primaryStatus.subId : -1,
                    backupStatus != null ? backupStatus.subId : -1,
                    context.global.currentDataQoe,
                    context.nowElapsedMs
            );
            logi("start backup verification, reason=" + reason
                    + ", trigger=" + SmartDataSwitchConstants.backupTriggerToString(mManager.getBackupVerifyTriggerType())
                    + ", session=" + mManager.describeActiveSwitchSession());
            // The poll re-checks every 1000 ms. The timeout uses the core's configured limit and
            // arrives as message 13, which forces a pass or fail.
            scheduleBackupVerifyPoll();
            scheduleBackupVerifyTimeout(mManager.getBackupVerifyTimeoutMs());
            // Checks at once instead of waiting one poll interval, so a backup that is already
            // usable passes immediately.
            verifyBackupState(reason + "_verify_enter", false, context);
        }

        /**
         * Data back on primary ends verification and routes as a primary. Data on neither the
         * backup nor the primary fails it. Otherwise the core's failure reason decides: null
         * passes, a reason on timeout fails, and a reason before timeout only schedules the next
         * poll.
         */
        private void verifyBackupState(String reason, boolean timeoutTriggered, RuntimeContext context) {
            PhoneStatus backupStatus = context.getBackup();
            int backupSubId = backupStatus != null ? backupStatus.subId : -1;
            int activeDataSubId = context.global.activeDataSubId;
            if (context.isOnPrimary()) {
                clearBackupVerificationRuntime("primary_restored");
                routePrimaryState(reason + "_verify_primary_restored", context);
                return;
            }

            // Data has moved to some sub other than the backup, so the verification can no longer
            // succeed.
            if (activeDataSubId != backupSubId) {
                failBackupVerification(reason, "VERIFY_NOT_ON_BACKUP", timeoutTriggered, context);
                return;
            }

            // A non-null reason before timeout is treated as "not yet". The session keeps polling
            // until message 13 arrives.
            String failReason = mManager.getBackupVerifyFailureReason(timeoutTriggered, backupSubId);
            if (failReason == null) {
                passBackupVerification(reason, context);
            } else if (timeoutTriggered) {
                failBackupVerification(reason, failReason, true, context);
            } else {
                scheduleBackupVerifyPoll();
            }
        }

        /**
         * The switch event is sent with the tracked request ID so listeners can match it to the
         * dispatch that started the switch. Its type 1 is the same value isPendingBackupSwitch
         * checks.
         */
        private void passBackupVerification(String reason, RuntimeContext context) {
            mManager.markBackupVerificationPassed();
            dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), mManager.getPrimarySubId(), mManager.getBackupSubId(), 1, "verify_pass", reason, "backup_verified"));
            logi("backup verification passed, reason=" + reason
                    + ", trigger=" + SmartDataSwitchConstants.backupTriggerToString(mManager.getBackupVerifyTriggerType())
                    + ", qoe=" + SmartDataSwitchConstants.qoeToShortString(context.global.currentDataQoe)
                    + ", dncValid=" + mManager.isDncNetworkValid()
                    + ", gain=" + mManager.getSwitchGainSummary(context.global.currentDataQoe));
            // 验证通过后清除惩罚，转入常态监控。
            mManager.clearBackupPenalty();
            // Clears the timers and session before answering the recovery caller, so the caller
            // sees a finished verification.
            clearBackupVerificationRuntime("verify_pass");
            reportRecoveryResult(true, "backup_verified");

            // Continues with steady monitoring in the same message, so the residence check is
            // scheduled without waiting for another event.
            monitorBackupState(reason + "_backup_verified", context);
        }

        /**
         * Marks the failure, emits a failure event and penalises the backup sub, then answers any
         * recovery caller with false and rolls back to the primary when one is valid.
         */
        private void failBackupVerification(String reason, String failReason, boolean timeoutTriggered, RuntimeContext context) {
            PhoneStatus primaryStatus = context.getPrimary();
            PhoneStatus backupStatus = context.getBackup();
            int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
            int backupSubId = backupStatus != null ? backupStatus.subId : -1;
            int activeDataSubId = context.global.activeDataSubId;
            // The penalty on the backup sub is what the relevance check of type 6 consults through
            // isBackupVerifyPenaltyActive.
            mManager.markBackupVerificationFailed(failReason);
            dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), activeDataSubId, backupSubId, 1, "verify_failed", failReason, timeoutTriggered ? "timeout" : "verify_failed"));
            mManager.markBackupVerifyFailurePenalty(backupSubId);
            logi("backup verification failed, reason=" + reason
                    + ", failReason=" + failReason
                    + ", timeout=" + timeoutTriggered
                    + ", trigger=" + SmartDataSwitchConstants.backupTriggerToString(mManager.getBackupVerifyTriggerType())
                    + ", qoe=" + SmartDataSwitchConstants.qoeToShortString(context.global.currentDataQoe)
                    + ", dncValid=" + mManager.isDncNetworkValid()
                    + ", gain=" + mManager.getSwitchGainSummary(context.global.currentDataQoe));
            clearBackupVerificationRuntime("verify_fail");
            reportRecoveryResult(false, "backup_verify_failed:" + failReason);
            // The rollback plan uses switch type 3, the value isPendingPrimarySwitch accepts, so
            // SwitchToPrimaryState.onEnter dispatches it instead of bouncing to
            // EVALUATE_RETURN_TO_PRIMARY.
            if (isValidSubId(primarySubId)) {
                RuntimeContext nextContext = prepareExecutionPlan(primarySubId, 3, context);
                transitionToState(mSwitchToPrimaryState, reason + "_backup_verify_failed_rollback", nextContext);
            } else {
                monitorBackupState(reason + "_backup_verify_failed_no_primary", context);
            }
        }

        /**
         * 备网验证结束后的常态监控。
         *
         * <p>检查主网是否已恢复、是否需要立即评估返主、驻留期是否到期，并维持备网流量上限监控。
         */
        private void monitorBackupState(String reason, RuntimeContext context) {
            // The checks run in priority order: primary already active, call in progress, an
            // immediate return trigger, the primary cell-change trigger, then the residence timer.
            // Only when residence time is used up does the state move to return evaluation.
            int activeDataSubId = context.global.activeDataSubId;
            BackupResidenceStatus residenceStatus = context.global.backupResidenceStatus;
            if (residenceStatus.primaryActive) {
                // 如果主网已经被系统重新拉起，直接退回主网路由逻辑。
                routePrimaryState(reason + "_primary_restored", context);
                return;
            }
            // During a call the backup is kept without scheduling residence or usage checks, and
            // the block mask is set to 2. The next message after the call ends re-runs this
            // monitoring.
            if (context.global.onCall) {
                mLastBlockMask = 2;
                logd("hold framework-owned backup DDS during call, reason=" + reason);
                return;
            }
            mLastBlockMask = 0;
            // A core trigger skips the rest of the residence time. The usage-limit monitoring
            // below is not armed on this path; return evaluation arms it.
            if (mManager.shouldEvaluateImmediateReturnToPrimary(context)) {
                transitionToState(mEvaluateReturnToPrimaryState, reason + "_backup_return_triggered", context);
                return;
            }
            // Example: with 120000 ms residence left, trigger bit 1 set, 6 cell changes and 3
            // distinct cells, return evaluation starts early. With 5 changes, or only 2 distinct
            // cells, the residence timer continues.
            if (shouldEvaluatePrimaryCellChangeReturn(context, residenceStatus)) {
                logi("primary cell-change return triggered during backup residence"
                        + ", count=" + context.global.primaryCellChangeCount
                        + ", distinct=" + context.global.primaryDistinctCellCount
                        + ", left=" + residenceStatus.remainingResidenceMs
                        + ", reason=" + reason);
                transitionToState(mEvaluateReturnToPrimaryState, reason + "_primary_cell_changed_return", context);
                return;
            }
            // Arms usage-limit monitoring for the backup sub before waiting. Residence can then be
            // cut short by the limit message (code 20) or by the 15 s polling check.
            ensureBackupUsageLimitMonitoring(activeDataSubId);
            // Example: with 90000 ms residence left, a type 3 check fires in 90 s. Its relevance
            // test also requires that 300000 ms have passed since the last switch to backup.
            if (residenceStatus.remainingResidenceMs > 0L) {
                scheduleStabilityCheck(3, activeDataSubId, 0,
                        residenceStatus.remainingResidenceMs, "backup_residence_expired");
                logd("stay during backup residence"
                        + ", left=" + residenceStatus.remainingResidenceMs
                        + ", reason=" + reason);
                return;
            }
            // No residence time is left, so evaluation starts in this same message instead of
            // waiting for a timer.
            transitionToState(mEvaluateReturnToPrimaryState, reason + "_backup_residence_complete", context);
        }

        /**
         * Every null guard returns false, so a partial context never starts an early return.
         */
        private boolean shouldEvaluatePrimaryCellChangeReturn(RuntimeContext context,
                BackupResidenceStatus residenceStatus) {
            // 备网驻留期内，主网频繁且跨多个小区变化时，提前进入回主网评估。
            return context != null
                    && context.global != null
                    && residenceStatus != null
                    && residenceStatus.remainingResidenceMs > 0L
                    && (context.global.returnToPrimaryTriggerMask & 1) != 0
                    && context.global.primaryCellChangeCount > 5
                    && context.global.primaryDistinctCellCount >= 3;
        }
    }

    /**
     * Decides whether to leave the primary. It delegates to the core's primary decision, and
     * applySwitchDecision carries the result out.
     */
    private final class EvaluateSwitchToBackupState extends SmartState {
        @Override
        public String getName() {
            return "EVALUATE_SWITCH_TO_BACKUP";
        }

        /**
         * A deferred entry performs no evaluation. The next message, which is often the type 2
         * retry check, starts it.
         */
        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            if (mDeferEvaluateOnEnter) {
                // 切备请求失败或观察超时后进入时，不立即评估，等待下一次事件或重试。
                mDeferEvaluateOnEnter = false;
                logd("enter deferred, reason=" + reason);
                return;
            }
            logd("enter, reason=" + reason);
            evaluatePrimaryState(reason, runtimeContext);
        }

        /**
         * Any message that arrives after data has already left the primary skips evaluation and
         * goes to ON_BACKUP.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            if (!runtimeContext.isOnPrimary()) {
                // 如果系统在评估期间已经把 DDS 切到备网，直接顺延到 ON_BACKUP，不再重复评估。
                transitionToState(mOnBackupState, reason + "_evaluate_backup_active", runtimeContext);
                return true;
            }
            evaluatePrimaryState(reason, runtimeContext);
            return true;
        }

        /** 在 EVALUATE_SWITCH_TO_BACKUP 中委托业务判定器给出是否切备的最终决策。 */
        private void evaluatePrimaryState(String reason, RuntimeContext runtimeContext) {
            // The core decision may block the switch, schedule a stability check, or prepare a
            // plan and move on to SWITCH_TO_BACKUP.
            logd("evaluate primary, reason=" + reason);
            DecisionManager.SwitchDecision decision = mManager.evaluatePrimaryDecision(runtimeContext);
            applySwitchDecision(reason, decision, runtimeContext);
        }
    }

    /**
     * Lives only between dispatching a backup switch and seeing data arrive on the backup. It
     * leaves through ON_BACKUP on success, and through deferred EVALUATE_SWITCH_TO_BACKUP on
     * dispatch failure or a 3 s timeout.
     */
    private final class SwitchToBackupState extends SmartState {
        /**
         * 执行“主网 -> 备网”切换的中间态。
         *
         * <p>该状态只负责发起切换请求并等待系统把 DDS 真正切到备网；
         * 具体是否应该切、切哪个目标，已经在 EVALUATE_SWITCH_TO_BACKUP 阶段完成。
         */
        @Override
        public String getName() {
            return "SWITCH_TO_BACKUP";
        }

        /**
         * Dispatches on entry. The state is entered only through transitions that already set up
         * the execution plan in the core.
         */
        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason);
            executeSwitchToBackup(reason, runtimeContext);
        }

        /**
         * The state reacts only to data leaving the primary or to the timeout message (code 9).
         * Other events are consumed while it waits.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            // On timeout, the system's current data sub is read first, because the cached active
            // sub can lag behind the framework.
            if (msg.what == 9) {
                runtimeContext = syncActiveDataFromSystem(reason, runtimeContext);
            }
            if (!runtimeContext.isOnPrimary()) {
                // 只要观察到活跃 DDS 已经不在主网，就认为切备动作已经生效并进入 ON_BACKUP。
                transitionToState(mOnBackupState, reason + "_switch_to_backup_observed", runtimeContext);
                return true;
            }
            // Timeout with data still on the primary. A type 2 retry check is scheduled 30 s out,
            // and evaluation is re-entered in deferred mode so it does not decide again at once.
            if (msg.what == 9) {
                logi("switch to backup not observed after delay, targetSubId=" + runtimeContext.global.requestedTargetSubId);
                schedulePendingSwitchRetry("switch_to_ndds_observe_delay_retry");
                // 观察超时说明这轮切备没有真正生效，回到评估态时先不立即评估，等待重试。
                mDeferEvaluateOnEnter = true;
                transitionToState(mEvaluateSwitchToBackupState, reason + "_switch_to_backup_timeout", runtimeContext);
            }
            return true;
        }

        /**
         * Removes the observation timeout and resets the core's execution runtime on any exit, so
         * a late code-9 message cannot act in another state.
         */
        @Override
        protected void onExit() {
            cancelSwitchExecutionTracking();
        }

        /**
         * 按已装载的请求执行“切到备网”：
         * 请求发送成功仅表示切换已下发，是否生效由后续观察确认。
         */
        private void executeSwitchToBackup(String reason, RuntimeContext runtimeContext) {
            // Stability checks from the evaluation phase are cancelled. A late check could
            // otherwise re-trigger evaluation while the dispatch is in flight.
            cancelAllStabilityChecks();
            // The plan must target the current backup with switch type 1. Anything else sends the
            // machine back to evaluation.
            if (!isPendingBackupSwitch(runtimeContext)) {
                transitionToState(mEvaluateSwitchToBackupState, reason + "_no_pending_backup_switch", runtimeContext);
                return;
            }
            // Data already on a non-primary sub counts as a completed switch, so no request is
            // sent.
            if (!runtimeContext.isOnPrimary()) {
                transitionToState(mOnBackupState, reason + "_backup_already_active", runtimeContext);
                return;
            }
            // Data disabled by the live check blocks the switch: the target is cleared in both
            // core and context and the machine returns to ON_PRIMARY.
            if (!guardLiveDataEnabledBeforeBackupDispatch(reason, runtimeContext)) {
                RuntimeContext nextContext = withControllerState(withClearedRequestedTarget(runtimeContext));
                transitionToState(mOnPrimaryState, reason + "_data_disabled_hold_primary", nextContext);
                return;
            }
            // On dispatch failure the helper has already scheduled the retry check or given up.
            // This branch only emits the failure event and defers re-evaluation.
            if (!dispatchPendingSwitchOrScheduleRetry(reason, "switch_to_ndds_request_failed_retry")) {
                dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), mManager.getPrimarySubId(), mManager.getBackupSubId(), getPendingSwitchType(),
                        "dispatch_failed", reason, "switch_to_backup_dispatch_failed"));
                mDeferEvaluateOnEnter = true;
                transitionToState(mEvaluateSwitchToBackupState, reason + "_switch_to_backup_request_failed", runtimeContext);
                return;
            }
            // A successful dispatch only means the request was sent. If no DDS change is seen
            // within 3000 ms, message 9 triggers the timeout branch above.
            scheduleSwitchTimeout(3000L, "switch_to_ndds_observe_delay");
        }
    }

    /**
     * Mirrors SWITCH_TO_BACKUP for the return trip. It succeeds when data is back on the primary
     * and, on timeout, retries and returns to EVALUATE_RETURN_TO_PRIMARY.
     */
    private final class SwitchToPrimaryState extends SmartState {
        /**
         * 执行“备网 -> 主网”切换的中间态。
         *
         * <p>进入时下发切回请求，并在这里观察 DDS 是否真正回到主网：
         * 若回到主网，就交给 routePrimaryState() 继续路由；
         * 若超时未观察到回主网，则安排后续重试并回到返主评估。
         */
        @Override
        public String getName() {
            return "SWITCH_TO_PRIMARY";
        }

        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason);
            executeSwitchBackToPrimary(reason, runtimeContext);
        }

        /**
         * Seeing the primary active, either directly or after syncing the DDS on timeout, hands
         * control to routePrimaryState, which can choose cooldown.
         */
        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            // The framework's DDS is synced only on the timeout message, which rebuilds the
            // context when the cache was behind.
            if (msg.what == 9) {
                runtimeContext = syncActiveDataFromSystem(reason, runtimeContext);
            }
            int activeDataSubId = runtimeContext.global.activeDataSubId;
            if (runtimeContext.isOnPrimary()) {
                // 已回到主网，交给主网路由决定后续状态。
                routePrimaryState(reason + "_switch_back_observed", runtimeContext);
                return true;
            }
            // No deferral flag here. Return evaluation re-runs on entry, alongside the type 2
            // retry check scheduled 30 s out.
            if (msg.what == 9) {
                logi("switch back to primary not observed after delay, targetSubId=" + runtimeContext.global.requestedTargetSubId);
                dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), activeDataSubId, runtimeContext.global.requestedTargetSubId, runtimeContext.global.pendingSwitchType,
                        "rollback_timeout", reason, "switch_back_timeout"));
                schedulePendingSwitchRetry("switch_back_observe_delay_retry");
                transitionToState(mEvaluateReturnToPrimaryState, reason + "_switch_back_timeout", runtimeContext);
                return true;
            }
            return true;
        }

        /**
         * Same cleanup as the backup switch: the observation timeout and the core execution
         * runtime are cleared on every exit.
         */
        @Override
        protected void onExit() {
            cancelSwitchExecutionTracking();
        }

        /**
         * 按已装载的请求执行“回主网”。
         *
         * <p>若当前没有待执行的回主网请求，先回到 EVALUATE_RETURN_TO_PRIMARY 重新评估。
         */
        private void executeSwitchBackToPrimary(String reason, RuntimeContext runtimeContext) {
            // Pending checks are dropped so no residence or usage check fires while the return
            // request is in flight.
            cancelAllStabilityChecks();

            int activeDataSubId = runtimeContext.global.activeDataSubId;
            // Only a plan that targets the current primary with switch type 3 is carried out.
            if (!isPendingPrimarySwitch(runtimeContext)) {
                transitionToState(mEvaluateReturnToPrimaryState, reason + "_no_pending_primary_switch", runtimeContext);
                return;
            }
            // Data already on the primary needs no request and goes straight to routing.
            if (runtimeContext.isOnPrimary()) {
                routePrimaryState(reason + "_primary_already_active", runtimeContext);
                return;
            }
            // On a failed dispatch the machine stays on backup (ON_BACKUP), and the retry, if one
            // is left, comes back through the type 2 check.
            if (!dispatchPendingSwitchOrScheduleRetry(reason, "switch_back_request_failed_retry")) {
                dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), activeDataSubId, runtimeContext.global.requestedTargetSubId,
                        runtimeContext.global.pendingSwitchType, "rollback_dispatch_failed", reason,
                        "switch_back_dispatch_failed"));
                transitionToState(mOnBackupState, reason + "_switch_back_request_failed", runtimeContext);
                return;
            }
            // Same 3000 ms observation window as the backup switch, reported through message 9
            // with this reason.
            scheduleSwitchTimeout(3000L, "switch_back_observe_delay");
        }
    }

    /**
     * Decides whether to leave the backup. The core's return decision may schedule checks, keep
     * the backup, or prepare a type 3 plan for SWITCH_TO_PRIMARY.
     */
    private final class EvaluateReturnToPrimaryState extends SmartState {
        /**
         * 备网状态下的“返主评估”阶段。
         *
         * <p>该状态只负责重新判断“是否该回主网”；
         * 一旦决定切回，就把真正执行动作委托给 SWITCH_TO_PRIMARY 中间态。
         */
        @Override
        public String getName() {
            return "EVALUATE_RETURN_TO_PRIMARY";
        }

        @Override
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
            logd("enter, reason=" + reason);
            evaluateBackupReturnState(reason, runtimeContext);
        }

        @Override
        protected boolean handleStateMessage(Message msg, String reason, RuntimeContext runtimeContext) {
            evaluateBackupReturnState(reason, runtimeContext);
            return true;
        }

        /**
         * Drops the usage-limit check of type 8 when leaving, since
         * ensureBackupUsageLimitMonitoring arms it on every evaluation.
         */
        @Override
        protected void onExit() {
            cancelStabilityCheck(8);
        }

        /**
         * The primary being active again outranks any decision, because the return already
         * happened.
         */
        private void evaluateBackupReturnState(String reason, RuntimeContext runtimeContext) {
            if (runtimeContext.global.backupResidenceStatus.primaryActive) {
                // 评估过程中如果发现主网已经重新激活，就不再继续评估，直接切回普通主网流程。
                routePrimaryState(reason + "_evaluate_back_primary_restored", runtimeContext);
                return;
            }

            // Keeps usage monitoring armed while evaluating, so hitting the usage limit still
            // raises a new event if the decision keeps the backup.
            ensureBackupUsageLimitMonitoring(runtimeContext.global.activeDataSubId);
            // The callback receives the trigger mask and reason before the decision is made, even
            // when the decision later blocks the return.
            mCallback.onReturnTriggerEvaluation(runtimeContext.global.returnToPrimaryTriggerMask, reason);
            logd("evaluate backup return, trigger=" + SmartDataSwitchConstants.returnTriggerMaskToString(runtimeContext.global.returnToPrimaryTriggerMask)
                    + ", reason=" + reason);
            DecisionManager.SwitchDecision decision = mManager.evaluateBackupReturnDecision(runtimeContext);
            applySwitchDecision(reason, decision, runtimeContext);
        }
    }

    /**
     * The object itself travels in the delayed message. consumePendingStabilityCheck compares it
     * by identity, so a replaced or cancelled check that still arrives is ignored.
     */
    private static final class StabilityCheck {
        /**
         * 待执行的延迟复核任务。
         *
         * <p>到时间后需要在状态机线程重新判断该任务是否还有效。
         */
        final int type;
        // 当前复核是针对哪个目标订阅做判断。
        final int targetSubId;
        // 该复核关联的切换类型。
        final int switchType;
        // 延迟复核触发的原因字符串，便于把调试日志串起来。
        final String reason;
        // 原计划触发时间，用于调试和观察实际延迟。
        final long triggerElapsedMs;

        /**
         * All fields are final. A new schedule for the same type always creates a new instance,
         * which is what makes the identity check work.
         */
        StabilityCheck(int type, int targetSubId, int switchType, String reason, long triggerElapsedMs) {
            this.type = type;
            this.targetSubId = targetSubId;
            this.switchType = switchType;
            this.reason = reason;
            this.triggerElapsedMs = triggerElapsedMs;
        }

        @Override
        public String toString() {
            return "StabilityCheck{"
                    + "type=" + SmartDataSwitchConstants.stabilityCheckTypeToString(type)
                    + ", targetSubId=" + targetSubId
                    + ", switchType=" + SmartDataSwitchConstants.switchTypeToString(switchType)
                    + ", triggerElapsedMs=" + triggerElapsedMs
                    + ", reason=" + reason
                    + '}';
        }
    }

    /**
     * Base for all seven states. It wraps the StateMachine callbacks in mStateLock and gives every
     * state the same pipeline: common message handling, then global preconditions, then the
     * state's own handler.
     */
    private abstract class SmartState extends State {
        /**
         * Takes the context and reason stored by transitionToState, falling back to a fresh
         * context. Consuming them resets both, so a later entry cannot reuse stale values.
         */
        @Override
        public final void enter() {
            synchronized (mStateLock) {
                RuntimeContext runtimeContext = consumeEnterRuntimeContext();
                if (runtimeContext == null) {
                    runtimeContext = currentRuntimeContext(SystemClock.elapsedRealtime());
                }
                onEnter(consumeEnterReason(), runtimeContext);
            }
        }

        /**
         * Runs the state's cleanup under the lock, matching enter and processMessage.
         */
        @Override
        public final void exit() {
            synchronized (mStateLock) {
                onExit();
            }
        }

        /**
         * Returning false reports the message as unhandled; that happens when handleCommonMessage
         * yields null for a stale check or a filtered event. Message 18 and a disabled feature
         * toggle stop early. Otherwise the core trackers are refreshed and a new context is built
         * before global and state handling.
         */
        @Override
        public final boolean processMessage(Message msg) {
            synchronized (mStateLock) {
                long nowElapsedMs = SystemClock.elapsedRealtime();
                // A context is built before the common step only for stability checks, because
                // their relevance test needs state from before this message changes anything.
                RuntimeContext bootstrapContext = isStabilityCheckEvent(msg.what) ? currentRuntimeContext(nowElapsedMs) : null;
                String enterReason = handleCommonMessage(msg, nowElapsedMs, bootstrapContext);
                if (enterReason == null) {
                    return false;
                }
                // A change of user default data is handled here and never reaches global or state
                // handling. That handler transitions by itself.
                if (msg.what == 18) {
                    handleUserDefaultDataSubscriptionChanged(msg.arg1, nowElapsedMs);
                    return true;
                }
                // After a disable, handleSetEnabled has already reset everything, so only the
                // snapshot is published. The usual global step would otherwise run the
                // disabled-state teardown again.
                if (msg.what == 1 && !mManager.isEnabled()) {
                    syncManagerSnapshot(currentStateName(), currentRuntimeContext(nowElapsedMs));
                    return true;
                }
                // Only the usage check of type 8 refreshes session usage in the core, just before
                // the decision reads it.
                if (isBackupUsageLimitCheckEvent(msg.what)) {
                    mManager.refreshBackupSessionUsage();
                }
                // Trackers are updated before the context is built, so time-based values in the
                // context are current.
                mManager.updateRuntimeTrackers(nowElapsedMs);
                RuntimeContext runtimeContext = currentRuntimeContext(nowElapsedMs);
                // Global preconditions such as feature off, airplane mode, a SIM restore or an
                // invalid or unknown DDS take priority over anything the current state would do.
                if (handleGlobalState(enterReason, runtimeContext)) {
                    return true;
                }
                return handleStateMessage(msg, enterReason, runtimeContext);
            }
        }

        /**
         * Default is a no-op; states override only the hooks they need.
         */
        protected void onEnter(String reason, RuntimeContext runtimeContext) {
        }

        protected void onExit() {
        }

        /**
         * Prefixes the state name. The outer logd writes only when the tag is loggable at DEBUG.
         */
        protected void logd(String msg) {
            SmartDataSwitch.this.logd("[" + getName() + "] " + msg);
        }

        protected void logi(String msg) {
            SmartDataSwitch.this.logi("[" + getName() + "] " + msg);
        }

        protected abstract boolean handleStateMessage(Message msg, String enterReason,
                RuntimeContext runtimeContext);
    }

    /**
     * Applies a message's side effects to the core caches and returns the reason string for the
     * rest of the pipeline, or null to drop the message. Stability checks must be pending and
     * still relevant.
     */
    private String handleCommonMessage(Message msg, long nowElapsedMs, RuntimeContext runtimeContext) {
        // A stability code without a StabilityCheck object still causes a plain re-evaluation.
        if (isStabilityCheckEvent(msg.what)) {
            if (!(msg.obj instanceof StabilityCheck)) {
                return "reevaluate";
            }
            StabilityCheck check = (StabilityCheck) msg.obj;
            // The check is removed from the registry here, before its relevance is tested, so an
            // irrelevant check is not left registered.
            if (!consumePendingStabilityCheck(check)) {
                logd("[" + currentStateName() + "] ignore stale stability check (not pending): " + check);
                return null;
            }
            // Example: a type 4 cooldown check that fires while data is on backup is dropped,
            // because it requires data on the primary.
            if (!isStabilityCheckStillRelevant(check, nowElapsedMs, runtimeContext)) {
                logd("[" + currentStateName() + "] ignore stale stability check (not relevant): " + check);
                return null;
            }
            // 延迟复核到期且仍然有效，以其原因触发一次重新评估。
            return check.reason;
        }
        boolean enabled;
        int activeDataSubId;
        // Codes match the entry points: 1 enable, 2 active DDS, 3 connectivity, 4 call, 5 data
        // enabled, 6 foreground, 7 QoE, 9 switch timeout, 10 service state, 11 signal, 12 and 13
        // verification poll and timeout, 14 airplane, 15 SIM, 16 mobility, 17 recovery, 18 default
        // data, 19 mobility policy, 20 usage limit, 21 overdue, 22 cell QoE.
        switch (msg.what) {
            case 1:
                // An unchanged value returns "feature_unchanged" and still flows through the rest
                // of the pipeline.
                return handleSetEnabled((Boolean) msg.obj);
            case 2:
                activeDataSubId = msg.arg1;
                handleActiveDataSubscriptionChanged(activeDataSubId, nowElapsedMs);
                return "active_data_subscription_changed";
            case 3:
                // Unpacks the bits packed by onConnectivityChanged: bit 0x1 is connected and 0x2
                // is validated.
                mManager.updateConnectivity(msg.arg1, (msg.arg2 & 0x1) != 0, (msg.arg2 & 0x2) != 0);
                return "connectivity_changed";
            case 4:
                boolean onCall = (Boolean) msg.obj;
                mManager.updateOnCallState(onCall);
                return onCall ? "call_started" : "call_ended";
            case 5:
                mManager.setDataEnabled((Boolean) msg.obj);
                return "data_enabled_changed";
            case 6:
                mManager.updateForegroundApp((String) msg.obj, msg.arg1 != 0);
                return "foreground_app_changed";
            case 11:
                mManager.cacheSignalStrength(msg.arg1, (SignalStrength) msg.obj);
                return "signal_strength_changed_slot_" + msg.arg1;
            case 7:
                return handleQoeChanged((RadioQoeInfo) msg.obj, nowElapsedMs);
            case 22:
                return "cell_qoe_status_changed";
            case 10:
                int slotId = msg.arg1;
                mManager.cacheServiceState(slotId, (ServiceState) msg.obj);
                return "service_state_changed_slot_" + slotId;
            // The timeout reason comes from scheduleSwitchTimeout, for example
            // "switch_to_ndds_observe_delay". The fallback covers a message without a string.
            case 9:
                return msg.obj instanceof String
                        ? (String) msg.obj : "switch_timeout";
            case 14:
                enabled = (Boolean) msg.obj;
                mManager.setAirplaneModeOn(enabled);
                return enabled
                        ? "airplane_mode_enabled"
                        : "airplane_mode_disabled";
            case 15:
                // Returns null only for slots outside 0 and 1. Repeated and first-seen states
                // still trigger re-evaluation.
                return handleSimStateChanged(msg.arg1, (String) msg.obj);
            case 16:
                activeDataSubId = msg.arg1;
                // The core filters mobility changes, and a rejected change ends processing here.
                if (mManager.onMobilitySceneChanged(activeDataSubId, nowElapsedMs)) {
                    return "mobility_scene_changed";
                }
                return null;
            case 17:
                int triggerSubId = msg.arg1;
                // Returns null when the callback is null, the feature is disabled, or cooldown is
                // active. In the last two cases the caller has already been answered with false.
                return handleRecoverySwitchRequested(triggerSubId, (SmartSwitchRecoveryCallback) msg.obj);
            case 18:
                return "user_default_data_changed";
            case 19:
                mManager.setMobilitySceneSwitchAllowed(msg.arg1, msg.arg2 != 0);
                return "mobility_scene_switch_policy_changed";
            // Once the limit fires the callback counts as spent. Clearing the flag lets
            // ensureBackupUsageLimitMonitoring fall back to the 15 s polling check.
            case 20:
                mBackupUsageLimitCallbackRegistered = false;
                int backupSubId = msg.arg1;
                mManager.markBackupSessionUsageLimitReached(backupSubId);
                return "backup_usage_limit_reached";
            case 21:
                int slot = msg.arg1;
                mManager.cacheOverdueState(slot, (OverdueSimState.OverdueState) msg.obj);
                return "overdue_state_changed_slot_" + slot;
            // Poll and timeout messages left over from a finished verification are dropped, so
            // they do not cause an extra evaluation.
            case 12:
                if (mManager.isBackupVerificationActive()) {
                    return "backup_verify_poll";
                }
                return null;
            case 13:
                if (mManager.isBackupVerificationActive()) {
                    return "backup_verify_timeout";
                }
                return null;
            // Any other code is dropped, which makes processMessage report it as unhandled.
            default:
                return null;
        }
    }

    /**
     * Treats a user's default-data choice as authoritative. It clears overrides and switch
     * runtime, makes that sub the primary, and enters cooldown only when data had been on the
     * backup.
     */
    private void handleUserDefaultDataSubscriptionChanged(int defaultDataSubId, long nowElapsedMs) {
        if (!isValidSubId(defaultDataSubId)) {
            logi("[" + currentStateName() + "] ignore invalid user default data change, subId="
                    + defaultDataSubId);
            return;
        }
        RuntimeContext runtimeContext = currentRuntimeContext(nowElapsedMs);
        // No-op only when data already sits on that same primary and no remote override is
        // suspected. A suspected override forces the full reset even for an unchanged sub.
        if (runtimeContext.isOnPrimary()
                && defaultDataSubId == runtimeContext.getPrimarySubId()
                && !mayHaveRemoteOverride(runtimeContext)) {
            logd("[" + currentStateName() + "] user default data unchanged, subId="
                    + defaultDataSubId);
            return;
        }

        int oldActiveDataSubId = runtimeContext.global.activeDataSubId;
        int oldPrimarySubId = runtimeContext.getPrimarySubId();
        int oldBackupSubId = runtimeContext.getBackupSubId();
        // The backup must be a distinct valid sub that is currently carrying data. Example: active
        // 2, primary 1, backup 2 gives true; active 1 gives false.
        boolean wasOnBackup = isValidSubId(oldActiveDataSubId)
                && isValidSubId(oldPrimarySubId)
                && isValidSubId(oldBackupSubId)
                && oldActiveDataSubId == oldBackupSubId
                && oldPrimarySubId != oldBackupSubId;
        logi("[" + currentStateName() + "] user default data changed, clear override and adopt as primary"
                + ", defaultDataSubId=" + defaultDataSubId
                + ", oldActiveDataSubId=" + oldActiveDataSubId
                + ", oldPrimarySubId=" + oldPrimarySubId
                + ", oldBackupSubId=" + oldBackupSubId);

        // The order is: clear the override, reset the switch runtime, answer any recovery caller,
        // then update active data and adopt the primary. Building the context after these steps
        // makes it reflect the new roles.
        mManager.forceClearOverride("user_default_data_changed");
        resetSwitchRuntimeStateForPrimaryChange();
        reportRecoveryResult(false, "user_default_data_changed");
        mManager.updateActiveDataSubscription(defaultDataSubId);
        mManager.adoptActiveDataAsPrimary(defaultDataSubId);
        mLastBlockMask = 0;

        // Built after adoption so it shows the new primary. The requested target is blanked in the
        // copy as well, matching the reset above.
        RuntimeContext nextContext = currentRuntimeContext(nowElapsedMs);
        nextContext = withControllerState(withClearedRequestedTarget(nextContext));
        // Example: a change at now = 1,000,000 ms sets the deadline to 1,300,000 ms, and every
        // route check before then returns PRIMARY_COOLDOWN.
        if (wasOnBackup) {
            mCooldownDeadlineElapsedMs = nowElapsedMs + 300000L;
            // Applied again because the copy made on the line before the branch still holds the
            // old deadline.
            nextContext = withControllerState(nextContext);
            logi("[" + currentStateName() + "] user default data changed while on backup"
                    + ", enter cooldown until=" + mCooldownDeadlineElapsedMs);
            syncManagerSnapshot(stateName(mPrimaryCooldownState), nextContext);
            transitionToState(mPrimaryCooldownState,
                    "user_default_data_changed_primary_cooldown",
                    nextContext);
            return;
        }

        // The snapshot is pushed before transitionToState, which pushes again with the same
        // context once the transition is queued.
        syncManagerSnapshot(stateName(mOnPrimaryState), nextContext);
        transitionToState(mOnPrimaryState,
                "user_default_data_changed_primary",
                nextContext);
    }

    /**
     * Always stores the new info as the core's last QoE, even when the event is suppressed, so the
     * next comparison is made against the latest sample.
     */
    private String handleQoeChanged(RadioQoeInfo qoeInfo, long nowElapsedMs) {
        RadioQoeInfo previousQoeInfo = mManager.getLastQoeInfo();
        mManager.setLastQoeInfo(qoeInfo);
        // Example: previous score 70 and RTT 200, new score 73 and RTT 250, not degraded in
        // either, last accepted 4 s ago. The event is suppressed and the counter goes up.
        if (!shouldReevaluateForQoeChange(mManager, previousQoeInfo, qoeInfo,
                mLastProcessedQoeElapsedMs, nowElapsedMs)) {
            mSuppressedQoeEventCount++;
            return null;
        }

        // The counter is reported once and reset. Example: three suppressed events followed by one
        // accepted event give "qoe_changed_suppressed=3".
        int suppressedCount = mSuppressedQoeEventCount;
        mSuppressedQoeEventCount = 0;
        mLastProcessedQoeElapsedMs = nowElapsedMs;
        if (suppressedCount > 0) {
            return "qoe_changed_suppressed=" + suppressedCount;
        }
        return "qoe_changed";
    }

    /**
     * Static, so it can be tested without a running machine. Any one of the three conditions is
     * enough.
     */
    static boolean shouldReevaluateForQoeChange(SmartDataSwitchCore manager,
            RadioQoeInfo previousQoeInfo, RadioQoeInfo qoeInfo,
            long lastProcessedQoeElapsedMs, long nowElapsedMs) {
        boolean degradeStateChanged =
                manager.isQoeDegraded(previousQoeInfo)
                        != manager.isQoeDegraded(qoeInfo);
        boolean hasMeaningfulDelta = hasMeaningfulQoeDelta(previousQoeInfo, qoeInfo);
        // A negative timestamp (-1, before the first accepted event) always counts as outside the
        // window. Example: last at 50,000 and now 60,000 gives a difference of 10,000, which
        // passes.
        boolean outsideRefreshWindow =
                lastProcessedQoeElapsedMs < 0L
                        || nowElapsedMs - lastProcessedQoeElapsedMs >= QOE_EVENT_MIN_PROCESS_INTERVAL_MS;
        return degradeStateChanged || hasMeaningfulDelta || outsideRefreshWindow;
    }

    /**
     * Two nulls count as no change, and exactly one null counts as a change. Otherwise absolute
     * differences are compared with the thresholds.
     */
    static boolean hasMeaningfulQoeDelta(RadioQoeInfo previousQoeInfo,
            RadioQoeInfo qoeInfo) {
        if (previousQoeInfo == null && qoeInfo == null) {
            return false;
        }
        if (previousQoeInfo == null || qoeInfo == null) {
            return true;
        }
        // Example: score 60 to 55 gives a difference of 5, which is enough. RTT 300 to 390 gives
        // 90, which is not.
        int scoreDelta = Math.abs(qoeInfo.score - previousQoeInfo.score);
        int rttDelta = Math.abs(qoeInfo.rtt - previousQoeInfo.rtt);
        return scoreDelta >= QOE_SCORE_MIN_MEANINGFUL_DELTA
                || rttDelta >= QOE_RTT_MIN_MEANINGFUL_DELTA_MS;
    }

    /**
     * Both directions clear any override and reset the controller and core runtime, which also
     * answers a pending recovery caller with false. Enabling additionally refreshes core state and
     * calls its enable hook.
     */
    private String handleSetEnabled(Boolean enabledValue) {
        boolean enabled = enabledValue != null && enabledValue;
        // Repeating the current value skips the resets.
        if (mManager.isEnabled() == enabled) {
            return "feature_unchanged";
        }

        mManager.setEnabled(enabled);
        // The core is refreshed after the reset, so the first evaluation after enabling starts
        // from clean counters.
        if (enabled) {
            mManager.forceClearOverride("feature_enabled_reset");
            resetSwitchRuntimeStateForFeatureToggle("feature_enabled");
            mManager.refreshStateForEnableEvaluation();
            mManager.onFeatureEnabled();
        } else {
            mManager.forceClearOverride("feature_disabled_reset");
            resetSwitchRuntimeStateForFeatureToggle("feature_disabled");
        }
        return enabled
                ? "feature_enabled"
                : "feature_disabled";
    }

    /**
     * Registers the caller's callback and rejects the request early when the feature is disabled
     * or the primary cooldown is running.
     */
    private String handleRecoverySwitchRequested(int callerDataSubId,
            SmartSwitchRecoveryCallback callback) {
        if (callback == null) {
            return null;
        }

        // A newer request replaces the older one, which is answered with false before it is
        // overwritten.
        if (mPendingRecoveryCallback != null) {
            reportRecoveryResult(false, "superseded_by_new_request");
        }
        mPendingRecoveryCallback = callback;
        // The backup ID at request time is kept only for logging and is reset when the callback is
        // answered.
        mRecoverySwitchBackupSubId = mManager.getBackupSubId();
        logi("[" + currentStateName() + "] recovery switch requested, dataSubId=" + callerDataSubId
                + ", backupSubId=" + mRecoverySwitchBackupSubId
                + ", enabled=" + mManager.isEnabled());

        // The callback is stored before these checks, so reportRecoveryResult can answer and clear
        // it through the normal path.
        if (!mManager.isEnabled()) {
            reportRecoveryResult(false, "feature_disabled");
            return null;
        }
        // Example: data returned to primary at 1,000,000 ms, so the deadline is 1,300,000 ms, and
        // a request at 1,200,000 ms is rejected.
        if (SystemClock.elapsedRealtime() < mCooldownDeadlineElapsedMs) {
            reportRecoveryResult(false, "primary_cooldown_active");
            return null;
        }
        return "recovery_switch_request";
    }

    /**
     * The callback is answered once. The fields are cleared before the call, so a nested request
     * made from the callback is not answered twice.
     */
    private void reportRecoveryResult(boolean recovered, String reason) {
        SmartSwitchRecoveryCallback callback = mPendingRecoveryCallback;
        if (callback == null) {
            return;
        }
        mPendingRecoveryCallback = null;
        mRecoverySwitchBackupSubId = -1;
        logi("[" + currentStateName() + "] report recovery switch result, recovered="
                + recovered
                + ", reason=" + reason);
        // Exceptions from the callback are caught and logged, so one caller cannot break state
        // processing.
        try {
            callback.onRecoverySwitchResult(recovered);
        } catch (Exception e) {
            logi("[" + currentStateName() + "] reportRecoveryResult callback failed: " + e);
        }
    }

    /**
     * Records the per-slot SIM state, refreshes the core's subscription context, and marks a
     * primary restore when a real change arrives while data is off the primary.
     */
    private String handleSimStateChanged(int slotId, String simState) {
        // Only slots 0 and 1 fit the two-entry array. Other slots return null and the message is
        // dropped.
        if (slotId < 0 || slotId >= mLastSimStates.length) {
            return null;
        }
        String previousSimState = mLastSimStates[slotId];
        mLastSimStates[slotId] = simState;
        mManager.syncSubscriptionContextForSimStateChange();
        // The first state seen for a slot, or a repeat of the same state, only triggers
        // re-evaluation and never a restore.
        if (previousSimState == null || TextUtils.equals(previousSimState, simState)) {
            return "sim_state_changed_slot_" + slotId;
        }

        // A restore is requested only when data is off the primary and both the active and primary
        // IDs are valid. handleGlobalState carries it out.
        if (!mManager.isOnPrimary()
                && isValidSubId(mManager.getActiveDataSubId())
                && isValidSubId(mManager.getPrimarySubId())) {
            // 备网停驻期间收到 SIM 真实变化，标记需要恢复主网，由全局处理统一执行。
            mPendingRestorePrimaryForSimChange = true;
            logi("[" + currentStateName() + "] sim state changed while on backup"
                    + ", request restore primary"
                    + ", slot=" + slotId
                    + ", oldState=" + previousSimState
                    + ", newState=" + simState
                    + ", activeDataSubId=" + mManager.getActiveDataSubId()
                    + ", primarySubId=" + mManager.getPrimarySubId()
                    + ", backupSubId=" + mManager.getBackupSubId());
        }
        return "sim_state_changed_slot_" + slotId;
    }

    /**
     * 统一处理“活跃 DDS 已变化”。
     *
     * <p>这里既要识别主动请求切换后的真实落地，也要处理外部改动 DDS 后的主网恢复与主网重选。
     */
    private void handleActiveDataSubscriptionChanged(int activeSubId, long nowElapsedMs) {
        // The old IDs are captured before the core is updated. They tell a return from backup
        // apart from a switch to a new sub.
        int oldActiveDataSubId = mManager.getActiveDataSubId();
        int oldPrimarySubId = mManager.getPrimarySubId();
        int oldBackupSubId = mManager.getBackupSubId();
        // Updating the active sub and running initializePrimaryIfNeeded before reading the roles
        // means a first DDS report can set the primary before the comparisons below.
        mManager.updateActiveDataSubscription(activeSubId);
        initializePrimaryIfNeeded(activeSubId);
        int primarySubId = mManager.getPrimarySubId();
        mManager.getPrimarySlotId();
        int backupSubId = mManager.getBackupSubId();
        mManager.getBackupSlotId();
        int pendingSwitchType = getPendingSwitchType();

        // When the active sub is the requested target, a match with the backup completes a backup
        // switch and registers usage monitoring. A match with the primary after being on backup
        // starts a 300000 ms cooldown and ends the switch round.
        if (mManager.isTargetSubId(activeSubId)) {
            if (activeSubId == backupSubId) {
                mManager.onBackupSwitchObserved(nowElapsedMs, pendingSwitchType, activeSubId);
                registerBackupSessionUsageLimitCallback(activeSubId);
                logi("[" + currentStateName() + "] switch request observed success: primary="
                        + primarySubId + " backup=" + backupSubId);
                dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), oldActiveDataSubId, activeSubId,
                        pendingSwitchType, "observed_success",
                        "active_data_subscription_changed", "backup_active"));
            } else if (activeSubId == primarySubId && oldActiveDataSubId == oldBackupSubId) {
                // Example: a return observed at now = 500,000 ms sets the deadline to 800,000 ms.
                mCooldownDeadlineElapsedMs = nowElapsedMs + 300000L;
                unregisterBackupSessionUsageLimitCallback("primary_restored");
                mManager.onPrimaryRestoredFromBackup();
                logi("[" + currentStateName() + "] primary subscription restored, enter cooldown until="
                        + mCooldownDeadlineElapsedMs);
                dispatchSwitchEvent(mManager.buildSwitchEvent(mManager.getTrackedDispatchRequestId(), oldActiveDataSubId, activeSubId,
                        3, "observed_success",
                        "active_data_subscription_changed", "primary_restored"));
                mManager.endSwitchRound();
            }
            // Clears the requested target for any target match, including one that matched neither
            // branch above.
            clearRequestedTarget();
        } else if (shouldAdoptActiveDataAsPrimary(activeSubId)) {
            // A DDS change the controller did not request, onto a sub the core agrees to adopt,
            // resets switch runtime and makes that sub the new primary.
            adoptActiveDataAsPrimary(activeSubId, oldActiveDataSubId, oldPrimarySubId, oldBackupSubId);
        } else if (isValidSubId(activeSubId)
                && activeSubId == primarySubId
                && isValidSubId(oldActiveDataSubId)
                && isValidSubId(oldBackupSubId)
                && oldActiveDataSubId == oldBackupSubId) {
            // 非主动请求的情况下 DDS 从备网回到主网，同样进入冷却。
            mCooldownDeadlineElapsedMs = nowElapsedMs + 300000L;
            unregisterBackupSessionUsageLimitCallback("primary_restored");
            mManager.onPrimaryRestoredFromBackup();
            mManager.endSwitchRound();
            logi("[" + currentStateName() + "] primary subscription restored, enter cooldown until="
                    + mCooldownDeadlineElapsedMs);
            clearRequestedTarget();
        }

        // After all role updates the core is told whether the active sub is invalid or is now the
        // primary.
        if (!isValidSubId(activeSubId)) {
            mManager.onInvalidActiveDataSubscription();
        } else if (activeSubId == mManager.getPrimarySubId()) {
            mManager.onPrimaryActive();
        }
    }

    /**
     * 处理全局前置条件。
     *
     * <p>该方法把“跨状态都成立的强约束”集中收口到这里：
     * 功能开关关闭、飞行模式、SIM 变化后的主网恢复、活跃 DDS 无效或既非主卡也非备卡等。
     */
    private boolean handleGlobalState(String reason, RuntimeContext runtimeContext) {
        // The checks run in a fixed order: feature off, airplane mode, pending SIM restore,
        // invalid DDS, then a DDS that is neither primary nor backup. The first that applies
        // handles the message, and later checks and the state handler are skipped.
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        if (!runtimeContext.global.enabled) {
            handleFeatureDisabledState(reason, runtimeContext);
            return true;
        }
        if (runtimeContext.global.airplaneModeOn) {
            handleAirplaneModeEnabledState(reason, runtimeContext);
            return true;
        }
        if (handleSimStateRestoreIfNeeded(reason, runtimeContext)) {
            return true;
        }
        // Without a valid DDS the machine waits in ON_PRIMARY.
        if (!isValidSubId(activeDataSubId)) {
            transitionToState(mOnPrimaryState, reason + "_waiting_dds", runtimeContext);
            return true;
        }
        // Runs before the role comparison, so a primary can be set from the current DDS before it
        // is compared.
        initializePrimaryIfNeeded(activeDataSubId);
        // A DDS on a third sub (stale roles) parks the machine in ON_PRIMARY until roles line up
        // again.
        if (activeDataSubId != mManager.getPrimarySubId() && activeDataSubId != mManager.getBackupSubId()) {
            transitionToState(mOnPrimaryState, reason + "_stale_dds", runtimeContext);
            return true;
        }
        return false;
    }

    /**
     * 功能总开关关闭时的处理。
     *
     * <p>停止复核、切换跟踪与备网验证；若当前仍停留在备网，则按返主决策处理；
     * 否则清除 override、重置运行时状态并回到 ON_PRIMARY。
     */
    private void handleFeatureDisabledState(String reason, RuntimeContext runtimeContext) {
        // A copy with no requested target is used, so a disabled feature never carries a pending
        // plan forward.
        RuntimeContext effectiveContext = withClearedRequestedTarget(runtimeContext);
        // Already fully idle on primary: only the snapshot is refreshed, so repeated messages
        // while disabled are cheap.
        if (isDisabledPrimaryIdle(effectiveContext)) {
            syncManagerSnapshot(currentStateName(), effectiveContext);
            return;
        }
        // Stops timers, execution tracking and verification before deciding whether to return from
        // backup.
        cancelAllStabilityChecks();
        cancelSwitchExecutionTracking();
        clearBackupVerificationRuntime("feature_disabled");

        PhoneStatus primaryStatus = effectiveContext.getPrimary();
        int activeDataSubId = effectiveContext.global.activeDataSubId;
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        // Data on backup with a valid primary is sent through the core's return decision, which
        // can move it back. A return already in flight is left alone.
        if (isValidSubId(activeDataSubId) && !effectiveContext.isOnPrimary() && isValidSubId(primarySubId)) {
            if (isPendingPrimarySwitch(effectiveContext)) {
                // 已有回主网请求在路上时不重复发起。
                return;
            }
            DecisionManager.SwitchDecision decision = mManager.evaluateBackupReturnDecision(effectiveContext);
            applySwitchDecision(reason, decision, effectiveContext);
            return;
        }

        // Otherwise the override is cleared, the runtime is fully reset and the machine parks in
        // ON_PRIMARY. The cooldown deadline becomes 0, so the next disabled message finds the idle
        // state.
        clearOverrideForTeardown(reason + "_disabled", effectiveContext);
        resetRuntimeState();
        transitionToState(mOnPrimaryState, reason + "_disabled", effectiveContext);
    }

    /** 判断功能关闭后当前是否已经处于“安全的主网空闲态”。 */
    private boolean isDisabledPrimaryIdle(RuntimeContext context) {
        // A null context returns false. Every listed condition must hold, including a cooldown
        // deadline of exactly 0, which only resetSharedSwitchRuntimeState sets; any past cooldown
        // therefore blocks the idle shortcut until a reset runs.
        int activeDataSubId = context != null ? context.global.activeDataSubId
                : -1;
        boolean onPrimaryLike =
                context != null
                        && (context.isOnPrimary() || !isValidSubId(activeDataSubId));
        return context != null
                && TextUtils.equals(currentStateName(), stateName(mOnPrimaryState))
                && onPrimaryLike
                && !mayHaveRemoteOverride(context)
                && getPendingSwitchType() == 0
                && !mManager.isBackupVerificationActive()
                && mPendingStabilityChecks.isEmpty()
                && mPendingRecoveryCallback == null
                && mCooldownDeadlineElapsedMs == 0L
                && mLastBlockMask == 0
                && !mPendingRestorePrimaryForSimChange;
    }

    /**
     * 备网停驻期间收到 SIM 真实变化后，按返主决策尝试恢复主网。
     */
    private boolean handleSimStateRestoreIfNeeded(String reason, RuntimeContext runtimeContext) {
        // Returns true only when it took over handling of the message. Clearing the flag and
        // returning false lets the other global checks run.
        if (!mPendingRestorePrimaryForSimChange) {
            return false;
        }
        // Data already back on the primary cancels the restore without any action.
        if (runtimeContext.isOnPrimary()) {
            // 系统已经回到主网，不需要再额外切回。
            mPendingRestorePrimaryForSimChange = false;
            return false;
        }

        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        PhoneStatus backupStatus = runtimeContext.getBackup();
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        int backupSubId = backupStatus != null ? backupStatus.subId : -1;
        // An invalid primary cannot be restored, so the flag is dropped and normal handling
        // continues.
        if (!isValidSubId(primarySubId)) {
            logi("[" + currentStateName() + "] sim state changed on backup but primary invalid, skip restore"
                    + ", activeDataSubId=" + activeDataSubId
                    + ", primarySubId=" + primarySubId
                    + ", backupSubId=" + backupSubId);
            mPendingRestorePrimaryForSimChange = false;
            return false;
        }
        // A type 3 return already in flight keeps the flag set and consumes the message until it
        // lands.
        if (isPendingPrimarySwitch(runtimeContext)) {
            // 已经发出回主网请求、正在等待落地时不重复发起。
            return true;
        }

        // Clears timers, execution tracking and verification, then asks the core for a return
        // decision on a context with no requested target.
        cancelAllStabilityChecks();
        cancelSwitchExecutionTracking();
        RuntimeContext nextRuntimeContext = withClearedRequestedTarget(runtimeContext);
        clearBackupVerificationRuntime("sim_state_changed");

        DecisionManager.SwitchDecision decision = mManager.evaluateBackupReturnDecision(nextRuntimeContext);
        applySwitchDecision(reason, decision, nextRuntimeContext);
        return true;
    }

    /**
     * 飞行模式开启时的处理。
     *
     * <p>清空所有待复核、验证状态、候选目标与备网惩罚；
     * 若当前已经落在备网，则按返主决策处理，否则保持主网。
     */
    private void handleAirplaneModeEnabledState(String reason, RuntimeContext runtimeContext) {
        // Sets block mask 16384, cancels all timed work, verification and the backup penalty, and
        // clears the requested target. Data on backup goes through a return decision; otherwise
        // the machine holds the primary.
        mLastBlockMask = 16384;
        cancelAllStabilityChecks();
        cancelSwitchExecutionTracking();
        mManager.resetPrimaryNoServiceTracker();
        clearBackupVerificationRuntime("airplane_mode_enabled");
        mManager.clearBackupPenalty();
        clearRequestedTarget();
        // The controller state is copied in after clearing, so the context carries the new block
        // mask.
        final RuntimeContext nextRuntimeContext = withControllerState(withClearedRequestedTarget(runtimeContext));
        // Like the disabled path, a type 3 return already in flight is not re-evaluated.
        if (isValidSubId(nextRuntimeContext.global.activeDataSubId) && !nextRuntimeContext.isOnPrimary()) {
            if (isPendingPrimarySwitch(nextRuntimeContext)) {
                return;
            }
            DecisionManager.SwitchDecision decision = mManager.evaluateBackupReturnDecision(nextRuntimeContext);
            applySwitchDecision(reason, decision, nextRuntimeContext);
            return;
        }
        transitionToState(mOnPrimaryState, reason + "_airplane_mode_hold_primary", nextRuntimeContext);
    }

    /**
     * 把业务决策器给出的 SwitchDecision 真正落到状态机行为上。
     *
     * <p>根据决策统一驱动事件分发、延迟复核登记、execution plan 装配与状态切换。
     */
    private void applySwitchDecision(String reason, DecisionManager.SwitchDecision decision,
            RuntimeContext runtimeContext) {
        // A null decision only logs. It does not change state or answer any recovery callback.
        if (decision == null) {
            logd("applySwitchDecision null decision, reason=" + reason);
            return;
        }
        // The mask is stored first, so withControllerState, the logs and the snapshots below all
        // show this decision's mask.
        mLastBlockMask = decision.blockMask;
        // Each later step adds to this copy, so the caller's context is never changed.
        RuntimeContext effectiveContext = withControllerState(runtimeContext);
        int activeDataSubId = effectiveContext.global.activeDataSubId;

        // The target is cleared in the core and the copy together, so events and the transition
        // agree that no plan is pending.
        if (decision.clearRequestedTarget) {
            clearRequestedTarget();
            effectiveContext = withClearedRequestedTarget(effectiveContext);
        }
        // Scheduling a check replaces any pending check of the same type.
        if (decision.scheduledCheck != null) {
            scheduleStabilityCheck(decision.scheduledCheck.type, decision.scheduledCheck.targetSubId,
                    decision.scheduledCheck.switchType, decision.scheduledCheck.delayMs, decision.scheduledCheck.reason);
        }
        // A blocked event uses request ID 0 and reports the target still pending in the context,
        // not the decision's target.
        if (decision.blockMask != 0) {
            dispatchSwitchEvent(mManager.buildSwitchEvent(0L, activeDataSubId,
                    effectiveContext.global.requestedTargetSubId, effectiveContext.global.pendingSwitchType,
                    "blocked", reason, "decision_blocked",
                    decision.blockMask, 0L));
        }
        // A candidate event carries the check delay both as the detail string and as the last
        // numeric argument.
        if (decision.scheduledCheck != null) {
            dispatchSwitchEvent(mManager.buildSwitchEvent(0L, activeDataSubId,
                    decision.targetSubId, decision.switchType, "candidate_validating",
                    decision.scheduledCheck.reason, String.valueOf(decision.scheduledCheck.delayMs),
                    decision.blockMask, decision.scheduledCheck.delayMs));
        }
        // Only a decision that prepares a switch builds an execution plan. The plan's target and
        // type are written into the context the next state receives.
        RuntimeContext transitionContext = decision.prepareSwitch ? prepareExecutionPlan(decision, effectiveContext) : effectiveContext;
        // Transition targets 1 to 7 map to the states. Zero or any other value gives null and the
        // machine stays put.
        State targetState = resolveDecisionState(decision.transitionTarget);
        logd("[" + currentStateName() + "] applySwitchDecision"
                + ", block=" + SmartDataSwitchConstants.blockMaskToString(decision.blockMask)
                + ", transition=" + transitionTargetToString(decision.transitionTarget)
                + ", prepareSwitch=" + decision.prepareSwitch
                + ", hasScheduledCheck=" + (decision.scheduledCheck != null)
                + ", reason=" + reason);
        // Leaving targetState null keeps the current state and publishes no snapshot.
        if (targetState != null) {
            transitionToState(targetState, reason + decision.transitionSuffix, transitionContext);
        }

        if (decision.logMessage != null) {
            logi(decision.logMessage);
        }
        // A recovery caller is answered with false only when the decision neither prepares a
        // backup switch nor schedules a check. Either of those keeps the request open.
        if (mPendingRecoveryCallback != null) {
            if (!decision.prepareBackupSwitch && decision.scheduledCheck == null) {
                reportRecoveryResult(false,
                        "switch_conditions_not_met:"
                                + SmartDataSwitchConstants.blockMaskToString(decision.blockMask));
            }
        }
    }

    /**
     * Log-only mirror of resolveDecisionState's numbering.
     */
    private static String transitionTargetToString(int target) {
        switch (target) {
            case 0:
                return "NONE";
            case 1:
                return "ON_PRIMARY";
            case 2:
                return "EVALUATE_SWITCH_TO_BACKUP";
            case 3:
                return "SWITCH_TO_BACKUP";
            case 4:
                return "ON_BACKUP";
            case 5:
                return "EVALUATE_RETURN_TO_PRIMARY";
            case 6:
                return "SWITCH_TO_PRIMARY";
            case 7:
                return "PRIMARY_COOLDOWN";
            default:
                return "UNKNOWN(" + target + ")";
        }
    }

    /**
     * The numbering must match the transition target values set by the core's decisions.
     */
    private State resolveDecisionState(int transition) {
        switch (transition) {
            case 1:
                return mOnPrimaryState;
            case 2:
                return mEvaluateSwitchToBackupState;
            case 3:
                return mSwitchToBackupState;
            case 4:
                return mOnBackupState;
            case 5:
                return mEvaluateReturnToPrimaryState;
            case 6:
                return mSwitchToPrimaryState;
            case 7:
                return mPrimaryCooldownState;
            default:
                return null;
        }
    }

    /**
     * 主网状态下的第一层路由。
     *
     * <p>该方法只回答一个问题：当前主网应该被视为“正常驻主网”“需要评估切备”
     * “主网冷却中”还是“当前其实已经在备网”。
     * 真正的具体决策仍然交给对应小状态完成。
     */
    private void routePrimaryState(String reason, RuntimeContext runtimeContext) {
        // The route is computed from the context only; routing does not start a check or dispatch
        // a switch.
        int route = resolvePrimaryRoute(runtimeContext);
        // Every route except ON_BACKUP unregisters the usage callback, because usage limits apply
        // only while data is on backup.
        if (route != PRIMARY_ROUTE_ON_BACKUP) {
            unregisterBackupSessionUsageLimitCallback("route_primary_state");
        }
        logd("[" + currentStateName() + "] routePrimaryState"
                + ", route=" + primaryRouteToString(route)
                + ", reason=" + reason);
        // The cooldown route sets block mask 4096 and transitions with a context carrying that
        // mask. The other routes only transition.
        switch (route) {
            case PRIMARY_ROUTE_PRIMARY_COOLDOWN:
                mLastBlockMask = 4096;
                transitionToState(mPrimaryCooldownState, reason
                        + "_primary_cooldown", withControllerState(runtimeContext));
                return;
            case PRIMARY_ROUTE_EVALUATE_BACKUP:
                transitionToState(mEvaluateSwitchToBackupState, reason
                        + "_primary_degraded", runtimeContext);
                return;
            case PRIMARY_ROUTE_ON_BACKUP:
                transitionToState(mOnBackupState, reason
                        + "_backup_active", runtimeContext);
                return;
            // A healthy primary clears the target, schedules a no-service check if a timer is
            // running, and answers a recovery caller with false, since no switch will happen.
            case PRIMARY_ROUTE_ON_PRIMARY:
            default:
                mLastBlockMask = 0;
                clearRequestedTarget();
                schedulePrimaryNoServiceCheckIfNeeded(runtimeContext);
                reportRecoveryResult(false, "primary_healthy_no_switch");
                final RuntimeContext nextRuntimeContext = withControllerState(withClearedRequestedTarget(runtimeContext));
                transitionToState(mOnPrimaryState, reason
                        + "_primary_idle", nextRuntimeContext);
        }
    }

    private static String primaryRouteToString(int route) {
        switch (route) {
            case PRIMARY_ROUTE_ON_PRIMARY:
                return "ON_PRIMARY";
            case PRIMARY_ROUTE_EVALUATE_BACKUP:
                return "EVALUATE_BACKUP";
            case PRIMARY_ROUTE_PRIMARY_COOLDOWN:
                return "PRIMARY_COOLDOWN";
            case PRIMARY_ROUTE_ON_BACKUP:
                return "ON_BACKUP";
            default:
                return "UNKNOWN(" + route + ")";
        }
    }

    /**
     * Schedules a type 1 check only when the degradation status reports a positive no-service time
     * left. A null in the chain or a value of 0 or less schedules nothing.
     */
    private void schedulePrimaryNoServiceCheckIfNeeded(RuntimeContext runtimeContext) {
        if (runtimeContext == null
                || runtimeContext.global == null
                || runtimeContext.global.degradationStatus == null
                || runtimeContext.global.degradationStatus.remainingNoServiceCheckMs <= 0L) {
            return;
        }
        scheduleStabilityCheck(
                1,
                runtimeContext.getPrimarySubId(),
                0,
                runtimeContext.global.degradationStatus.remainingNoServiceCheckMs,
                "primary_no_service_timer");
    }

    /**
     * 冷却期间处理逻辑。
     *
     * <p>若已在备网则转入 ON_BACKUP；若冷却已结束且主网健康则退回主网；
     * 若冷却结束后主网劣化则进入切备评估；若仍在冷却期内则安排冷却到期复核。
     */
    private void handleCooldownState(String reason, RuntimeContext runtimeContext) {
        // Uses the same route as routePrimaryState. Only the cooldown case differs: it schedules
        // the expiry check instead of a transition.
        int route = resolvePrimaryRoute(runtimeContext);
        logd("[" + currentStateName() + "] handleCooldownState"
                + ", route=" + primaryRouteToString(route)
                + ", reason=" + reason);
        // A degraded route clears the block mask before evaluation; a healthy route clears the
        // requested target.
        switch (route) {
            case PRIMARY_ROUTE_ON_BACKUP:
                transitionToState(mOnBackupState, reason
                        + "_cooldown_backup_active", runtimeContext);
                return;
            case PRIMARY_ROUTE_EVALUATE_BACKUP:
                // 冷却期结束且主网出现劣化，转向切备评估状态
                mLastBlockMask = 0;
                transitionToState(mEvaluateSwitchToBackupState, reason + "_cooldown_complete_primary_degraded", withControllerState(runtimeContext));
                return;
            case PRIMARY_ROUTE_PRIMARY_COOLDOWN:
                // 仍在冷却期内，仅更新冷却到期复核
                mLastBlockMask = 4096;
                scheduleCooldownExpiry(withControllerState(runtimeContext));
                return;
            case PRIMARY_ROUTE_ON_PRIMARY:
            default:
                mLastBlockMask = 0;
                clearRequestedTarget();
                transitionToState(mOnPrimaryState, reason + "_cooldown_complete_primary_healthy", withControllerState(withClearedRequestedTarget(runtimeContext)));
                return;
        }
    }

    /**
     * Order matters. Being off the primary wins, then the cooldown, then degradation or a recovery
     * trigger (both need a valid backup). Example: on primary at now = 1000 with deadline 301000
     * gives cooldown even if degraded.
     */
    private int resolvePrimaryRoute(RuntimeContext runtimeContext) {
        if (!runtimeContext.isOnPrimary()) {
            return PRIMARY_ROUTE_ON_BACKUP;
        }
        // The deadline is 0 after a reset, so any positive time is past it.
        if (runtimeContext.nowElapsedMs < mCooldownDeadlineElapsedMs) {
            return PRIMARY_ROUTE_PRIMARY_COOLDOWN;
        }
        // Degradation alone is not enough; without a valid backup the primary stays idle.
        if (runtimeContext.global.degradationStatus.degraded
                && isValidSubId(runtimeContext.getBackupSubId())) {
            return PRIMARY_ROUTE_EVALUATE_BACKUP;
        }
        if (runtimeContext.global.recoverySnapshot != null
                && runtimeContext.global.recoverySnapshot.shouldTriggerRecoveryBackupSwitch()
                && isValidSubId(runtimeContext.getBackupSubId())) {
            return PRIMARY_ROUTE_EVALUATE_BACKUP;
        }
        return PRIMARY_ROUTE_ON_PRIMARY;
    }

    /**
     * The delay is the deadline minus now. Example: deadline 400,000 and now 250,000 give 150,000
     * ms. A deadline already passed is clamped to 1 ms by scheduleStabilityCheck.
     */
    private void scheduleCooldownExpiry(RuntimeContext runtimeContext) {
        // The primary sub is recorded so the type 4 relevance check can confirm the primary has
        // not changed.
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        // 冷却到期时再次评估
        scheduleStabilityCheck(4, primaryStatus != null ? primaryStatus.subId : -1,
                0, mCooldownDeadlineElapsedMs - runtimeContext.nowElapsedMs,
                "cooldown_expired");
    }

    /** 清除“待发起切换目标”，通常在决策取消、请求完成或确认无需切换时调用。 */
    private void clearRequestedTarget() {
        // Clears the core's pending target and the retry counter together, so a new target always
        // starts counting from zero.
        mManager.clearRequestedTarget();
        resetSwitchRetryState("clear_requested_target");
    }

    /**
     * 按决策结果把一轮切换装载成 execution plan，并返回带有待切换目标的运行时快照。
     */
    private RuntimeContext prepareExecutionPlan(DecisionManager.SwitchDecision decision, RuntimeContext runtimeContext) {
        // Builds a plan from the decision, lets the core prepare it with the primary ID, current
        // QoE and active sub, emits the resulting event, and returns a copy with the target, type
        // and trigger filled in.
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        // The core turns the prepared plan into a SwitchEvent. dispatchSwitchEvent ignores a null
        // event.
        SwitchEvent prepareEvent = mManager.prepareExecutionPlan(mManager.buildExecutionPlan(decision), primarySubId,
                runtimeContext.global.currentDataQoe, activeDataSubId);
        dispatchSwitchEvent(prepareEvent);
        // The decision's trigger type replaces the context's backup trigger type in the copy.
        return withPreparedExecutionPlan(runtimeContext, decision.targetSubId, decision.switchType,
                decision.triggerType);
    }

    /**
     * Same steps for a plan built from a bare target and type, used for the rollback after
     * verification fails. The trigger type already in the context is kept.
     */
    private RuntimeContext prepareExecutionPlan(int targetSubId, int pendingSwitchType,
            RuntimeContext runtimeContext) {
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        SwitchEvent prepareEvent = mManager.prepareExecutionPlan(
                mManager.buildExecutionPlan(targetSubId, pendingSwitchType), primarySubId,
                runtimeContext.global.currentDataQoe, activeDataSubId);
        dispatchSwitchEvent(prepareEvent);
        return withPreparedExecutionPlan(runtimeContext, targetSubId, pendingSwitchType,
                runtimeContext.global.backupTriggerType);
    }

    /**
     * Thin wrapper. A false result leads dispatchPendingSwitchOrScheduleRetry to schedule a retry.
     */
    private boolean dispatchPendingSwitchRequest(String reason) {
        return mManager.dispatchPendingExecution(reason);
    }

    /**
     * Keeps one pending check per type. A new schedule replaces the old entry and removes its
     * queued message, so only the latest check of each type can fire.
     */
    private void scheduleStabilityCheck(int type, int targetSubId, int switchType, long delayMs, String reason) {
        // Delays of zero or less become 1 ms, so an expired timer still fires through the message
        // queue instead of inline.
        long safeDelayMs = Math.max(1L, delayMs);
        long triggerElapsedMs = SystemClock.elapsedRealtime() + safeDelayMs;
        // removeMessages clears the queued message by code, and the identity check in
        // consumePendingStabilityCheck drops any copy of the old check that is still delivered.
        StabilityCheck existing = mPendingStabilityChecks.remove(type);
        if (existing != null) {
            removeMessages(getStabilityCheckEventWhat(type));
        }
        StabilityCheck check = new StabilityCheck(type, targetSubId, switchType, reason, triggerElapsedMs);
        mPendingStabilityChecks.put(type, check);
        sendMessageDelayed(obtainMessage(getStabilityCheckEventWhat(type), check), safeDelayMs);
    }

    /**
     * Removes one type's registry entry and its queued message. An unregistered type is a no-op.
     */
    private void cancelStabilityCheck(int type) {
        StabilityCheck existing = mPendingStabilityChecks.remove(type);
        if (existing != null) {
            removeMessages(getStabilityCheckEventWhat(type));
        }
    }

    /**
     * Removes the messages while iterating the keys, then clears the map once.
     */
    private void cancelAllStabilityChecks() {
        for (int i = mPendingStabilityChecks.size() - 1; i >= 0; i--) {
            removeMessages(getStabilityCheckEventWhat(mPendingStabilityChecks.keyAt(i)));
        }
        mPendingStabilityChecks.clear();
    }

    /**
     * Returns false when the check was replaced or cancelled, which makes handleCommonMessage drop
     * it as stale.
     */
    private boolean consumePendingStabilityCheck(StabilityCheck scheduledCheck) {
        StabilityCheck current = mPendingStabilityChecks.get(scheduledCheck.type);
        if (current != scheduledCheck) {
            return false;
        }
        mPendingStabilityChecks.remove(scheduledCheck.type);
        return true;
    }

    /**
     * Re-tests the condition that justified each check, using the context built before the message
     * was applied. An unknown type is never relevant.
     */
    private boolean isStabilityCheckStillRelevant(StabilityCheck scheduledCheck, long nowElapsedMs,
            RuntimeContext runtimeContext) {
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        PhoneStatus backupStatus = runtimeContext.getBackup();
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        int backupSubId = backupStatus != null ? backupStatus.subId : -1;
        switch (scheduledCheck.type) {
            // No-service check: data must still be on the same primary, that primary's service
            // state must not be in data service, and the core must confirm no service has lasted
            // long enough.
            case 1:
                return runtimeContext.isOnPrimary()
                        && scheduledCheck.targetSubId == primarySubId
                        && !isDataInService(getServiceState(primarySubId))
                        && mManager.isPrimaryNoServiceSustained(nowElapsedMs);
            // Retry check: relevant once the target is valid and its switch throttle has no time
            // left.
            case 2:
                return isValidSubId(scheduledCheck.targetSubId)
                        && getSwitchThrottleRemainingMs(scheduledCheck.targetSubId, nowElapsedMs)
                        <= 0L;
            // Residence check: data must still be on the same backup, and at least 300000 ms must
            // have passed since the last switch to backup.
            case 3:
                return !runtimeContext.isOnPrimary()
                        && scheduledCheck.targetSubId == activeDataSubId
                        && nowElapsedMs - mManager.getLastSwitchToBackupElapsedMs()
                        >= 300000L;
            // Cooldown check: data must be on the same primary, and a deadline must be set and
            // reached.
            case 4:
                return runtimeContext.isOnPrimary()
                        && scheduledCheck.targetSubId == primarySubId
                        && mCooldownDeadlineElapsedMs > 0L
                        && nowElapsedMs >= mCooldownDeadlineElapsedMs;
            // The target must still be the backup and must not be under a verification-failure
            // penalty.
            case 6: {
                return scheduledCheck.targetSubId == backupSubId
                        && !mManager.isBackupVerifyPenaltyActive(backupSubId, nowElapsedMs);
            }
            // Usage check: relevant only while the same backup sub still carries data.
            case 8: {
                return !runtimeContext.isOnPrimary()
                        && scheduledCheck.targetSubId == activeDataSubId;
            }
            default:
                return false;
        }
    }

    /**
     * The type 8 check code is 108, which triggers a usage refresh in processMessage.
     */
    private boolean isBackupUsageLimitCheckEvent(int eventType) {
        return eventType == getStabilityCheckEventWhat(8);
    }

    /**
     * With the usage callback registered, polling is not needed and is cancelled. Otherwise a
     * polling check is kept.
     */
    private void ensureBackupUsageLimitMonitoring(int activeBackupSubId) {
        if (mBackupUsageLimitCallbackRegistered) {
            cancelStabilityCheck(8);
            return;
        }
        scheduleBackupUsageLimitCheck(activeBackupSubId);
    }

    private void initializePrimaryIfNeeded(int activeSubId) {
        mManager.initializePrimaryIfNeeded(activeSubId);
    }

    /**
     * Adoption also needs the system default data sub to match when it is valid. This stops a
     * temporary DDS on another sub from becoming the primary.
     */
    private boolean shouldAdoptActiveDataAsPrimary(int activeSubId) {
        if (!mManager.shouldAdoptActiveDataAsPrimary(activeSubId)) {
            return false;
        }
        // An invalid default data sub does not block adoption; only a valid but different one
        // does.
        int defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (isValidSubId(defaultDataSubId) && defaultDataSubId != activeSubId) {
            logi("[" + currentStateName() + "] skip adopting active data as primary"
                    + " because defaultDataSubId=" + defaultDataSubId
                    + " != currentDataSubId=" + activeSubId);
            return false;
        }
        return true;
    }

    /**
     * Switch runtime is reset before the core changes roles, so checks and retries from the old
     * primary do not carry over.
     */
    private void adoptActiveDataAsPrimary(int activeSubId, int oldActiveDataSubId, int oldPrimarySubId,
            int oldBackupSubId) {
        resetSwitchRuntimeStateForPrimaryChange();
        mManager.adoptActiveDataAsPrimary(activeSubId);
        logi("[" + currentStateName() + "] set primary subId=" + mManager.getPrimarySubId()
                + ", slot=" + mManager.getPrimarySlotId()
                + ", backupSubId=" + mManager.getBackupSubId()
                + ", backupSlot=" + mManager.getBackupSlotId()
                + ", oldPrimarySubId=" + oldPrimarySubId
                + ", oldBackupSubId=" + oldBackupSubId
                + ", reason=external_dds_change");
        logi("[" + currentStateName() + "] adopt active data as primary"
                + ", oldActiveDataSubId=" + oldActiveDataSubId
                + ", newPrimarySubId=" + mManager.getPrimarySubId()
                + ", newBackupSubId=" + mManager.getBackupSubId());
    }

    /** 判断某个 delayed message 是否属于稳定性复核事件。 */
    private boolean isStabilityCheckEvent(int eventType) {
        // Codes 101 to 108 count as stability checks. Code 100 is excluded.
        return eventType > EVENT_STABILITY_CHECK_BASE && eventType <= (EVENT_STABILITY_CHECK_BASE + 8);
    }

    /**
     * Inverse of the range above: type 8 maps to 108.
     */
    private int getStabilityCheckEventWhat(int type) {
        return type + EVENT_STABILITY_CHECK_BASE;
    }

    /**
     * 切换请求下发失败或未生效后的延迟重试。
     *
     * <p>使用 SWITCH_RETRY 类型的延迟复核作为重试载体，并控制同一目标的重试上限。
     */
    private void schedulePendingSwitchRetry(String reason) {
        // Counts consecutive failures for one target and switch type. The third gives up, notifies
        // the callback, emits a retry-exhausted event and clears the target; earlier failures
        // schedule a type 2 check 30 s later.
        int targetSubId = getRequestedTargetSubId();
        int switchType = getPendingSwitchType();
        // A new target or type resets the count first. Example: retrying backup 2 twice and then
        // targeting primary 1 starts the count for the new target at 1.
        updateSwitchRetryKeyIfNeeded(targetSubId, switchType);

        // 1. 超过重试次数，放弃重试
        if (++mSwitchRetryCount >= MAX_SWITCH_RETRY_COUNT) {
            logi("[" + currentStateName() + "] switch retry count exceeded max (3), giving up."
                    + " retryReason=" + reason
                    + ", targetSubId=" + mSwitchRetryTargetSubId
                    + ", switchType=" + SmartDataSwitchConstants.switchTypeToString(mSwitchRetrySwitchType));
            // 通知外部
            mCallback.onRetryExhausted(mSwitchRetryCount, getRequestedTargetSubId(), reason);
            dispatchSwitchEvent(mManager.buildSwitchEvent(0L, mManager.getActiveDataSubId(),
                    getRequestedTargetSubId(), getPendingSwitchType(), "retry_exhausted", reason,
                    "max_retry_count=" + MAX_SWITCH_RETRY_COUNT));
            // 清空重试请求
            clearRequestedTarget();
            return;
        }

        // 2. 将重试登记为一次延迟复核
        logi("[" + currentStateName() + "] switch retry " + mSwitchRetryCount + "/" + MAX_SWITCH_RETRY_COUNT
                + ", targetSubId=" + mSwitchRetryTargetSubId
                + ", switchType=" + SmartDataSwitchConstants.switchTypeToString(mSwitchRetrySwitchType)
                + ", reason=" + reason);

        // The retry reuses the stability-check path, so it is cancelled together with all other
        // checks on reset or a state change, and is dropped while throttled.
        scheduleStabilityCheck(
                2,
                getRequestedTargetSubId(),
                getPendingSwitchType(),
                30000L,
                reason);
    }

    /**
     * 重试计数只针对同一目标与切换类型的连续重试；目标或类型变化时清零并更新记录。
     */
    private void updateSwitchRetryKeyIfNeeded(int targetSubId, int switchType) {
        // An unchanged key keeps the count. Any change resets it, logged as
        // "retry_target_changed", and stores the new key.
        if (mSwitchRetryTargetSubId == targetSubId
                && mSwitchRetrySwitchType == switchType) {
            return;
        }
        resetSwitchRetryState("retry_target_changed");
        mSwitchRetryTargetSubId = targetSubId;
        mSwitchRetrySwitchType = switchType;
    }

    /** 统一清空重试跟踪信息，避免不同路径各自重置遗漏某个字段。 */
    private void resetSwitchRetryState(String reason) {
        // Already in the reset values: nothing is done and nothing is logged.
        if (mSwitchRetryCount == 0
                && mSwitchRetryTargetSubId == -1
                && mSwitchRetrySwitchType == 0) {
            return;
        }
        logd("reset switch retry state, reason=" + reason
                + ", oldCount=" + mSwitchRetryCount
                + ", oldTargetSubId=" + mSwitchRetryTargetSubId
                + ", oldSwitchType=" + SmartDataSwitchConstants.switchTypeToString(mSwitchRetrySwitchType));
        mSwitchRetryCount = 0;
        mSwitchRetryTargetSubId = -1;
        mSwitchRetrySwitchType = 0;
    }

    /**
     * Builds a context now, for callers that have none, such as destroy().
     */
    private void clearOverrideForTeardown(String reason) {
        clearOverrideForTeardown(reason, currentRuntimeContext());
    }

    /**
     * The core receives whether a remote override is suspected, together with the active and
     * primary IDs, and decides what to clear.
     */
    private void clearOverrideForTeardown(String reason, RuntimeContext runtimeContext) {
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        int primarySubId = primaryStatus != null ? primaryStatus.subId : -1;
        mManager.clearOverrideForTeardown(reason, mayHaveRemoteOverride(runtimeContext),
                activeDataSubId, primarySubId);
    }

    /** 当前是否有理由怀疑仍残留 remote override。 */
    private boolean mayHaveRemoteOverride() {
        return mayHaveRemoteOverride(currentRuntimeContext());
    }

    /**
     * Missing role statuses are passed as -1, and the core decides from the on-primary flag and
     * the three IDs.
     */
    private boolean mayHaveRemoteOverride(RuntimeContext runtimeContext) {
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        PhoneStatus backupStatus = runtimeContext.getBackup();
        int activeDataSubId = runtimeContext.global.activeDataSubId;
        int primarySubId =
                primaryStatus != null ? primaryStatus.subId : -1;
        int backupSubId = backupStatus != null ? backupStatus.subId : -1;
        return mManager.mayHaveRemoteOverride(runtimeContext.isOnPrimary(),
                activeDataSubId, primarySubId, backupSubId);
    }

    /**
     * Timers are removed before the core session is cleared, so no poll or timeout message can
     * arrive for a cleared session.
     */
    private void clearBackupVerificationRuntime(String reason) {
        cancelBackupVerificationTimers();
        mManager.clearBackupVerificationRuntime();
        logd("[" + currentStateName() + "] clear backup verification runtime, reason=" + reason);
    }

    /**
     * Unregisters first, so at most one usage callback is active. The flag records whether the
     * core accepted the new one.
     */
    private void registerBackupSessionUsageLimitCallback(int backupSubId) {
        unregisterBackupSessionUsageLimitCallback("register_new_backup");
        mBackupUsageLimitCallbackRegistered =
                mManager.registerBackupSessionUsageLimitCallback(backupSubId,
                        mBackupSessionUsageLimitCallback);
        logi("[" + currentStateName() + "] backup session usage callback registered="
                + mBackupUsageLimitCallbackRegistered
                + ", backupSubId=" + backupSubId
                + ", thresholdBytes=" + mManager.getBackupSessionUsageLimitBytes());
    }

    /**
     * Always asks the core to unregister and forces the flag off. It only logs when a registration
     * was recorded.
     */
    private void unregisterBackupSessionUsageLimitCallback(String reason) {
        mManager.unregisterBackupSessionUsageLimitCallback();
        if (mBackupUsageLimitCallbackRegistered) {
            logd("[" + currentStateName() + "] backup session usage callback cleared, reason=" + reason);
        }
        mBackupUsageLimitCallbackRegistered = false;
    }

    /**
     * An invalid sub cancels polling. A pending check for the same sub is kept, so repeated
     * monitoring calls do not push its 15 s deadline back.
     */
    private void scheduleBackupUsageLimitCheck(int backupSubId) {
        if (!isValidSubId(backupSubId)) {
            cancelStabilityCheck(8);
            return;
        }
        StabilityCheck existing = mPendingStabilityChecks.get(8);
        if (existing != null && existing.targetSubId == backupSubId) {
            return;
        }
        scheduleStabilityCheck(
                8,
                backupSubId,
                0,
                15000L,
                "backup_usage_limit_check");
    }

    /**
     * Only one observation timeout can be pending. A new one replaces the old, and the delay is at
     * least 1 ms.
     */
    private void scheduleSwitchTimeout(long timeoutMs, String reason) {
        long safeTimeoutMs = Math.max(1L, timeoutMs);
        removeMessages(9);
        sendMessageDelayed(obtainMessage(9, reason), safeTimeoutMs);
    }

    private void cancelSwitchTimeout() {
        removeMessages(9);
    }

    /**
     * Replaces any queued poll, so at most one poll is pending and it fires 1000 ms after the
     * latest schedule.
     */
    private void scheduleBackupVerifyPoll() {
        removeMessages(12);
        sendMessageDelayed(obtainMessage(12), 1000L);
    }

    /**
     * The core's timeout value is clamped to at least 1 ms and replaces any earlier timeout.
     */
    private void scheduleBackupVerifyTimeout(long timeoutMs) {
        long safeTimeoutMs = Math.max(1L, timeoutMs);
        removeMessages(13);
        sendMessageDelayed(obtainMessage(13), safeTimeoutMs);
    }

    /**
     * Removes both verification timers by code, together.
     */
    private void cancelBackupVerificationTimers() {
        removeMessages(12);
        removeMessages(13);
    }

    private ServiceState getServiceState(int subId) {
        return mManager.getServiceState(subId);
    }

    private int resolveActiveDataSubId() {
        return mManager.resolveActiveDataSubId();
    }

    private SignalStrength getSignalStrength(int subId) {
        return mManager.getSignalStrength(subId);
    }

    private boolean isDataInService(ServiceState serviceState) {
        return mManager.isDataInService(serviceState);
    }

    /**
     * All sub ID validity checks go through the core, so the whole class uses one definition.
     */
    private boolean isValidSubId(int subId) {
        return mManager.isValidSubId(subId);
    }

    /**
     * Debug logs are written only when the tag is loggable at DEBUG; info logs are always written.
     */
    protected void logd(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    protected void logi(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Captures the core snapshot on the state machine thread, and delivers event and snapshot
     * through the callback's executor.
     */
    private void dispatchSwitchEvent(SwitchEvent event) {
        if (mCallback == null || event == null) {
            return;
        }
        StateSnapshot stateSnapshot = mManager.getStateSnapshot();
        mCallback.invokeFromExecutor(() -> mCallback.onSwitchEvent(event, stateSnapshot));
    }

    /**
     * Null snapshots are dropped; delivery is asynchronous through the callback's executor.
     */
    private void dispatchStateChanged(StateSnapshot stateSnapshot) {
        if (mCallback == null || stateSnapshot == null) {
            return;
        }
        mCallback.invokeFromExecutor(() -> mCallback.onStateChanged(stateSnapshot));
    }

    private SwitchSession currentSwitchSession() {
        return mManager.getSwitchSession();
    }

    /**
     * Read from the core's switch session, with -1 when there is none. This is the same source
     * getPendingSwitchType uses.
     */
    private int getRequestedTargetSubId() {
        SwitchSession switchSession = currentSwitchSession();
        return switchSession != null
                ? switchSession.targetSubId : -1;
    }

    /**
     * "UNKNOWN" is returned before the machine has a current state.
     */
    private String currentStateName() {
        IState currentState = getCurrentState();
        return currentState != null ? stateName(currentState) : "UNKNOWN";
    }

    private String stateName(IState state) {
        return state == null ? "UNKNOWN" : state.getName();
    }

    private RuntimeContext currentRuntimeContext() {
        return currentRuntimeContext(SystemClock.elapsedRealtime());
    }

    /**
     * The core builds the context from its own data plus four controller fields, so every context
     * reflects the cooldown deadline, block mask and SIM-restore flag current at build time.
     */
    private RuntimeContext currentRuntimeContext(long nowElapsedMs) {
        return mManager.buildRuntimeContext(
                nowElapsedMs,
                mCooldownDeadlineElapsedMs,
                mLastBlockMask,
                mPendingRestorePrimaryForSimChange
        );
    }

    /**
     * Shared reset: timers, execution tracking, verification, the usage callback, cooldown, block
     * mask, the pending enter context, the SIM flag and retry state. Only feature and runtime
     * resets also reset the enter reason.
     */
    private void resetSharedSwitchRuntimeState(String reason, boolean resetEnterReason) {
        cancelAllStabilityChecks();
        cancelSwitchExecutionTracking();
        clearBackupVerificationRuntime(reason);
        unregisterBackupSessionUsageLimitCallback(reason);
        // Setting the deadline to 0 ends any cooldown at once and is one of the conditions
        // isDisabledPrimaryIdle needs.
        mCooldownDeadlineElapsedMs = 0L;
        mLastBlockMask = 0;
        if (resetEnterReason) {
            mPendingEnterReason = "reset";
        }
        mPendingEnterRuntimeContext = null;
        mPendingRestorePrimaryForSimChange = false;
        resetSwitchRetryState(reason);
    }

    /**
     * Used when the primary changes. The pending recovery callback stays in place; the
     * user-default path answers it separately.
     */
    private void resetSwitchRuntimeStateForPrimaryChange() {
        resetSharedSwitchRuntimeState("primary_change", false);
        mManager.resetForPrimaryChange();
    }

    /**
     * Answers any recovery caller with the toggle reason, then resets the core runtime.
     */
    private void resetSwitchRuntimeStateForFeatureToggle(String reason) {
        resetSharedSwitchRuntimeState(reason, true);
        reportRecoveryResult(false, reason);
        mManager.resetRuntime();
    }

    /**
     * Widest reset, used by destroy and the disabled teardown. It also clears the core's transient
     * inputs and the remembered SIM states.
     */
    private void resetRuntimeState() {
        resetSharedSwitchRuntimeState("runtime_reset", true);
        reportRecoveryResult(false, "runtime_reset");
        mManager.resetRuntime();
        mManager.clearTransientRuntimeInputs();
        // With the slot history cleared, the next SIM report for each slot counts as first-seen
        // and does not request a restore.
        Arrays.fill(mLastSimStates, null);
    }

    /**
     * Works on a deep copy: the target becomes -1 and the type 0, and the caller's context is
     * unchanged.
     */
    private RuntimeContext withClearedRequestedTarget(RuntimeContext runtimeContext) {
        RuntimeContext copy = RuntimeContext.deepCopy(runtimeContext);
        copy.global.requestedTargetSubId = -1;
        copy.global.pendingSwitchType = 0;
        return copy;
    }

    /**
     * Deep copy carrying the prepared target, type and trigger. SWITCH_TO_BACKUP and
     * SWITCH_TO_PRIMARY read these fields on entry.
     */
    private RuntimeContext withPreparedExecutionPlan(RuntimeContext runtimeContext, int requestedTargetSubId,
            int pendingSwitchType, int backupTriggerType) {
        RuntimeContext copy = RuntimeContext.deepCopy(runtimeContext);
        copy.global.requestedTargetSubId = requestedTargetSubId;
        copy.global.pendingSwitchType = pendingSwitchType;
        copy.global.backupTriggerType = backupTriggerType;
        return copy;
    }

    /** 把控制器自身维护的阻断掩码与冷却截止时间写入快照副本。 */
    private RuntimeContext withControllerState(RuntimeContext runtimeContext) {
        // The copy carries the controller's values at call time, so set mLastBlockMask or the
        // deadline before calling.
        RuntimeContext copy = RuntimeContext.deepCopy(runtimeContext);
        copy.global.lastBlockMask = mLastBlockMask;
        copy.global.cooldownDeadlineElapsedMs = mCooldownDeadlineElapsedMs;
        return copy;
    }

    /**
     * 0 means no switch is pending, which isDisabledPrimaryIdle requires.
     */
    private int getPendingSwitchType() {
        SwitchSession switchSession = currentSwitchSession();
        return switchSession != null
                ? switchSession.switchType
                : 0;
    }

    private boolean isSwitchRequestThrottled(int targetSubId) {
        return mManager.isSwitchRequestThrottled(targetSubId);
    }

    private long getSwitchThrottleRemainingMs(int targetSubId, long nowElapsedMs) {
        return mManager.getSwitchThrottleRemainingMs(targetSubId, nowElapsedMs);
    }

    /**
     * Type 1 toward the current backup. A missing backup compares against -1.
     */
    private boolean isPendingBackupSwitch(RuntimeContext runtimeContext) {
        PhoneStatus backupStatus = runtimeContext.getBackup();
        int backupSubId = backupStatus != null
                ? backupStatus.subId
                : -1;
        return runtimeContext.global.requestedTargetSubId == backupSubId
                && runtimeContext.global.pendingSwitchType == 1;
    }

    /**
     * Type 3 toward the current primary. The disabled, airplane and SIM paths use this to avoid
     * sending a second return.
     */
    private boolean isPendingPrimarySwitch(RuntimeContext runtimeContext) {
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        int primarySubId = primaryStatus != null
                ? primaryStatus.subId
                : -1;
        return runtimeContext.global.requestedTargetSubId == primarySubId
                && runtimeContext.global.pendingSwitchType == 3;
    }

    /**
     * Returns true when the request went out. On failure the retry or give-up has already been
     * handled.
     */
    private boolean dispatchPendingSwitchOrScheduleRetry(String dispatchReason,
            String retryReason) {
        if (dispatchPendingSwitchRequest(dispatchReason)) {
            return true;
        }
        schedulePendingSwitchRetry(retryReason);
        return false;
    }

    /**
     * Reads the data-enabled setting live instead of trusting the cache. When it is off, the cache
     * is corrected, block mask 512 is set, a blocked event is emitted, the target is cleared and
     * any recovery caller is answered with false.
     */
    private boolean guardLiveDataEnabledBeforeBackupDispatch(String reason,
            RuntimeContext runtimeContext) {
        int currentDataSubId = runtimeContext != null
                ? runtimeContext.global.activeDataSubId
                : -1;
        // An invalid cached data sub falls back to the sub the core resolves from the system.
        if (!isValidSubId(currentDataSubId)) {
            currentDataSubId = mManager.resolveActiveDataSubId();
        }
        boolean liveDataEnabled = mManager.isLiveDataEnabled(currentDataSubId);
        logi("[" + currentStateName() + "] live data-enabled guard before backup dispatch"
                + ", dataSubId=" + currentDataSubId
                + ", cachedDataEnabled=" + (runtimeContext != null
                && runtimeContext.global.dataEnabled)
                + ", liveDataEnabled=" + liveDataEnabled
                + ", requestedTargetSubId=" + getRequestedTargetSubId()
                + ", pendingSwitchType=" + SmartDataSwitchConstants.switchTypeToString(getPendingSwitchType())
                + ", reason=" + reason);
        // The log above shows both the cached and the live value, which helps explain a block when
        // they differ.
        if (liveDataEnabled) {
            return true;
        }

        // Writing false into the core keeps later contexts from showing data as enabled.
        mManager.setDataEnabled(false);
        mLastBlockMask = 512;
        dispatchSwitchEvent(mManager.buildSwitchEvent(
                0L,
                mManager.getActiveDataSubId(),
                getRequestedTargetSubId(),
                getPendingSwitchType(),
                "blocked",
                reason,
                "live_data_disabled_before_dispatch",
                512,
                0L));
        clearRequestedTarget();
        reportRecoveryResult(false, "switch_conditions_not_met:"
                + SmartDataSwitchConstants.blockMaskToString(512));
        return false;
    }

    /**
     * A self-transition does not re-run enter(); it only publishes the snapshot. A real transition
     * notifies the callback, stores reason and context for the next enter(), queues the transition
     * and publishes the snapshot.
     */
    private void transitionToState(State targetState, String enterReason, RuntimeContext runtimeContext) {
        String currentStateName = currentStateName();
        String targetStateName = stateName(targetState);
        // Compares names, so keeping a state only refreshes the snapshot, and nothing is logged at
        // info level.
        if (TextUtils.equals(currentStateName, targetStateName)) {
            logd("[" + currentStateName + "] keep state=" + targetStateName
                    + ", reason=" + enterReason + ", block=" + SmartDataSwitchConstants.blockMaskToString(mLastBlockMask));
            syncManagerSnapshot(targetStateName, runtimeContext);
            return;
        }
        PhoneStatus primaryStatus = runtimeContext.getPrimary();
        PhoneStatus backupStatus = runtimeContext.getBackup();
        logi("state " + currentStateName
                + " -> " + targetStateName
                + ", reason=" + enterReason
                + ", activeData=" + runtimeContext.global.activeDataSubId
                + ", primary=" + (primaryStatus != null ? primaryStatus.subId : -1)
                + ", backup=" + (backupStatus != null ? backupStatus.subId : -1)
                + ", block=" + SmartDataSwitchConstants.blockMaskToString(mLastBlockMask));
        // Fires before the transition is queued, with the names of the current and target states.
        mCallback.onStateTransition(currentStateName, targetStateName, enterReason);
        mPendingEnterReason = enterReason;
        mPendingEnterRuntimeContext = runtimeContext;
        // transitionTo only records the destination; the StateMachine runs exit and enter after
        // the current handler returns, and enter() then consumes the two fields stored above.
        transitionTo(targetState);
        // The target state's name is published now, before its enter() has run.
        syncManagerSnapshot(targetStateName, runtimeContext);
    }

    /**
     * Later entries fall back to "state_enter" until transitionToState sets a new reason.
     */
    private String consumeEnterReason() {
        String enterReason = mPendingEnterReason;
        mPendingEnterReason = "state_enter";
        return enterReason;
    }

    /**
     * Null afterwards, so SmartState.enter builds a fresh context unless a transition stored one.
     */
    private RuntimeContext consumeEnterRuntimeContext() {
        RuntimeContext runtimeContext = mPendingEnterRuntimeContext;
        mPendingEnterRuntimeContext = null;
        return runtimeContext;
    }

    /**
     * Removes the observation timeout and clears the core's execution tracking together.
     */
    private void cancelSwitchExecutionTracking() {
        cancelSwitchTimeout();
        mManager.resetExecutionRuntime();
    }

    /**
     * Returns the same context unless the system reports a valid DDS different from the cached
     * one. In that case the change goes through the normal handler and a new context is returned.
     */
    private RuntimeContext syncActiveDataFromSystem(String reason, RuntimeContext runtimeContext) {
        int cachedActiveDataSubId = runtimeContext.global.activeDataSubId;
        int systemActiveDataSubId = resolveActiveDataSubId();
        // An invalid system DDS never overrides the cache.
        if (!isValidSubId(systemActiveDataSubId)
                || systemActiveDataSubId == cachedActiveDataSubId) {
            return runtimeContext;
        }
        // 本地缓存的 DDS 可能没有及时更新，以系统当前 DDS 为准同步后重建快照。
        logi("[" + currentStateName() + "] observe DDS change from framework state"
                + ", oldSubId=" + cachedActiveDataSubId
                + ", newSubId=" + systemActiveDataSubId
                + ", reason=" + reason);
        // Reuses the DDS-change handler, so target matching, cooldown and primary adoption behave
        // the same as for message 2.
        handleActiveDataSubscriptionChanged(systemActiveDataSubId, runtimeContext.nowElapsedMs);
        return currentRuntimeContext(runtimeContext.nowElapsedMs);
    }

}
