/*
 * Turns a RuntimeContext snapshot into a SwitchDecision that says whether mobile data should move
 * between the primary and backup subscriptions, which reason bits block a move, which transition
 * to record and when to evaluate again. evaluatePrimaryState handles data on the primary in
 * priority order: cooldown, call, sustained no-service, exhausted recovery, then healthy.
 * evaluateBackupReturn handles data on the backup through a chain of gates: return trigger mask,
 * call, residence timer, valid target, primary readiness and cell-change count. Real switches are
 * built by shared helpers that check block masks, the backup penalty and throttles. The
 * environment supplies live service state, signal, operator and subscription facts. Decisions are
 * only returned; nothing here applies them.
 */
package com.bytedance.radioservice.smartdds;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;

import com.bytedance.radioservice.phoneinfo.CellularUsageService;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

final class DecisionManager {
    /**
     * Targets written into SwitchDecision.transitionTarget. TRANSITION_NONE is also that field's
     * default, and the throttled return path passes it explicitly.
     */
    static final int TRANSITION_NONE = 0;
    static final int TRANSITION_ON_PRIMARY = 1;
    static final int TRANSITION_EVALUATE_SWITCH_TO_BACKUP = 2;
    static final int TRANSITION_SWITCH_TO_BACKUP = 3;
    static final int TRANSITION_ON_BACKUP = 4;
    static final int TRANSITION_EVALUATE_RETURN_TO_PRIMARY = 5;
    static final int TRANSITION_SWITCH_TO_PRIMARY = 6;
    static final int TRANSITION_PRIMARY_COOLDOWN = 7;

    /**
     * Every live telephony query here goes through this object (service state, roaming, signal
     * level, operator, data enablement, screen), so a decision reflects conditions at the moment
     * of evaluation.
     */
    private final SmartDataSwitchEnvironment mEnvironment;

    DecisionManager(SmartDataSwitchEnvironment environment) {
        mEnvironment = environment;
    }

    /**
     * Mutable result assembled by chained setters, each of which returns this. blockMask is an OR
     * of reason bits, where 0 means nothing blocked, and prepareSwitch is set only when a switch
     * should actually be prepared.
     */
    static final class SwitchDecision {
        int blockMask = 0;
        boolean clearRequestedTarget;
        int transitionTarget = TRANSITION_NONE;
        String transitionSuffix;
        ScheduledCheckDecision scheduledCheck;
        boolean prepareSwitch;
        boolean prepareBackupSwitch;
        /**
         * These keep -1 and the invalid slot index unless one of the prepare setters runs.
         */
        int targetSubId = -1;
        int targetSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        int switchType = 0;
        int triggerType = 0;
        String logMessage;

        SwitchDecision setBlockMask(int value) {
            blockMask = value;
            return this;
        }

        SwitchDecision setClearRequestedTarget(boolean value) {
            clearRequestedTarget = value;
            return this;
        }

        SwitchDecision setTransition(int target, String suffix) {
            transitionTarget = target;
            transitionSuffix = suffix;
            return this;
        }

        /**
         * Only one scheduled check is held, so a later call replaces an earlier one.
         */
        SwitchDecision setScheduledCheck(int type, int targetSubId, int switchType, long delayMs, String reason) {
            scheduledCheck = new ScheduledCheckDecision(type, targetSubId, switchType, delayMs, reason);
            return this;
        }

        /**
         * Sets the same target fields as setPrepareSwitch but also marks the switch as toward the
         * backup and records the trigger type. The primary variant resets triggerType to 0.
         */
        SwitchDecision setPrepareBackupSwitch(int targetSubId, int targetSlotId, int switchType, int triggerType) {
            prepareSwitch = true;
            prepareBackupSwitch = true;
            this.targetSubId = targetSubId;
            this.targetSlotId = targetSlotId;
            this.switchType = switchType;
            this.triggerType = triggerType;
            return this;
        }

        SwitchDecision setPrepareSwitch(int targetSubId, int targetSlotId, int switchType) {
            prepareSwitch = true;
            prepareBackupSwitch = false;
            this.targetSubId = targetSubId;
            this.targetSlotId = targetSlotId;
            this.switchType = switchType;
            this.triggerType = 0;
            return this;
        }

        SwitchDecision setLogMessage(String logMessage) {
            this.logMessage = logMessage;
            return this;
        }
    }

    /**
     * Immutable request to re-evaluate after delayMs. Types used in this class, matched by their
     * reasons: 1 for the primary no-service timer, 2 for throttle expiry, 3 for backup residence,
     * 4 for cooldown and 6 for the backup penalty.
     */
    static final class ScheduledCheckDecision {
        final int type;
        final int targetSubId;
        final int switchType;
        final long delayMs;
        final String reason;

        ScheduledCheckDecision(int type, int targetSubId, int switchType, long delayMs, String reason) {
            this.type = type;
            this.targetSubId = targetSubId;
            this.switchType = switchType;
            this.delayMs = delayMs;
            this.reason = reason;
        }
    }

    /**
     * Branches are checked in order and the first match wins, so cooldown outranks a call, and a
     * call outranks a no-service or recovery switch.
     */
    SwitchDecision evaluatePrimaryState(RuntimeContext context) {
        int primarySubId = context.getPrimarySubId();
        int backupSubId = context.getBackupSubId();

        // Example: now=10000 and deadline=15000 give block bit 0x1000 and a type-4 check in 5000
        // ms. Once now reaches the deadline, this branch no longer applies.
        if (context.global != null && context.nowElapsedMs < context.global.cooldownDeadlineElapsedMs) {
            return new SwitchDecision()
                    .setBlockMask(0x1000)
                    .setTransition(TRANSITION_PRIMARY_COOLDOWN, "_primary_cooldown")
                    .setScheduledCheck(4,
                            primarySubId,
                            0,
                            context.global.cooldownDeadlineElapsedMs - context.nowElapsedMs,
                            "cooldown_expired");
        }

        // During a call no backup switch is considered here at all, even when the primary has no
        // service.
        if (context.global != null && context.global.onCall) {
            return evaluatePrimaryDuringCall(context);
        }

        StabilityManager.PrimaryDegradationStatus degradationStatus =
                context.global != null ? context.global.degradationStatus : null;
        // Both switch branches can only be reached with global non-null, which
        // computeSceneBlockMask relies on. Here a non-null degradationStatus implies a non-null
        // global.
        if (degradationStatus != null && degradationStatus.primaryNoServiceSustained) {
            // Switch type 1 with trigger 1. The recovery branch below uses the same switch type
            // with trigger 2, so the later return logic can tell the two causes apart through
            // backupTriggerType.
            return buildBackupSwitchDecision(
                    context,
                    false,
                    1,
                    1,
                    "primary_no_service_backup_penalty_expired",
                    "primary_no_service_throttle_expired",
                    "_primary_no_service_switch",
                    "primary no-service sustained, switch DDS from primary subId=" + primarySubId
                            + " slot=" + context.getPrimarySlotId() + " to backup subId=" + backupSubId
                            + " slot=" + context.getBackupSlotId()
                            + ", noServiceMs=" + degradationStatus.noServiceDurationMs);
        }

        if (context.global != null
                && context.global.recoverySnapshot != null
                && context.global.recoverySnapshot.shouldTriggerRecoveryBackupSwitch()) {
            return buildBackupSwitchDecision(
                    context,
                    false,
                    1,
                    2,
                    "switch_to_ndds_backup_penalty_expired",
                    "switch_to_ndds_throttle_expired",
                    "_switch_requested",
                    "recovery center net-select exhausted, switch DDS from primary subId=" + primarySubId
                            + " slot=" + context.getPrimarySlotId() + " to backup subId=" + backupSubId
                            + " slot=" + context.getBackupSlotId()
                            + ", recovery=" + context.global.recoverySnapshot);
        }

        // Healthy primary: nothing is blocked and any requested target is cleared. The helper may
        // still arm a timer so that a no-service period in progress gets checked when it can
        // become sustained.
        SwitchDecision decision = new SwitchDecision()
                .setBlockMask(0)
                .setClearRequestedTarget(true)
                .setTransition(TRANSITION_ON_PRIMARY, "_primary_healthy");
        maybeSetPrimaryNoServiceScheduledCheck(decision, context);
        return decision;
    }

    /**
     * Bit 2 is the same bit computeSceneBlockMask sets for an ongoing call, so a call reports a
     * consistent reason whichever path blocks it.
     */
    SwitchDecision evaluatePrimaryDuringCall(RuntimeContext context) {
        return new SwitchDecision()
                .setBlockMask(2)
                .setClearRequestedTarget(true)
                .setTransition(TRANSITION_ON_PRIMARY, "_call_hold_framework_owned");
    }

    /**
     * Gives the same outcome as evaluatePrimaryDuringCall (bit 2, target cleared,
     * TRANSITION_ON_PRIMARY); only the suffix differs.
     */
    SwitchDecision evaluateBackupCallDataSwitch(RuntimeContext context) {
        return new SwitchDecision()
                .setBlockMask(2)
                .setClearRequestedTarget(true)
                .setTransition(TRANSITION_ON_PRIMARY, "_backup_call_hold_framework_owned");
    }

    /**
     * Each gate that fails returns early with a mask and no prepared switch. Only after all of
     * them pass does buildSwitchToPrimaryDecision run, and it may still defer because of
     * throttling.
     */
    SwitchDecision evaluateBackupReturn(RuntimeContext context) {
        int primarySubId = context.getPrimarySubId();
        int activeDataSubId = context.getActiveDataSubId();
        int returnTriggerMask = context.global != null ? context.global.returnToPrimaryTriggerMask : 0;

        // With no return trigger recorded there is no reason to leave the backup, so the result
        // blocks nothing and schedules nothing.
        if (returnTriggerMask == 0) {
            return new SwitchDecision()
                    .setBlockMask(0);
        }

        // A call blocks the return unless a forced trigger bit (0x70 group) is present.
        // Immediate-only bits do not override a call.
        if (context.global != null && context.global.onCall && !hasForcedReturnTrigger(returnTriggerMask)) {
            return new SwitchDecision()
                    .setBlockMask(2);
        }

        // Example: mask 0x04 is immediate, so the residence, readiness and cell-change gates below
        // are skipped, and so is the throttle in buildSwitchToPrimaryDecision.
        boolean immediateReturn = hasForcedReturnTrigger(returnTriggerMask)
                || hasImmediateReturnTrigger(returnTriggerMask);

        // shouldWaitForResidenceBeforeReturn has already checked global and backupResidenceStatus
        // for null, so the dereference in the scheduled check below cannot fail. Enough primary
        // cell changes (more than 5 changes across at least 3 distinct cells) lift the wait early.
        if (!immediateReturn && shouldWaitForResidenceBeforeReturn(context)
                && !hasEnoughPrimaryCellChangesForReturn(context)) {
            return new SwitchDecision()
                    .setBlockMask(0)
                    .setScheduledCheck(3,
                            activeDataSubId,
                            0,
                            context.global.backupResidenceStatus.remainingResidenceMs,
                            "backup_residence_expired");
        }

        // Even an immediate or forced return stops here when the primary subId is not valid.
        if (!hasEligibleReturnTarget(context)) {
            return new SwitchDecision()
                    .setBlockMask(0);
        }

        // Non-immediate returns need primaryReadyForReturn. For a trigger-type-2 backup still
        // inside residence, they also need the cell-change condition.
        if (!immediateReturn && !shouldReturnToPrimaryOnPrimaryReady(context)) {
            return new SwitchDecision()
                    .setBlockMask(0);
        }

        // Final guard for non-immediate returns. Example: backupTriggerType=1, residence remaining
        // 20000 ms and 4 cell changes pass the earlier gates but are blocked here with 0x20000.
        // With 6 changes, or residence at 0 ms, the return proceeds. A null residence status also
        // blocks unless the count exceeds 5.
        if (!immediateReturn && context.global != null
                && context.global.primaryCellChangeCount <= 5
                && (context.global.backupResidenceStatus == null
                || context.global.backupResidenceStatus.remainingResidenceMs > 0L)) {
            return new SwitchDecision()
                    .setBlockMask(0x20000);
        }

        return buildSwitchToPrimaryDecision(
                context,
                "switch_back_throttle_expired",
                TRANSITION_NONE,
                "_return_request_throttled",
                "_primary_recovered",
                immediateReturn,
                "should return DDS to primary subId=" + primarySubId
                        + " slot=" + context.getPrimarySlotId()
                        + " from backup subId=" + activeDataSubId
                        + " slot=" + context.getActiveDataSlotId()
                        + ", backupTrigger=" + SmartDataSwitchConstants.backupTriggerToString(
                        context.global != null ? context.global.backupTriggerType : 0)
                        + ", trigger=" + SmartDataSwitchConstants.returnTriggerMaskToString(returnTriggerMask));
    }

    /**
     * Always yields an empty decision: mask 0, no transition, no check and no switch.
     */
    SwitchDecision evaluateCallReturn(RuntimeContext context) {
        return new SwitchDecision()
                .setBlockMask(0);
    }

    boolean isPrimaryQoeDegraded(RadioQoeInfo qoeInfo) {
        return isCurrentDataQoeDegraded(qoeInfo);
    }

    /**
     * Degraded means score below 700 or RTT above 500. Examples: score 650 with RTT 100 is
     * degraded; score 800 with RTT 600 is degraded; score 700 with RTT 500 is not; null is not.
     */
    boolean isCurrentDataQoeDegraded(RadioQoeInfo qoeInfo) {
        return qoeInfo != null
                && (qoeInfo.score < 700
                || qoeInfo.rtt > 500);
    }

    /**
     * The primary counts as ready only if data is in service, it is not roaming and its signal
     * level is at least 3. An out-of-service or roaming state returns before the signal is read.
     */
    boolean isPrimaryReadyForReturn(int primarySubId) {
        ServiceState state = mEnvironment.getServiceState(primarySubId);
        if (!mEnvironment.isDataInService(state) || mEnvironment.isRoaming(state)) {
            return false;
        }
        SignalStrength signalStrength = mEnvironment.getSignalStrength(primarySubId);
        int signalLevel = mEnvironment.getSignalLevel(signalStrength);
        return signalLevel >= 3;
    }

    private SwitchDecision buildSwitchToPrimaryDecision(RuntimeContext context,
                                                        String throttledReason,
                                                        int throttledTransition,
                                                        String throttledTransitionSuffix,
                                                        String transitionSuffix,
                                                        boolean immediateReturn,
                                                        String logMessage) {
        int primarySubId = context.getPrimarySubId();
        // Immediate returns skip the throttle entirely. Otherwise a throttled return schedules a
        // type-2 check for the remaining time and records the caller's throttled transition, which
        // evaluateBackupReturn passes as TRANSITION_NONE.
        if (!immediateReturn && context.isPrimarySwitchThrottled()) {
            return new SwitchDecision()
                    .setBlockMask(0)
                    .setScheduledCheck(2,
                            primarySubId,
                            3,
                            context.getPrimarySwitchThrottleRemainingMs(),
                            throttledReason)
                    .setTransition(throttledTransition, throttledTransitionSuffix);
        }

        // Switch type 3 is used both for the primary switch and for the throttled re-check, so
        // when the check fires it carries the same switch type.
        return new SwitchDecision()
                .setBlockMask(0)
                .setPrepareSwitch(primarySubId, context.getPrimarySlotId(), 3)
                .setTransition(TRANSITION_SWITCH_TO_PRIMARY, transitionSuffix)
                .setLogMessage(logMessage);
    }

    /**
     * Checks run in a fixed order: block mask, then backup verify penalty, then backup throttle.
     * The first hit returns, so a blocked switch never reports a penalty or throttle and never
     * schedules their checks.
     */
    private SwitchDecision buildBackupSwitchDecision(RuntimeContext context,
                                                     boolean callSwitchAllowed,
                                                     int switchType,
                                                     int triggerType,
                                                     String backupPenaltyReason,
                                                     String throttledReason,
                                                     String transitionSuffix,
                                                     String logMessage) {
        int backupSubId = context.getBackupSubId();
        int blockMask = computeSwitchBlockMask(
                context,
                context.nowElapsedMs,
                callSwitchAllowed,
                context.getBackupUsageSnapshot());
        // A nonzero mask returns without any scheduled check, so re-evaluation depends on some
        // other event.
        if (blockMask != 0) {
            return new SwitchDecision().setBlockMask(blockMask);
        }

        // blockMask is always 0 at this point because nonzero values returned above, so a penalty
        // result carries exactly 0x2000.
        SwitchDecision backupPenalty = buildBackupPenaltyDecision(
                context,
                switchType,
                backupPenaltyReason,
                blockMask);
        if (backupPenalty != null) {
            return backupPenalty;
        }

        SwitchDecision throttled = buildThrottleDecision(
                backupSubId,
                switchType,
                context.isBackupSwitchThrottled(),
                context.getBackupSwitchThrottleRemainingMs(),
                throttledReason,
                blockMask);
        if (throttled != null) {
            return throttled;
        }

        // Reached only with blockMask 0, no active penalty and no throttle. It records
        // backupSubId, the backup slot, the switch type and the trigger type for the caller.
        return new SwitchDecision()
                .setBlockMask(blockMask)
                .setPrepareBackupSwitch(backupSubId, context.getBackupSlotId(), switchType, triggerType)
                .setTransition(TRANSITION_SWITCH_TO_BACKUP, transitionSuffix)
                .setLogMessage(logMessage);
    }

    private SwitchDecision buildBackupPenaltyDecision(RuntimeContext context,
                                                      int switchType,
                                                      String reason,
                                                      int blockMask) {
        PhoneStatus backup = context.getBackup();
        int backupSubId = backup != null ? backup.subId : -1;
        // A missing backup or an inactive penalty yields null, which tells the caller to continue
        // to the throttle check.
        if (backup != null && backup.verifyPenaltyActive) {
            return new SwitchDecision()
                    .setBlockMask(blockMask | 0x2000)
                    .setScheduledCheck(6,
                            backupSubId,
                            switchType,
                            backup.verifyPenaltyRemainingMs,
                            reason);
        }
        return null;
    }

    private SwitchDecision buildThrottleDecision(int subId,
                                                 int switchType,
                                                 boolean active,
                                                 long remainingMs,
                                                 String reason,
                                                 int blockMask) {
        // Returns null when not throttled, so the caller can chain checks. When throttled, it
        // schedules a type-2 check for the remaining time and prepares no switch.
        if (!active) {
            return null;
        }
        return new SwitchDecision()
                .setBlockMask(blockMask)
                .setScheduledCheck(2,
                        subId,
                        switchType,
                        remainingMs,
                        reason);
    }

    private void maybeSetPrimaryNoServiceScheduledCheck(SwitchDecision decision, RuntimeContext context) {
        // Does nothing when any link in the chain is null or no time remains. The timer is armed
        // only for a positive remainder, such as 3000 ms, which schedules a type-1 check in 3000
        // ms.
        if (decision == null || context == null || context.global == null
                || context.global.degradationStatus == null
                || context.global.degradationStatus.remainingNoServiceCheckMs <= 0L) {
            return;
        }
        decision.setScheduledCheck(
                1,
                context.getPrimarySubId(),
                0,
                context.global.degradationStatus.remainingNoServiceCheckMs,
                "primary_no_service_timer");
    }

    private int computeSwitchBlockMask(RuntimeContext context,
                                       long nowElapsedMs,
                                       boolean callSwitchAllowed,
                                       CellularUsageService.SmartSwitchUsageSnapshot backupUsageSnapshot) {
        // Scene bits are always collected first and stay in the result whatever happens later.
        int mask = computeSceneBlockMask(context, nowElapsedMs, callSwitchAllowed);
        int backupSubId = context.getBackupSubId();
        int backupSlotId = context.getBackupSlotId();
        int identityMask = computeBackupIdentityBlockMask(backupSubId, backupSlotId);
        // An invalid backup identity returns at once, so network and usage bits are not evaluated
        // for a subId that cannot be used.
        if (identityMask != 0) {
            return mask | identityMask;
        }
        int primarySubId = context.getPrimarySubId();
        mask |= computeBackupNetworkBlockMask(primarySubId, backupSubId);
        // When usage data is missing or not ready, 0x800 is added in place of the usage check,
        // because the balance fields cannot be relied on.
        if (backupUsageSnapshot == null || !backupUsageSnapshot.usageInfoReady) {
            return mask | 0x800;
        }
        return mask | computeBackupUsageBlockMask(backupUsageSnapshot);
    }

    private int computeCommonSwitchRestrictionBlockMask(RuntimeContext context) {
        int mask = 0;
        // 0x8000 is set while the screen is off.
        if (!mEnvironment.isScreenOn()) {
            mask |= 0x8000;
        }
        boolean bothSimsChina = mEnvironment.areBothSimsChina460(context.getPrimarySubId(), context.getBackupSubId());
        // If the primary/backup pair fails areBothSimsChina460, this returns early with 0x10000
        // added. A screen-off bit already set is kept.
        if (!bothSimsChina) {
            return mask | 0x10000;
        }
        return mask;
    }

    /**
     * Dereferences context.global without a null check, so callers must guarantee it is non-null,
     * as the evaluatePrimaryState switch branches do.
     */
    private int computeSceneBlockMask(RuntimeContext context,
                                      long nowElapsedMs,
                                      boolean callSwitchAllowed) {
        int mask = computeCommonSwitchRestrictionBlockMask(context);
        if (context.global.wifiActive) {
            mask |= 1;
        }
        if (context.global.vpnActive) {
            mask |= 8;
        }
        // callSwitchAllowed exempts the call bit. Both callers shown pass false, so a call always
        // blocks here.
        if (context.global.onCall && !callSwitchAllowed) {
            mask |= 2;
        }
        if (context.global.gaming) {
            mask |= 4;
        }
        if (!context.global.dataEnabled) {
            mask |= 0x200;
        }
        if (!context.global.mobilitySceneSwitchAllowed) {
            mask |= 0x80000;
        }
        // This is the same 0x1000 bit and deadline that evaluatePrimaryState uses for its cooldown
        // branch.
        if (nowElapsedMs < context.global.cooldownDeadlineElapsedMs) {
            mask |= 0x1000;
        }
        return mask;
    }

    private int computeBackupIdentityBlockMask(int backupSubId, int backupSlotId) {
        // 0x400 is returned when the backup subId fails isValidSubId or the slot is the invalid
        // index.
        if (!mEnvironment.isValidSubId(backupSubId)
                || backupSlotId == SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
            return 0x400;
        }
        return 0;
    }

    /**
     * Every condition is checked independently and ORed in, so one call can report several
     * reasons. Example: a same-operator backup with signal level 2 gives 0x10 | 0x80 = 0x90.
     */
    private int computeBackupNetworkBlockMask(int primarySubId, int backupSubId) {
        int mask = 0;
        ServiceState primaryState = mEnvironment.getServiceState(primarySubId);
        ServiceState backupState = mEnvironment.getServiceState(backupSubId);
        // Roaming on either side sets 0x20.
        if (mEnvironment.isRoaming(primaryState) || mEnvironment.isRoaming(backupState)) {
            mask |= 0x20;
        }
        if (!mEnvironment.isDataInService(backupState)) {
            mask |= 0x40;
        }
        SignalStrength backupSignal = mEnvironment.getSignalStrength(backupSubId);
        // The threshold of level 3 matches isPrimaryReadyForReturn, so both directions require the
        // same minimum signal.
        if (mEnvironment.getSignalLevel(backupSignal) < 3) {
            mask |= 0x80;
        }
        if (!isBackupCampedOn4gOr5g(backupState)) {
            mask |= 0x40000;
        }
        if (mEnvironment.isSameOperator(primarySubId, backupSubId)) {
            mask |= 0x10;
        }
        if (!mEnvironment.isDataEnabled(backupSubId)) {
            mask |= 0x200000;
        }
        if (mEnvironment.isSubIdOverdue(backupSubId)) {
            mask |= 0x100000;
        }
        return mask;
    }

    /**
     * A null state counts as not camped on 4G/5G, so 0x40000 is set. Only NR and LTE data network
     * types pass.
     */
    private boolean isBackupCampedOn4gOr5g(ServiceState state) {
        if (state == null) {
            return false;
        }
        PhoneStatus.NetworkType dataNetworkType = PhoneStatus.NetworkType.fromAndroid(state.getDataNetworkType());
        return dataNetworkType == PhoneStatus.NetworkType.NR || dataNetworkType == PhoneStatus.NetworkType.LTE;
    }

    private int computeBackupUsageBlockMask(CellularUsageService.SmartSwitchUsageSnapshot backupUsageSnapshot) {
        // Either condition, no remaining data or a low balance, sets 0x100. Both are read only
        // after the caller has confirmed the snapshot is non-null and ready.
        if (!backupUsageSnapshot.hasRemainingData || backupUsageSnapshot.lowBalance) {
            return 0x100;
        }
        return 0;
    }

    private boolean shouldWaitForResidenceBeforeReturn(RuntimeContext context) {
        // Waiting applies only to backups entered with trigger type 2 that still have positive
        // residence time. Example: 15000 ms remaining with trigger 1 does not wait.
        return context != null
                && context.global != null
                && context.global.backupResidenceStatus != null
                && context.global.backupResidenceStatus.remainingResidenceMs > 0L
                && context.global.backupTriggerType == 2;
    }

    private boolean shouldReturnToPrimaryOnPrimaryReady(RuntimeContext context) {
        // Readiness is required first. Backups not entered with trigger type 2, or whose residence
        // has run out, return as soon as the primary is ready.
        if (context == null
                || context.global == null
                || !context.global.primaryReadyForReturn) {
            return false;
        }
        if (context.global.backupTriggerType != 2
                || !shouldWaitForResidenceBeforeReturn(context)) {
            return true;
        }
        return hasEnoughPrimaryCellChangesForReturn(context);
    }

    private boolean hasEnoughPrimaryCellChangesForReturn(RuntimeContext context) {
        // Both limits must hold: more than 5 changes and at least 3 distinct cells. Example: 6
        // changes over 2 cells fails; 6 changes over 3 cells passes.
        return context != null
                && context.global != null
                && context.global.primaryCellChangeCount > 5
                && context.global.primaryDistinctCellCount >= 3;
    }

    private boolean hasEligibleReturnTarget(RuntimeContext context) {
        if (context == null) {
            return false;
        }
        PhoneStatus primary = context.getPrimary();
        // A null primary maps to -1, which is then tested with isValidSubId rather than rejected
        // directly.
        int primarySubId = primary != null ? primary.subId : -1;
        return mEnvironment.isValidSubId(primarySubId);
    }

    // Triggers that force a return to primary even during a call.
    private boolean hasForcedReturnTrigger(int returnTriggerMask) {
        // 0x70 covers bits 0x10, 0x20 and 0x40. Example: mask 0x24 has 0x20 set, so it is forced.
        return (returnTriggerMask & 0x70) != 0;
    }

    // Triggers that return to primary without waiting for primary readiness.
    private boolean hasImmediateReturnTrigger(int returnTriggerMask) {
        // 0x8e covers bits 0x02, 0x04, 0x08 and 0x80. Mask 0x01 alone matches neither this group
        // nor the forced group, so it must pass every readiness gate.
        return (returnTriggerMask & 0x8e) != 0;
    }
}
