/*
 * Requests a return from LTE to NR on the data slot, run as an HstSchedule state machine with
 * none, enter, run and exit actions. onEvent keeps the latest HstContext. getTriggerReason reads
 * that context to decide when LTE has been held long enough and is either rated bad or rated level
 * 2 with a strong NR neighbour. The none action then asks RatSuppressionController for the fast
 * return, records the round and moves to enter, which waits for the serving cell to become NR or
 * for the enter timeout. Requests are limited to one per LTE residence, except after a -6 result,
 * and none is made while the SCell frequency swap strategy runs.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.NeighborFreqInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.PcellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.ServiceEvaluationInfo;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

public final class L2NrFastReturnStrategy extends HstSchedule {
    private static final String TAG = "L2NrFastReturnStrategy";
    private static final String TRIGGER_LTE_BAD = "lte_service_bad";
    private static final String TRIGGER_NORMAL_NR_NEIGHBOR = "lte_normal_with_nr_neighbor";
    /**
     * action_type value written into every bundle built by emitFastReturnAction.
     */
    private static final int ACTION_L2N_FAST_RETURN = 7;
    private static final int INVALID_SLOT = -1;

    private final RadioServiceContextManager mContextManager;
    private final HstSchedule mScellFrequencySwapStrategy;
    private final HstControlOwner mControlOwner;

    /**
     * Set after any request that did not return -6. It is cleared by onEvent once the serving cell
     * is missing or not LTE, and by onStop, and it blocks further triggers in the same LTE stay.
     */
    private boolean mAttemptedInCurrentLteResidence;
    /**
     * mFastReturnIssued and mAppliedSlot are set together on a successful request and cleared by
     * clearRoundRecord; onGetActiveResourceClaim depends on both.
     */
    private boolean mFastReturnIssued;
    private int mAppliedSlot = INVALID_SLOT;
    /**
     * Elapsed-realtime start of the enter phase, which EnterAction measures its timeout from.
     */
    private long mEnterStartElapsed;
    private HstContext mLatestHstContext;

    public L2NrFastReturnStrategy(RadioServiceContextManager contextManager,
            HstSchedule scellFrequencySwapStrategy) {
        super(TAG);
        mContextManager = contextManager;
        mScellFrequencySwapStrategy = scellFrequencySwapStrategy;
        mControlOwner = HstControlOwner.create(getName());
        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
        addExitAction(new ExitAction());
    }

    @Override
    protected HstSchedule.ResourceClaim onGetActiveResourceClaim() {
        // The active claim exists only between a successful request and clearRoundRecord, and only
        // for the slot the request was made on.
        if (!mFastReturnIssued || mAppliedSlot == INVALID_SLOT) {
            return null;
        }
        return new HstSchedule.ResourceClaim(1, mAppliedSlot, 35);
    }

    @Override
    protected HstSchedule.ResourceClaim onGetRequestedResourceClaim() {
        // The requested claim follows the current data slot and exists only while getTriggerReason
        // yields a trigger, the same checks the none action makes.
        int slotId = getCurrentDataSlotId();
        if (slotId == INVALID_SLOT || getTriggerReason() == null) {
            return null;
        }
        return new HstSchedule.ResourceClaim(1, slotId, 35);
    }

    @Override
    protected void onEvent(HstSchedule.Event event) {
        // Only type-9 events carrying an HstContext update state; all other events are ignored
        // here.
        if (event.getType() != 9 ||
                !(event.getPayload() instanceof HstContext)) {
            return;
        }

        mLatestHstContext = (HstContext) event.getPayload();
        PcellInfo pcellInfo = getCurrentPcellInfo();
        // Leaving LTE ends the residence, so the next LTE stay may trigger again.
        if (pcellInfo == null || pcellInfo.ratType != 3) {
            mAttemptedInCurrentLteResidence = false;
        }
    }

    @Override
    protected void onStop() {
        // Clears the round, the attempt flag and the context, so a restarted strategy begins with
        // nothing recorded.
        clearRoundRecord();
        mAttemptedInCurrentLteResidence = false;
        mLatestHstContext = null;
    }

    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        // Goes through the trigger checks in order and returns the first that fails.
        // "waiting_for_trigger_event" means every check passed.
        PcellInfo pcellInfo = getCurrentPcellInfo();
        if (pcellInfo == null || mLatestHstContext == null) {
            return "no_valid_pcell";
        }
        if (pcellInfo.ratType != 3) {
            return "serving_rat_is_not_lte";
        }
        long now = System.currentTimeMillis();
        long l2nMinResidence = HstConfig.getLong(HstConfigContract.L2N_LTE_RESIDENCE);
        if (mLatestHstContext.getCurrentRatResidenceMillis(now) <= l2nMinResidence) {
            return "lte_residence_below_threshold";
        }
        if (mAttemptedInCurrentLteResidence) {
            return "already_attempted_in_current_lte_residence";
        }
        if (isScellFrequencySwapRunning()) {
            return "scell_frequency_swap_running";
        }
        if (getCurrentDataSlotId() == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        if (getTriggerReason() == null) {
            return "lte_evaluation_or_nr_neighbor_not_eligible";
        }
        return "waiting_for_trigger_event";
    }

    /**
     * Returns null unless the serving cell is LTE, no attempt was made, no SCell swap is running
     * and the LTE residence is strictly above L2N_LTE_RESIDENCE. With a fresh evaluation, a bad
     * rating takes precedence over the level-2 NR-neighbour case. For example, with a 10000 ms
     * threshold, a residence of exactly 10000 ms is still refused.
     */
    private String getTriggerReason() {
        PcellInfo pcellInfo = getCurrentPcellInfo();
        long now = System.currentTimeMillis();
        long l2nMinResidence = HstConfig.getLong(HstConfigContract.L2N_LTE_RESIDENCE);
        if (pcellInfo == null ||
                mLatestHstContext == null ||
                pcellInfo.ratType != 3 ||
                mAttemptedInCurrentLteResidence ||
                isScellFrequencySwapRunning() ||
                mLatestHstContext.getCurrentRatResidenceMillis(now) <= l2nMinResidence) {
            return null;
        }

        ServiceEvaluationInfo evaluation = pcellInfo.ratServiceEvaluation;
        if (evaluation == null || !evaluation.isFreshForRealtimeDecision()) {
            return null;
        }
        if (evaluation.isBad()) {
            return TRIGGER_LTE_BAD;
        }
        if (evaluation.level == 2 && hasEligibleNrNeighbor()) {
            return TRIGGER_NORMAL_NR_NEIGHBOR;
        }
        return null;
    }

    /**
     * Needs at least one NR (ratType 6) neighbour strictly above both thresholds; a neighbour
     * exactly at the minimum RSRP does not count.
     */
    private boolean hasEligibleNrNeighbor() {
        if (mLatestHstContext == null) {
            return false;
        }
        long minRsrp = HstConfig.getLong(HstConfigContract.L2N_NEIGHBOR_RSRP);
        long minSinr = HstConfig.getLong(HstConfigContract.L2N_NEIGHBOR_SINR);
        for (NeighborFreqInfo neighbor : mLatestHstContext.getNeighborFreqInfos()) {
            if (neighbor == null || neighbor.ratType != 6) {
                continue;
            }
            if (neighbor.rsrp > minRsrp && neighbor.sinr > minSinr) {
                return true;
            }
        }
        return false;
    }

    private boolean isScellFrequencySwapRunning() {
        return mScellFrequencySwapStrategy != null && mScellFrequencySwapStrategy.isRunning();
    }

    private PcellInfo getCurrentPcellInfo() {
        return mLatestHstContext == null ? null : mLatestHstContext.getPcellInfo();
    }

    /**
     * A missing context manager or any slot other than 0 or 1 reads as INVALID_SLOT.
     */
    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int slotId = mContextManager.getCurrentDataSlotId();
        return slotId == 0 || slotId == 1 ? slotId : INVALID_SLOT;
    }

    private void clearRoundRecord() {
        mFastReturnIssued = false;
        mAppliedSlot = INVALID_SLOT;
        mEnterStartElapsed = 0L;
    }

    /**
     * Reports both failed and successful requests to the context manager; with no context manager
     * nothing is reported.
     */
    private void emitFastReturnAction(String trigger, int slotId, int result) {
        if (mContextManager == null) {
            return;
        }

        PcellInfo pcellInfo = getCurrentPcellInfo();
        Bundle actionBundle = new Bundle();
        actionBundle.putString("trigger", trigger);
        actionBundle.putInt("target_rat", 6);
        actionBundle.putInt("slot_id", slotId);
        actionBundle.putInt("interface_result", result);
        actionBundle.putString("interface_result_desc", RatSuppressionController.resultToString(result));
        // The residence is measured on wall-clock time, as in getTriggerReason, and is 0 when no
        // context is held.
        actionBundle.putLong("lte_residence_ms", mLatestHstContext == null ? 0L :
                mLatestHstContext.getCurrentRatResidenceMillis(System.currentTimeMillis()));
        if (pcellInfo != null) {
            actionBundle.putInt("rat_type", pcellInfo.ratType);
            actionBundle.putInt("freq", pcellInfo.freq);
            actionBundle.putInt("pci", pcellInfo.pci);
            actionBundle.putInt("rsrp", pcellInfo.rsrp);
            actionBundle.putInt("sinr", pcellInfo.sinr);
            actionBundle.putInt("rat_evaluation_level", pcellInfo.ratServiceEvaluation.level);
        }
        actionBundle.putInt("action_type", ACTION_L2N_FAST_RETURN);
        actionBundle.putString("strategy_name", getName());
        actionBundle.putString("reason", trigger);
        actionBundle.putLong("timestamp_millis", System.currentTimeMillis());
        mContextManager.updateContext(
                "hst",
                104,
                actionBundle,
                slotId,
                trigger);
    }

    private final class NoneAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            // The trigger and slot are read fresh, so if conditions have changed since the
            // requested claim was computed, the action waits.
            String trigger = getTriggerReason();
            int slotId = getCurrentDataSlotId();
            if (trigger == null || slotId == INVALID_SLOT) {
                return HstSchedule.ActionResult.WAIT;
            }

            int result = RatSuppressionController.getInstance()
                    .requestL2NrFastReturn(mControlOwner, slotId);
            // -6 does not use up the attempt, so a later event may retry in the same LTE
            // residence. Any other result, success or failure, blocks retries until LTE is left.
            if (result != -6) {
                mAttemptedInCurrentLteResidence = true;
            }
            if (result != 0) {
                emitFastReturnAction(trigger, slotId, result);
                Log.e(TAG, "request L2N fast return failed: " + RatSuppressionController.resultToString(result));
                setNotEnteredReason("apply_failed:" + RatSuppressionController.resultToString(result));
                return HstSchedule.ActionResult.WAIT;
            }
            // The round is recorded before transitionToEnter, because EnterAction measures from
            // mEnterStartElapsed and onGetActiveResourceClaim reads mFastReturnIssued and
            // mAppliedSlot.
            mFastReturnIssued = true;
            mAppliedSlot = slotId;
            mEnterStartElapsed = SystemClock.elapsedRealtime();
            transitionToEnter(trigger);
            emitFastReturnAction(trigger, slotId, result);
            // Timer for the same L2N_ENTER_TIMEOUT that EnterAction also checks on each event it
            // receives.
            scheduleTimeout(HstConfig.getLong(HstConfigContract.L2N_ENTER_TIMEOUT), "l2n_enter_timeout");
            return HstSchedule.ActionResult.SUCC;
        }
    }

    private final class EnterAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            PcellInfo pcellInfo = getCurrentPcellInfo();
            // Reaching NR cancels the timer and completes the enter phase.
            if (pcellInfo != null && pcellInfo.ratType == 6) {
                cancelTimeout();
                return HstSchedule.ActionResult.SUCC;
            }
            long timeout = HstConfig.getLong(HstConfigContract.L2N_ENTER_TIMEOUT);
            // For example, if the phase started at 10000 ms with a 5000 ms timeout, any event at
            // 15000 ms or later fails the round.
            if (SystemClock.elapsedRealtime() - mEnterStartElapsed >= timeout) {
                setExitReason("l2n_enter_timeout");
                return HstSchedule.ActionResult.FAIL;
            }
            return HstSchedule.ActionResult.WAIT;
        }
    }

    private final class RunAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            // No work remains once NR is reached, so the run phase ends at once with a completion
            // exit reason.
            setExitReason("l2n_fast_return_completed");
            return HstSchedule.ActionResult.FAIL;
        }
    }

    private final class ExitAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            // Dropping the round record withdraws the active resource claim.
            clearRoundRecord();
            return HstSchedule.ActionResult.SUCC;
        }
    }
}
