/*
 * Keeps the data slot on the serving frequency once that frequency has been held long enough and
 * its service evaluation allows it, using FrequencySwitchController's same-frequency retention.
 * Each type-9 event stores a fresh HstContext snapshot, and every check reads that snapshot.
 * NoneAction applies retention and records the RAT, frequency and slot, then moves to enter.
 * EnterAction arms a maximum-duration timeout. RunAction re-checks the cell on each event and
 * refreshes the retention, failing with an exit reason when a condition lapses. ExitAction and
 * onStop release the retention and reset the recorded state.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.NeighborFreqInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.PcellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.ResidentFreqInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.ServiceEvaluationInfo;
import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

import java.util.HashSet;
import java.util.Set;

public final class ServiceFrequencyRetentionStrategy extends HstSchedule {
    private static final String TAG = "ServiceFrequencyRetentionStrategy";
    /**
     * Marks no usable data slot; getCurrentDataSlotId maps anything other than slot 0 or 1 to
     * this.
     */
    private static final int INVALID_SLOT = -1;
    /**
     * Marks that no service RAT or frequency is recorded; ExitAction skips the release while
     * mServiceFreq still holds it.
     */
    private static final int INVALID_VALUE = Integer.MAX_VALUE;
    /**
     * Keys of the Bundle that emitFreqPriorityAction builds and hands to updateContext.
     */
    private static final String EXTRA_TRIGGER = "trigger";
    private static final String EXTRA_TARGET_FREQ = "target_freq";
    private static final String EXTRA_TARGET_LEVEL = "target_level";
    private static final String EXTRA_LEVEL_HIGH = "high";
    private static final String EXTRA_LEVEL_MEDIUM = "medium";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    private static final int ACTION_SERVICE_FREQUENCY_RETENTION = 4;

    private final RadioServiceContextManager mContextManager;
    private final HstControlOwner mControlOwner;
    /**
     * Set by NoneAction as soon as the entry gates pass, even if the apply later fails; RunAction
     * exits once the primary cell leaves this RAT or frequency.
     */
    private int mServiceRat = INVALID_VALUE;
    private int mServiceFreq = INVALID_VALUE;
    /**
     * Slot on which the retention succeeded; RunAction fails on any data slot change away from it,
     * and the release targets it first.
     */
    private int mAppliedSlot = INVALID_SLOT;
    /**
     * Null until a type-9 event arrives and again after onStop, so every gate stays closed in
     * between.
     */
    private HstContext mLatestHstContext;
    /**
     * True only after a successful apply; cleared only by onStop, by ExitAction, or by a release
     * that returns 0.
     */
    private boolean mRetentionApplied;

    public ServiceFrequencyRetentionStrategy(RadioServiceContextManager manager) {
        super(TAG);
        mContextManager = manager;
        // The same owner goes to every FrequencySwitchController call here, including apply,
        // release and hasAckFailure.
        mControlOwner = HstControlOwner.create(getName());
        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
        addExitAction(new ExitAction());
    }

    @Override
    protected ResourceClaim onGetActiveResourceClaim() {
        // The active claim is reported only while the retention is applied on a known slot.
        if (mRetentionApplied && mAppliedSlot != INVALID_SLOT) {
            return new ResourceClaim(
                    3,
                    mAppliedSlot,
                    10);
        }
        return null;
    }

    @Override
    protected ResourceClaim onGetRequestedResourceClaim() {
        PcellInfo pcellInfo = getCurrentPcellInfo();
        int currentSlot = getCurrentDataSlotId();
        if (pcellInfo == null || mLatestHstContext == null || currentSlot == INVALID_SLOT) {
            return null;
        }
        // These are the same residence and evaluation gates NoneAction checks, so the requested
        // claim appears when entry could go ahead.
        long resident = mLatestHstContext.getCurrentFreqResidenceMillis(System.currentTimeMillis());
        boolean gateOpen = resident >= HstConfig.getLong(HstConfigContract.FREQ_HOLD_RESIDENCE)
                && isRetentionEvaluationAllowed(pcellInfo, System.currentTimeMillis());
        return gateOpen ? new ResourceClaim(
                3,
                currentSlot,
                10) : null;
    }

    @Override
    protected void onEvent(Event event) {
        // Other event types and other payloads leave the snapshot unchanged.
        if (event.getType() == 9 && event.getPayload() instanceof HstContext) {
            mLatestHstContext = (HstContext) event.getPayload();
        }
    }

    @Override
    protected void onStop() {
        // The release must run before the fields are reset, because it reads mAppliedSlot,
        // mServiceFreq and the context; with the fields reset first it would return 0 without
        // calling the controller.
        releaseSameFrequencyRetention();
        mLatestHstContext = null;
        mServiceRat = INVALID_VALUE;
        mServiceFreq = INVALID_VALUE;
        mAppliedSlot = INVALID_SLOT;
        mRetentionApplied = false;
    }

    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        // The gates are checked in entry order and the first one that fails is reported;
        // "waiting_for_trigger_event" means all of them pass.
        PcellInfo pcellInfo = getCurrentPcellInfo();
        if (pcellInfo == null || mLatestHstContext == null) {
            return "no_valid_pcell";
        }
        long now = System.currentTimeMillis();
        long resident = mLatestHstContext.getCurrentFreqResidenceMillis(now);
        if (resident < HstConfig.getLong(HstConfigContract.FREQ_HOLD_RESIDENCE)) {
            return "frequency_residence_below_threshold";
        }
        if (!isRetentionEvaluationAllowed(pcellInfo, now)) {
            return "frequency_service_not_good_or_stale";
        }
        if (getCurrentDataSlotId() == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        return "waiting_for_trigger_event";
    }

    private PcellInfo getCurrentPcellInfo() {
        return mLatestHstContext == null ? null : mLatestHstContext.getPcellInfo();
    }

    private boolean isSignalAboveHoldThreshold(PcellInfo pcellInfo) {
        // Both RSRP and SINR must reach their configured thresholds, and equality passes; only
        // RunAction applies this check.
        return pcellInfo != null
                && pcellInfo.rsrp >= HstConfig.getInt(HstConfigContract.FREQ_HOLD_RSRP)
                && pcellInfo.sinr >= HstConfig.getInt(HstConfigContract.FREQ_HOLD_SINR);
    }

    private boolean isGood(ServiceEvaluationInfo evaluation) {
        return evaluation != null && evaluation.isFreshForRealtimeDecision() && evaluation.isGood();
    }

    // A normal (not good) service is also accepted when the recently left frequency was bad
    // and it is the only fresh neighbor frequency on the same RAT.
    private boolean isRetentionEvaluationAllowed(PcellInfo pcellInfo, long nowMillis) {
        // With no cell or no snapshot, nothing is allowed.
        if (pcellInfo == null || mLatestHstContext == null) {
            return false;
        }
        if (isGood(pcellInfo.freqServiceEvaluation)) {
            return true;
        }
        // A result that is not good still passes only if it is fresh with level 2, and only under
        // the conditions that follow.
        if (!isNormal(pcellInfo.freqServiceEvaluation)) {
            return false;
        }
        ResidentFreqInfo previous = mLatestHstContext.getPreviousFreqInfo();
        // The frequency just left must differ from the serving one and be on the same RAT.
        if (previous == null || previous.freq == pcellInfo.freq || previous.ratType != pcellInfo.ratType) {
            return false;
        }
        if (previous.freqServiceEvaluation == null || !previous.freqServiceEvaluation.isBad()) {
            return false;
        }
        long endToNow = nowMillis - previous.endTimeMillis;
        // The configured age is capped at 60 s; with a setting of 90000, a previous frequency that
        // ended 70 s ago is rejected, and a negative gap (an end time in the future) is rejected
        // too.
        long previousBadMaxAge =
                Math.min(HstConfig.getLong(HstConfigContract.FREQ_HOLD_PREVIOUS_BAD_MAX_AGE), 60_000L);
        if (endToNow < 0L || endToNow > previousBadMaxAge) {
            return false;
        }
        // Distinct neighbor frequencies are collected, skipping null entries, non-positive or
        // serving frequencies, and stale reports; a neighbor with RAT type 0 counts for any
        // serving RAT.
        Set<Integer> sameRatNeighborFreqs = new HashSet<>();
        for (NeighborFreqInfo neighbor : mLatestHstContext.getNeighborFreqInfos()) {
            if (neighbor == null || neighbor.freq <= 0 || neighbor.freq == pcellInfo.freq
                    || !isFreshNeighbor(neighbor, nowMillis)) {
                continue;
            }
            if (neighbor.ratType != pcellInfo.ratType && neighbor.ratType != 0) {
                continue;
            }
            sameRatNeighborFreqs.add(neighbor.freq);
        }
        // Passes only if exactly one distinct frequency remains and it is the one left: neighbors
        // A, A with previous A pass, while A, B fail.
        return sameRatNeighborFreqs.size() == 1 && sameRatNeighborFreqs.contains(previous.freq);
    }

    private boolean isNormal(ServiceEvaluationInfo evaluation) {
        return evaluation != null && evaluation.isFreshForRealtimeDecision()
                && evaluation.level == 2;
    }

    private boolean isFreshNeighbor(NeighborFreqInfo neighbor, long nowMillis) {
        // Freshness uses the same capped window as the previous-bad age, and an update time in the
        // future gives a negative age, which is rejected.
        long age = nowMillis - neighbor.updateTimeMillis;
        long previousBadMaxAge =
                Math.min(HstConfig.getLong(HstConfigContract.FREQ_HOLD_PREVIOUS_BAD_MAX_AGE), 60_000L);
        return age >= 0L && age <= previousBadMaxAge;
    }

    private int applySameFrequencyRetention(int slotId, int freq, boolean enabled) {
        if (mLatestHstContext == null) {
            // Returns -3 without calling the controller when no snapshot exists.
            return -3;
        }
        return FrequencySwitchController.getInstance().applySameFrequencyRetention(
                mControlOwner, slotId, mLatestHstContext, freq, enabled);
    }

    private int releaseSameFrequencyRetention() {
        // When nothing was applied or recorded, 0 is returned so that callers treat the release as
        // done.
        if (!mRetentionApplied && mAppliedSlot == INVALID_SLOT) {
            return 0;
        }
        // When no slot was recorded, the current data slot is used instead; if that is not valid
        // either, -1 is returned.
        int slotId = mAppliedSlot == INVALID_SLOT ? getCurrentDataSlotId() : mAppliedSlot;
        if (slotId == INVALID_SLOT) {
            return -1;
        }
        // Passing false disables the retention; a nonzero result leaves mRetentionApplied set, so
        // a later ExitAction or onStop tries again.
        int result = FrequencySwitchController.getInstance().applySameFrequencyRetention(
                mControlOwner, slotId, mLatestHstContext, mServiceFreq, false);
        if (result == 0) {
            mRetentionApplied = false;
        }
        return result;
    }

    private void emitFreqPriorityAction(int freq, String level, String reason, String trigger,
                                        int slotId, int interfaceResult) {
        // No report is sent without a context manager or a valid slot.
        if (mContextManager == null || slotId == INVALID_SLOT) {
            return;
        }
        Bundle info = new Bundle();
        info.putString(EXTRA_TRIGGER, trigger);
        info.putInt(EXTRA_TARGET_FREQ, freq);
        info.putString(EXTRA_TARGET_LEVEL, level);
        info.putInt(EXTRA_SLOT_ID, slotId);
        info.putInt(EXTRA_INTERFACE_RESULT, interfaceResult);
        info.putString(EXTRA_INTERFACE_RESULT_DESC,
                FrequencySwitchController.resultToString(interfaceResult));
        info.putInt(EXTRA_ACTION_TYPE, ACTION_SERVICE_FREQUENCY_RETENTION);
        info.putString(EXTRA_STRATEGY_NAME, getName());
        info.putString(EXTRA_REASON, reason);
        info.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        mContextManager.updateContext("hst", 104, info, slotId, reason);
    }

    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int slotId = mContextManager.getCurrentDataSlotId();
        // Only slots 0 and 1 are accepted.
        return slotId == 0 || slotId == 1 ? slotId : INVALID_SLOT;
    }

    private final class EnterAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            // RunAction ends the hold when it receives an event of type 10, which it reports as
            // the maximum duration being reached.
            scheduleTimeout(HstConfig.getLong(HstConfigContract.FREQ_HOLD_MAX_DURATION),
                    "service_frequency_retention_max_duration");
            return ActionResult.SUCC;
        }
    }

    private final class RunAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            PcellInfo pcellInfo = getCurrentPcellInfo();
            if (event.getType() == 10) {
                setExitReason("maximum_retention_duration_reached");
                return ActionResult.FAIL;
            }
            // Any acknowledgement failure recorded for this owner ends the hold.
            if (FrequencySwitchController.getInstance().hasAckFailure(mControlOwner)) {
                setExitReason("preferred_cell_ack_failed");
                return ActionResult.FAIL;
            }
            if (pcellInfo == null || pcellInfo.ratType != mServiceRat || pcellInfo.freq != mServiceFreq
                    || !isSignalAboveHoldThreshold(pcellInfo)
                    || !isRetentionEvaluationAllowed(pcellInfo, System.currentTimeMillis())) {
                // The reasons are tested in the same order as the condition, so the first
                // condition that fails is the one named.
                setExitReason(pcellInfo == null ? "pcell_unavailable"
                        : pcellInfo.ratType != mServiceRat ? "left_service_rat"
                        : pcellInfo.freq != mServiceFreq ? "left_service_frequency"
                        : !isSignalAboveHoldThreshold(pcellInfo)
                            ? "signal_below_hold_threshold"
                            : "frequency_service_not_good");
                return ActionResult.FAIL;
            }
            int slotId = getCurrentDataSlotId();
            if (slotId == INVALID_SLOT) {
                setExitReason("invalid_dds_slot");
                return ActionResult.FAIL;
            }
            // A change of data slot ends the hold; the retention is not moved to the new slot.
            if (slotId != mAppliedSlot) {
                setExitReason("dds_slot_changed");
                return ActionResult.FAIL;
            }
            // The retention is re-applied on each event, and WAIT keeps the strategy running.
            int result = applySameFrequencyRetention(slotId, mServiceFreq, true);
            if (result != 0) {
                Log.e(TAG, "refresh same frequency retention failed: " + FrequencySwitchController.resultToString(result));
                setExitReason("preferred_cell_refresh_failed:" + FrequencySwitchController.resultToString(result));
                return ActionResult.FAIL;
            }
            return ActionResult.WAIT;
        }
    }

    private final class NoneAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            PcellInfo pcellInfo = getCurrentPcellInfo();
            long now = System.currentTimeMillis();
            if (pcellInfo == null || mLatestHstContext == null) {
                return ActionResult.WAIT;
            }
            // Entry needs the configured residence on the current frequency and an allowed
            // evaluation; the signal thresholds are not checked here.
            long residence = mLatestHstContext.getCurrentFreqResidenceMillis(now);
            if (residence < HstConfig.getLong(HstConfigContract.FREQ_HOLD_RESIDENCE)
                    || !isRetentionEvaluationAllowed(pcellInfo, now)) {
                return ActionResult.WAIT;
            }
            // These are recorded before the slot and apply checks, so they can stay set while the
            // strategy is still waiting.
            mServiceRat = pcellInfo.ratType;
            mServiceFreq = pcellInfo.freq;
            int slotId = getCurrentDataSlotId();
            if (slotId == INVALID_SLOT) {
                return ActionResult.WAIT;
            }
            int result = applySameFrequencyRetention(slotId, pcellInfo.freq, true);
            if (result != 0) {
                // Result -9 is treated as waiting for an existing hold to be released, so no
                // report is emitted for it.
                if (result == -9) {
                    setNotEnteredReason("waiting_for_hold_release");
                    return ActionResult.WAIT;
                }
                Log.e(TAG, "apply same frequency retention failed: " + FrequencySwitchController.resultToString(result));
                // Any other failure is reported with the high level and the result code, and the
                // strategy stays waiting.
                emitFreqPriorityAction(pcellInfo.freq, EXTRA_LEVEL_HIGH,
                        "service_freq_retention_apply_failed",
                        "service_freq_good", slotId, result);
                setNotEnteredReason("apply_failed:" + FrequencySwitchController.resultToString(result));
                return ActionResult.WAIT;
            }
            // The flag and the slot are set before the transition, so resource claims and later
            // releases can see the applied retention.
            mRetentionApplied = true;
            mAppliedSlot = slotId;
            transitionToEnter("service_frequency_good");
            emitFreqPriorityAction(mServiceFreq, EXTRA_LEVEL_HIGH, "service_freq_retention",
                    "service_freq_good", slotId, result);
            return ActionResult.SUCC;
        }
    }

    private final class ExitAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            if (mServiceFreq == INVALID_VALUE) {
                // With no frequency recorded there is nothing to release.
                return ActionResult.SUCC;
            }
            int result = releaseSameFrequencyRetention();
            if (result != 0) {
                Log.e(TAG, "release same frequency retention failed: "
                        + FrequencySwitchController.resultToString(result));
                // The state is kept on failure, so the release is tried again on the next exit
                // attempt.
                return ActionResult.WAIT;
            }
            // The report uses mAppliedSlot before it is reset and is skipped if that slot is
            // invalid.
            emitFreqPriorityAction(mServiceFreq, EXTRA_LEVEL_MEDIUM,
                    "service_freq_retention_exit", "restore_freq_medium",
                    mAppliedSlot, result);
            mServiceRat = INVALID_VALUE;
            mServiceFreq = INVALID_VALUE;
            mAppliedSlot = INVALID_SLOT;
            mRetentionApplied = false;
            return ActionResult.SUCC;
        }
    }
}
