/*
 * Keeps the serving cell on high RAT priority through a None, Enter, Run, Exit cycle driven by the
 * cached context. Events of type 9 refresh mLatestHstContext, and every check reads the primary
 * cell from it. NoneAction applies the suppression and broadcasts the result through the context
 * manager. EnterAction and RunAction re-arm a one-second health check while the cell stays good.
 * ExitAction releases the suppression, retrying until a configured timeout. mAppliedSlot,
 * mHighRatPriorityApplied and mExitStartMillis form one record: the apply, release and clear
 * helpers change it together, and the resource claims read it.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

/**
 * HST-local execution for the high-RAT retention policy.
 *
 * <p>While the serving NR cell is above the hold thresholds and its
 * {@code ratServiceEvaluation} is fresh and good, this Strategy applies
 * high-RAT priority on the data slot and broadcasts
 * {@code target_level=high}.</p>
 */
public final class HighRatRetentionStrategy extends HstSchedule {
    private static final String TAG = "HighRatRetentionStrategy";
    /**
     * Written under action_type in every payload from emitHighRatHoldAction.
     */
    private static final int ACTION_HIGH_RAT_HOLD = 2;
    private static final String EXTRA_TRIGGER = "trigger";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_TARGET_RAT = "target_rat";
    private static final String EXTRA_TARGET_LEVEL = "target_level";
    private static final String EXTRA_LEVEL_HIGH = "high";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    /**
     * EnterAction and each RunAction that keeps the hold re-arm a timeout of this length.
     */
    private static final long RUN_HEALTH_CHECK_INTERVAL_MS = 1000L;
    private static final int NO_AUTO_RELEASE = 0; // 0表示不自动释放
    /**
     * Upper bound on one exit retry wait; a shorter remainder of the exit timeout takes
     * precedence.
     */
    private static final long CLEANUP_RETRY_DELAY_MS = 1000L;
    /**
     * Sentinel for no slot; getCurrentDataSlotId accepts only 0 and 1 as real slots.
     */
    private static final int INVALID_SLOT = -1;

    private final RadioServiceContextManager mContextManager;
    private final HstControlOwner mControlOwner;
    /**
     * Only source of primary-cell data; null until the first type 9 event and again after onStop,
     * so every condition check fails while it is null.
     */
    private RadioServiceContextManager.HstContext mLatestHstContext;
    private int mAppliedSlot = INVALID_SLOT;
    private boolean mHighRatPriorityApplied;
    /**
     * Zero means the exit timer has not started; ExitAction sets it on its first pass and
     * clearHighRatPriorityRecord resets it.
     */
    private long mExitStartMillis;

    public HighRatRetentionStrategy(RadioServiceContextManager contextManager) {
        super("HighRatRetentionStrategy");
        mContextManager = contextManager;
        // Passed to every RatSuppressionController call, so apply, release and the ack and active
        // checks all refer to this strategy's own claim.
        mControlOwner = HstControlOwner.create(getName());

        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
        addExitAction(new ExitAction());
    }

    /**
     * Reported only after a successful apply has recorded a slot; it carries the same type 1 and
     * priority 30 as the requested claim.
     */
    @Override
    protected ResourceClaim onGetActiveResourceClaim() {
        if (!mHighRatPriorityApplied || mAppliedSlot == INVALID_SLOT) {
            return null;
        }
        return new ResourceClaim(1, mAppliedSlot, 30);
    }

    /**
     * Requires the same conditions as NoneAction, except that it skips NoneAction's ack-failure
     * check. The slot is read before the cell checks, but an invalid slot still blocks the claim.
     */
    @Override
    protected ResourceClaim onGetRequestedResourceClaim() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        int slotId = getCurrentDataSlotId();
        if (pcell != null
                && slotId != INVALID_SLOT
                && pcell.ratType == 6
                && isSignalAboveHoldThreshold(pcell)
                && isGood(pcell.ratServiceEvaluation)
                && !isLteSuppressionBlocked()) {
            return new ResourceClaim(1, slotId, 30);
        }
        return null;
    }

    /**
     * Other event types, and type 9 events whose payload is not an HstContext, leave the previous
     * cache in place.
     */
    @Override
    protected void onEvent(Event event) {
        // 缓存最新的HstContext
        if (event.getType() == 9
                && event.getPayload() instanceof RadioServiceContextManager.HstContext) {
            mLatestHstContext = (RadioServiceContextManager.HstContext) event.getPayload();
        }
    }

    /**
     * Cancels the pending health check or retry, then attempts the release. Dropping the cache
     * makes every check fail until a new context arrives.
     */
    @Override
    protected void onStop() {
        cancelTimeout();
        releaseHighRatPriority();
        mLatestHstContext = null;
    }

    /**
     * Reports only the first failing condition, in a fixed order. When every condition holds, the
     * remaining reason is waiting_for_trigger_event.
     */
    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        if (pcell == null) {
            return "no_valid_pcell";
        }
        if (pcell.ratType != 6) {
            return "serving_rat_is_not_nr";
        }
        if (!isSignalAboveHoldThreshold(pcell)) {
            return "nr_signal_below_hold_threshold";
        }
        if (!isGood(pcell.ratServiceEvaluation)) {
            return "nr_rat_service_not_good_or_stale";
        }
        if (getCurrentDataSlotId() == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        if (isLteSuppressionBlocked()) {
            return "lte_suppression_safety_or_recovery_pending";
        }
        return "waiting_for_trigger_event";
    }

    /**
     * Returns null when no context is cached or the cached context has no valid serving cell.
     */
    private RadioServiceContextManager.HstContext.PcellInfo getCurrentPcellInfo() {
        if (mLatestHstContext == null || !mLatestHstContext.hasValidServingPcell()) {
            return null;
        }
        return mLatestHstContext.getPcellInfo();
    }

    /**
     * A missing evaluation counts as not good, and so does a good evaluation that is stale for
     * realtime decisions.
     */
    private boolean isGood(RadioServiceContextManager.HstContext.ServiceEvaluationInfo evaluation) {
        return evaluation != null
                && evaluation.isFreshForRealtimeDecision()
                && evaluation.isGood();
    }

    /**
     * Both bounds are inclusive and are read from config on each call. For example, with a
     * configured RSRP of -110, a cell at -110 passes and one at -111 fails, whatever its SINR.
     */
    private boolean isSignalAboveHoldThreshold(RadioServiceContextManager.HstContext.PcellInfo pcell) {
        return pcell != null
                && pcell.rsrp >= HstConfig.getInt(HstConfigContract.HIGH_RAT_RSRP)
                && pcell.sinr >= HstConfig.getInt(HstConfigContract.HIGH_RAT_SINR);
    }

    /**
     * Returns 0 without a controller call when this slot is already held. A hold recorded on
     * another slot triggers a new apply. The record changes only when the controller returns 0, so
     * a failed call leaves any earlier hold recorded.
     */
    private int applyHighRatPriority(int slotId) {
        if (mHighRatPriorityApplied && mAppliedSlot == slotId) {
            return 0;
        }
        int result = RatSuppressionController.getInstance().applyRatSuppression(
                mControlOwner,
                slotId,
                1,
                true,
                NO_AUTO_RELEASE);
        if (result == 0) {
            mHighRatPriorityApplied = true;
            mAppliedSlot = slotId;
        }
        return result;
    }

    /**
     * Any slot from the context manager other than 0 or 1 maps to INVALID_SLOT, as does a missing
     * context manager.
     */
    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int slotId = mContextManager.getCurrentDataSlotId();
        if (slotId == 0
                || slotId == 1) {
            return slotId;
        }
        return INVALID_SLOT;
    }

    /**
     * Check whether LTE suppression safety release or recovery is pending.
     */
    private boolean isLteSuppressionBlocked() {
        // Either condition blocks entry: a pending LTE release, or an active LTE suppression
        // safety block.
        RatSuppressionController suppressionController = RatSuppressionController.getInstance();
        return suppressionController.isLteReleasePendingForDiagnostics()
                || suppressionController.isLteSuppressionSafetyBlockedForDiagnostics();
    }

    /**
     * Calls the controller only while its current suppression matches this strategy's slot and RAT
     * 1. Otherwise the local record is cleared without a controller call. On a failed release the
     * record is kept, so ExitAction can retry.
     */
    private int releaseHighRatPriority() {
        if (!mHighRatPriorityApplied) {
            return 0;
        }

        RatSuppressionController suppressionController = RatSuppressionController.getInstance();
        if (suppressionController.getSuppressedSlot() == mAppliedSlot
                && suppressionController.getSuppressedRat() == 1) {
            int removeResult = suppressionController.releaseCurrentSuppression(mControlOwner);
            if (removeResult != 0) {
                Log.e(TAG, "release high RAT priority failed: "
                        + RatSuppressionController.resultToString(removeResult));
                return removeResult;
            }
        }

        clearHighRatPriorityRecord();
        return 0;
    }

    private void clearHighRatPriorityRecord() {
        mHighRatPriorityApplied = false;
        mAppliedSlot = INVALID_SLOT;
        mExitStartMillis = 0L;
    }

    /**
     * Does nothing without a context manager. Reads pcell fields directly, so callers must pass a
     * non-null cell, as both callers in NoneAction do. The timestamp is wall-clock time, while
     * exit timing uses elapsedRealtime.
     */
    private void emitHighRatHoldAction(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            String trigger,
            String reason,
            int slotId,
            int resultCode) {
        if (mContextManager == null) {
            return;
        }

        Bundle payload = new Bundle();
        payload.putString(EXTRA_TRIGGER, trigger);
        payload.putInt(EXTRA_TARGET_RAT, 6);
        payload.putString(EXTRA_TARGET_LEVEL, EXTRA_LEVEL_HIGH);
        payload.putInt(EXTRA_SLOT_ID, slotId);
        payload.putInt(EXTRA_INTERFACE_RESULT, resultCode);
        payload.putString(EXTRA_INTERFACE_RESULT_DESC,
                RatSuppressionController.resultToString(resultCode));
        payload.putInt("rat_type", pcell.ratType);
        payload.putInt("freq", pcell.freq);
        payload.putInt("pci", pcell.pci);
        payload.putInt("rsrp", pcell.rsrp);
        payload.putInt("rsrq", pcell.rsrq);
        payload.putInt("sinr", pcell.sinr);
        payload.putInt(EXTRA_ACTION_TYPE, ACTION_HIGH_RAT_HOLD);
        payload.putString(EXTRA_STRATEGY_NAME, getName());
        payload.putString(EXTRA_REASON, reason);
        payload.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        mContextManager.updateContext(
                "hst",
                104,
                payload,
                slotId,
                reason);
    }

    // States

    private final class NoneAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            RatSuppressionController suppressionController = RatSuppressionController.getInstance();
            // An ack failure for this owner is checked before any cell condition, and it is the
            // only case where NoneAction returns FAIL.
            if (suppressionController.hasAckFailure(mControlOwner)) {
                setNotEnteredReason("rat_suppression_ack_failed");
                return ActionResult.FAIL;
            }

            // Unmet conditions leave NoneAction in WAIT without setting a not-entered reason;
            // getNotEnteredReasonForDiagnostics reports the cause instead.
            if (pcell == null
                    || pcell.ratType != 6
                    || !isSignalAboveHoldThreshold(pcell)
                    || !isGood(pcell.ratServiceEvaluation)
                    || isLteSuppressionBlocked()) {
                return ActionResult.WAIT;
            }

            int slotId = getCurrentDataSlotId();
            if (slotId == INVALID_SLOT) {
                return ActionResult.WAIT;
            }

            // On failure, the action broadcasts the failure, records apply_failed with the result
            // text, and returns WAIT, so a later pass retries the apply.
            int applyResult = applyHighRatPriority(slotId);
            if (applyResult != 0) {
                Log.e(TAG, "apply high RAT priority failed: "
                        + RatSuppressionController.resultToString(applyResult));
                emitHighRatHoldAction(
                        pcell,
                        "nr_service_good",
                        "high_rat_retention_apply_failed",
                        slotId,
                        applyResult);
                setNotEnteredReason("apply_failed:"
                        + RatSuppressionController.resultToString(applyResult));
                return ActionResult.WAIT;
            }

            // A successful apply moves the strategy to Enter, and the broadcast carries the
            // success result code with reason high_rat_retention.
            transitionToEnter("nr_service_good");
            emitHighRatHoldAction(
                    pcell,
                    "nr_service_good",
                    "high_rat_retention",
                    slotId,
                    applyResult);
            return ActionResult.SUCC;
        }
    }

    private final class EnterAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            // Arms the first health check, which later passes of RunAction keep renewing.
            scheduleTimeout(RUN_HEALTH_CHECK_INTERVAL_MS, "high_rat_run_health_check");
            return ActionResult.SUCC;
        }
    }

    private final class RunAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            RatSuppressionController suppressionController = RatSuppressionController.getInstance();
            // Checks run in order: an ack failure, a suppression no longer active for this owner,
            // slot and RAT 1, and finally the cell conditions. The first two end the run with a
            // fixed reason.
            if (suppressionController.hasAckFailure(mControlOwner)) {
                setExitReason("rat_suppression_ack_failed");
                return ActionResult.FAIL;
            }
            if (!suppressionController.isSuppressionActive(
                    mControlOwner,
                    mAppliedSlot,
                    1)) {
                setExitReason("rat_suppression_not_active");
                return ActionResult.FAIL;
            }
            // While a safety release is scheduled for this owner, the run keeps waiting and skips
            // the cell checks, so a weak cell cannot end the hold in that window.
            if (suppressionController.isLteSuppressionSafetyReleaseScheduled(mControlOwner)) {
                scheduleTimeout(RUN_HEALTH_CHECK_INTERVAL_MS, "high_rat_run_health_check");
                return ActionResult.WAIT;
            }
            if (pcell != null
                    && pcell.ratType == 6
                    && isSignalAboveHoldThreshold(pcell)
                    && isGood(pcell.ratServiceEvaluation)) {
                scheduleTimeout(RUN_HEALTH_CHECK_INTERVAL_MS, "high_rat_run_health_check");
                return ActionResult.WAIT;
            }
            // Only a cell that fails the hold conditions reaches this line; resolveRunExitReason
            // names the first condition that failed.
            setExitReason(resolveRunExitReason(pcell));
            return ActionResult.FAIL;
        }
    }

    /**
     * Keep cleaning up until the configured exit timeout has elapsed, then
     * clear the local record.
     */
    private final class ExitAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            // The timer starts on the first exit pass and persists across retries until
            // clearHighRatPriorityRecord resets it.
            long now = SystemClock.elapsedRealtime();
            if (mExitStartMillis <= 0L) {
                mExitStartMillis = now;
            }

            int releaseResult = releaseHighRatPriority();
            if (releaseResult == 0) {
                cancelTimeout();
                clearHighRatPriorityRecord();
                return ActionResult.SUCC;
            }

            // Example: with a 3000 ms timeout and 2400 ms elapsed, the next retry waits min(1000,
            // 600) = 600 ms; once 3000 ms have elapsed, the action gives up.
            long elapsed = now - mExitStartMillis;
            long exitTimeout = HstConfig.getLong(HstConfigContract.HIGH_RAT_EXIT_TIMEOUT);
            if (elapsed < exitTimeout) {
                scheduleTimeout(Math.min(CLEANUP_RETRY_DELAY_MS, exitTimeout - elapsed),
                        "high_rat_exit_cleanup_retry");
                return ActionResult.WAIT;
            }

            Log.e(TAG, "release high RAT priority timed out after " + elapsed
                    + "ms: " + RatSuppressionController.resultToString(releaseResult));
            // After the timeout, the local record is cleared even though the last release failed,
            // and SUCC lets the exit finish.
            cancelTimeout();
            clearHighRatPriorityRecord();
            return ActionResult.SUCC;
        }
    }

    /**
     * Uses the same order as the diagnostic checks. A cell that passes the RAT and signal checks
     * must have failed the service check, so that reason is the fallback.
     */
    private String resolveRunExitReason(
            RadioServiceContextManager.HstContext.PcellInfo pcell) {
        if (pcell == null) {
            return "pcell_unavailable";
        }
        if (pcell.ratType != 6) {
            return "left_nr";
        }
        if (!isSignalAboveHoldThreshold(pcell)) {
            return "nr_signal_below_hold_threshold";
        }
        return "nr_rat_service_not_good_or_stale";
    }
}
