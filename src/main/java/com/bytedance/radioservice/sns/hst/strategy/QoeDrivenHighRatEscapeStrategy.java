/*
 * Moves a data slot off NR when its service quality turns bad, and lets it come back to NR later.
 * Each event of type 9 replaces the cached context. NoneAction reads that context and applies a
 * suppression through RatSuppressionController once the cell is NR, has stayed there past a
 * threshold chosen from the previous RAT's evaluation, and has a fresh bad evaluation; it then
 * moves to enter. EnterAction waits for a change from NR to LTE or for a timeout. RunAction
 * watches LTE residence, quality and signal, and ExitAction releases the suppression, retrying
 * until NR returns or an exit timeout runs out. Every apply or restore is reported to the context
 * manager as a bundle, and the resource claims mirror the suppression that is held or requested.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.PcellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.ResidentRatInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.ServiceEvaluationInfo;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

public class QoeDrivenHighRatEscapeStrategy extends HstSchedule {

    private static final String TAG = "QoeDrivenHighRatEscapeStrategy";
    private static final int INVALID_SLOT = -1;
    private static final int NO_AUTO_RELEASE = 0;
    private static final String EXTRA_TARGET_RAT = "target_rat";
    private static final String EXTRA_TARGET_LEVEL = "target_level";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_TRIGGER = "trigger";
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    private static final String EXTRA_LEVEL_LOW = "low";
    private static final String EXTRA_LEVEL_MEDIUM = "medium";
    private static final long EXIT_RETRY_DELAY_MS = 1000L;
    private static final int ACTION_HIGH_RAT_ESCAPE = 1;
    private final RadioServiceContextManager mContextManager;
    private final HstControlOwner mControlOwner;
    /**
     * Latest context taken from an event of type 9; it is null until the first such event and
     * again after onStop, and every pcell and previous-RAT read goes through it.
     */
    private RadioServiceContextManager.HstContext mLatestHstContext;
    /**
     * Set from SystemClock.elapsedRealtime when NoneAction succeeds, so the enter-timeout check in
     * EnterAction uses the same clock.
     */
    private long mEnterStartMillis;
    /**
     * Zero means the exit phase has not started its clock; ExitAction sets it on its first run,
     * and clearExitRecord resets it.
     */
    private long mExitStartMillis;
    /**
     * Together with mAppliedSlot, records a suppression this strategy holds; both change only when
     * apply or release returns 0, or when the exit record is cleared.
     */
    private boolean mNrSuppressionApplied;
    private int mAppliedSlot = INVALID_SLOT;
    /**
     * Copied into every emitted bundle, so the order in which it is set against
     * emitRatPriorityAction decides what the report shows.
     */
    private boolean mNrLowActionIssued;
    /**
     * Set only after the restore on LTE returns 0, so a failed restore is retried on the next exit
     * run instead of being skipped.
     */
    private boolean mExitLteLowActionIssued;

    public QoeDrivenHighRatEscapeStrategy(RadioServiceContextManager contextManager) {
        this(contextManager, "QoeDrivenHighRatEscapeStrategy");
    }

    /**
     * The name serves both as the schedule name and as the control-owner identity, so each
     * subclass instance that passes its own name gets a separate owner with the suppression
     * controller.
     */
    protected QoeDrivenHighRatEscapeStrategy(RadioServiceContextManager contextManager, String name) {
        super(name);
        mContextManager = contextManager;
        mControlOwner = HstControlOwner.create(name);
        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
        addExitAction(new ExitAction());
    }

    @Override
    protected ResourceClaim onGetActiveResourceClaim() {
        // A claim is reported only while a suppression is actually held on a known slot, so a
        // failed apply or a completed release leaves no active claim.
        if (mNrSuppressionApplied && mAppliedSlot != INVALID_SLOT) {
            return new ResourceClaim(
                    1,
                    mAppliedSlot,
                    40);
        }
        return null;
    }

    @Override
    protected ResourceClaim onGetRequestedResourceClaim() {
        // Checks the same conditions as NoneAction, in the same way, so the requested claim exists
        // exactly when NoneAction would try to apply suppression. A null pcell also implies a null
        // context, which keeps the residence call from being reached without one.
        PcellInfo pcell = getCurrentPcellInfo();
        int slotId = getEffectiveSlotId();
        // ratType 6 is NR, 3 is LTE
        if (pcell != null && slotId != INVALID_SLOT && pcell.ratType == 6
                && mLatestHstContext.getCurrentRatResidenceMillis(System.currentTimeMillis())
                        >= getNrResidenceThreshold()
                && isBad(pcell.ratServiceEvaluation)) {
            return new ResourceClaim(
                    1,
                    slotId,
                    40);
        }
        return null;
    }

    @Override
    protected void onEvent(Event event) {
        // Any other event type, or a payload of another class, leaves the cached context
        // unchanged.
        if (event.getType() == 9
                && event.getPayload() instanceof HstContext) {
            mLatestHstContext = (HstContext) event.getPayload();
        }
    }

    @Override
    protected void onStop() {
        // Release comes first because it needs the applied slot and flag; the context is cleared
        // afterwards so later reads see no pcell.
        releaseNrSuppression();
        mLatestHstContext = null;
        mEnterStartMillis = 0L;
        mExitStartMillis = 0L;
        mNrLowActionIssued = false;
        mExitLteLowActionIssued = false;
    }

    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        // The conditions are tested in the order NoneAction's entry depends on, and the first one
        // that fails is the reason given. For example, an NR cell with enough residence and a
        // stale bad evaluation reports nr_rat_service_not_bad_or_stale, even if the slot is also
        // invalid.
        PcellInfo pcell = getCurrentPcellInfo();
        if (pcell == null || mLatestHstContext == null) {
            return "no_valid_pcell";
        }
        if (pcell.ratType != 6) {
            return "serving_rat_is_not_nr";
        }
        if (mLatestHstContext.getCurrentRatResidenceMillis(System.currentTimeMillis())
                < getNrResidenceThreshold()) {
            return "nr_residence_below_threshold";
        }
        if (!isBad(pcell.ratServiceEvaluation)) {
            return "nr_rat_service_not_bad_or_stale";
        }
        if (getEffectiveSlotId() == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        return "waiting_for_trigger_event";
    }

    protected String getRunExitReasonForDiagnostics(PcellInfo pcell, long currentRatResidenceMillis) {
        // Only labels a decision already made by shouldExitRunOnLte. Low signal wins over a bad
        // evaluation, and every other case, including the below-good and good residence rules, is
        // reported as a residence timeout.
        if (isLteLowSignal(pcell)) {
            return "lte_signal_below_threshold";
        }
        if (isBad(pcell.ratServiceEvaluation)) {
            return "lte_service_bad_timeout";
        }
        return "lte_residence_timeout";
    }

    private final class NoneAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            PcellInfo pcell = getCurrentPcellInfo();
            if (pcell == null || pcell.ratType != 6) {
                return ActionResult.WAIT;
            }

            // Residence is measured on the wall clock here, while the enter and exit timers use
            // elapsedRealtime.
            long now = System.currentTimeMillis();
            long nrResidenceThreshold = getNrResidenceThreshold();
            if (mLatestHstContext.getCurrentRatResidenceMillis(now)
                    < nrResidenceThreshold || !isBad(pcell.ratServiceEvaluation)) {
                return ActionResult.WAIT;
            }

            int slotId = getEffectiveSlotId();
            if (slotId == INVALID_SLOT) {
                return ActionResult.WAIT;
            }
            // On failure the action stays in the none phase and returns WAIT, so the next event
            // repeats every check and the apply. The failure is still reported with the
            // controller's result code.
            int nrResult = applyNrLowPriority(slotId);
            if (nrResult != 0) {
                Log.e(TAG, "apply NR low priority failed: "
                        + RatSuppressionController.resultToString(nrResult));
                emitRatPriorityAction(
                        6,
                        EXTRA_LEVEL_LOW,
                        "nr_escape_low_priority_apply_failed",
                        "nr_service_bad",
                        slotId,
                        nrResult);
                setNotEnteredReason("apply_failed:"
                        + RatSuppressionController.resultToString(nrResult));
                return ActionResult.WAIT;
            }
            // Order matters: the enter start time is recorded and the timeout scheduled right
            // after the transition, and mNrLowActionIssued is set before the report so the bundle
            // carries true.
            transitionToEnter("nr_rat_service_bad");
            mEnterStartMillis = SystemClock.elapsedRealtime();
            scheduleTimeout(HstConfig.getLong(HstConfigContract.QOE_ENTER_TIMEOUT),
                    "qoe_enter_timeout");
            mNrLowActionIssued = true;
            emitRatPriorityAction(
                    6,
                    EXTRA_LEVEL_LOW,
                    "nr_escape_low_priority",
                    "nr_service_bad",
                    slotId,
                    nrResult);
            return ActionResult.SUCC;
        }
    }

    private final class EnterAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            PcellInfo pcell = getCurrentPcellInfo();
            ResidentRatInfo previousRatInfo = getPreviousRatInfo();
            // Escape counts as done only when the current cell is LTE and the previous resident
            // RAT was NR; LTE reached from any other RAT keeps waiting.
            boolean escaped = pcell != null
                    && previousRatInfo != null
                    && pcell.ratType == 3
                    && previousRatInfo.ratType == 6;
            if (escaped) {
                // Drops the enter timeout that NoneAction scheduled, since the switch happened in
                // time.
                cancelTimeout();
                return ActionResult.SUCC;
            }

            long now = SystemClock.elapsedRealtime();
            // For example, with an enter timeout of 5000 ms and a start at 10000, a run at 15000
            // fails with nr_to_lte_enter_timeout, while a run at 14999 waits.
            if (now - mEnterStartMillis >= HstConfig.getLong(HstConfigContract.QOE_ENTER_TIMEOUT)) {
                Log.d(TAG, "NR escape enter timeout");
                setExitReason("nr_to_lte_enter_timeout");
                return ActionResult.FAIL;
            }
            return ActionResult.WAIT;
        }
    }

    private final class RunAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            PcellInfo pcell = getCurrentPcellInfo();
            if (pcell == null) {
                return ActionResult.WAIT;
            }
            // A return to NR ends the run phase at once, whatever the residence or quality.
            if (pcell.ratType == 6) {
                setExitReason("returned_to_nr");
                return ActionResult.FAIL;
            }

            long now = System.currentTimeMillis();
            long currentRatResidenceMillis = mLatestHstContext.getCurrentRatResidenceMillis(now);
            // Any RAT that is neither NR nor LTE is waited out without applying the LTE exit
            // rules.
            if (pcell.ratType != 3) {
                return ActionResult.WAIT;
            }
            if (shouldExitRunOnLte(pcell, currentRatResidenceMillis)) {
                setExitReason(getRunExitReasonForDiagnostics(pcell, currentRatResidenceMillis));
                return ActionResult.FAIL;
            }
            return ActionResult.WAIT;
        }
    }

    private final class ExitAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            long now = SystemClock.elapsedRealtime();
            long exitTimeout = getExitTimeoutMillis();
            // The clock starts on the first run of the exit phase; a timeout of 0 or less disables
            // both this start and the forced release below.
            if (exitTimeout > 0 && mExitStartMillis <= 0) {
                mExitStartMillis = now;
            }
            // Once the exit timeout has passed, the schedule finishes even if the release fails,
            // and the local record is cleared anyway, so the failure is only logged.
            if (exitTimeout > 0 && now - mExitStartMillis >= exitTimeout) {
                int releaseResult = releaseNrSuppression();
                if (releaseResult != 0) {
                    Log.e(TAG, "release NR suppression timed out after "
                            + (now - mExitStartMillis) + "ms: "
                            + RatSuppressionController.resultToString(releaseResult));
                }
                cancelTimeout();
                clearExitRecord();
                return ActionResult.SUCC;
            }

            PcellInfo pcell = getCurrentPcellInfo();
            if (pcell == null) {
                return waitForExitTimeout(now, exitTimeout);
            }
            if (pcell.ratType == 3) {
                // On LTE the suppression is released once and reported as the LTE medium-priority
                // action. After that the phase keeps waiting, until NR returns or the exit timeout
                // forces completion.
                if (!mExitLteLowActionIssued) {
                    int slotId = getEffectiveSlotId();
                    if (slotId == INVALID_SLOT) {
                        return waitForExitTimeout(now, exitTimeout);
                    }
                    int restoreResult = releaseNrSuppression();
                    emitRatPriorityAction(
                            3,
                            EXTRA_LEVEL_MEDIUM,
                            "lte_medium_priority_on_escape_exit",
                            "exit_on_lte",
                            slotId,
                            restoreResult);
                    if (restoreResult != 0) {
                        Log.e(TAG, "restore RAT priority failed: "
                                + RatSuppressionController.resultToString(restoreResult));
                        return waitForExitTimeout(now, exitTimeout);
                    }
                    mExitLteLowActionIssued = true;
                }
                return waitForExitTimeout(now, exitTimeout);
            }
            // Back on NR the release result is not checked, and the phase completes at once.
            if (pcell.ratType == 6) {
                releaseNrSuppression();
                cancelTimeout();
                clearExitRecord();
                return ActionResult.SUCC;
            }
            return waitForExitTimeout(now, exitTimeout);
        }
    }

    private ActionResult waitForExitTimeout(long now, long exitTimeout) {
        if (exitTimeout > 0) {
            // Rearms a retry no later than the end of the exit timeout. For example, with a
            // timeout of 5000 ms and 4600 ms elapsed, 400 ms remain, so the retry is scheduled in
            // min(1000, 400) = 400 ms.
            long elapsed = now - mExitStartMillis;
            long remaining = exitTimeout - elapsed;
            scheduleTimeout(Math.min(EXIT_RETRY_DELAY_MS, remaining), "qoe_exit_cleanup_retry");
        }
        return ActionResult.WAIT;
    }

    private void clearExitRecord() {
        mNrSuppressionApplied = false;
        mAppliedSlot = INVALID_SLOT;
        mNrLowActionIssued = false;
        mExitLteLowActionIssued = false;
        mExitStartMillis = 0L;
    }

    /**
     * The rules are tested in order and any match exits. isBelowGood is also true for bad, stale
     * or missing evaluations, so a bad LTE cell can leave under the below-good threshold if that
     * threshold is lower. Low signal exits regardless of residence.
     */
    protected boolean shouldExitRunOnLte(PcellInfo pcell, long currentRatResidenceMillis) {
        if (currentRatResidenceMillis > HstConfig.getLong(HstConfigContract.QOE_BAD_LTE_EXIT)
                && isBad(pcell.ratServiceEvaluation)) {
            return true;
        }
        if (currentRatResidenceMillis > HstConfig.getLong(HstConfigContract.QOE_LTE_BELOW_GOOD_EXIT)
                && isBelowGood(pcell.ratServiceEvaluation)) {
            return true;
        }
        if (currentRatResidenceMillis > HstConfig.getLong(HstConfigContract.QOE_LTE_GOOD_EXIT)
                && isGood(pcell.ratServiceEvaluation)) {
            return true;
        }
        return isLteLowSignal(pcell);
    }

    protected long getExitTimeoutMillis() {
        return HstConfig.getLong(HstConfigContract.QOE_EXIT_TIMEOUT);
    }

    /**
     * The threshold depends on the previous RAT only when it was LTE: a good LTE evaluation
     * selects the LTE-good value, a bad one the LTE-bad value, and anything else, or no previous
     * info, the default. These checks call the evaluation directly, without the freshness test
     * that isBad and isGood apply.
     */
    private long getNrResidenceThreshold() {
        ResidentRatInfo previousRatInfo = getPreviousRatInfo();
        if (previousRatInfo == null || previousRatInfo.ratType != 3) {
            return HstConfig.getLong(HstConfigContract.QOE_DEFAULT_NR_RESIDENCE);
        }
        if (previousRatInfo.ratServiceEvaluation.isGood()) {
            return HstConfig.getLong(HstConfigContract.QOE_LTE_GOOD_NR_RESIDENCE);
        }
        if (previousRatInfo.ratServiceEvaluation.isBad()) {
            return HstConfig.getLong(HstConfigContract.QOE_LTE_BAD_NR_RESIDENCE);
        }
        return HstConfig.getLong(HstConfigContract.QOE_DEFAULT_NR_RESIDENCE);
    }

    private PcellInfo getCurrentPcellInfo() {
        return mLatestHstContext == null ? null : mLatestHstContext.getPcellInfo();
    }

    private ResidentRatInfo getPreviousRatInfo() {
        return mLatestHstContext == null ? null : mLatestHstContext.getPreviousRatInfo();
    }

    /**
     * A missing or stale evaluation counts as not bad, so NR escape never starts on old data.
     */
    protected final boolean isBad(ServiceEvaluationInfo serviceEvaluation) {
        return serviceEvaluation != null && serviceEvaluation.isFreshForRealtimeDecision()
                && serviceEvaluation.isBad();
    }

    private boolean isGood(ServiceEvaluationInfo serviceEvaluation) {
        return serviceEvaluation != null && serviceEvaluation.isFreshForRealtimeDecision()
                && serviceEvaluation.isGood();
    }

    private boolean isBelowGood(ServiceEvaluationInfo serviceEvaluation) {
        // True for any evaluation that is not fresh and good, including null.
        return !isGood(serviceEvaluation);
    }

    protected final boolean isLteLowSignal(PcellInfo pcell) {
        // Both RSRP and SINR must be below their configured limits; one weak metric alone does not
        // count as low signal.
        return pcell != null
                && pcell.ratType == 3
                && pcell.rsrp < HstConfig.getInt(HstConfigContract.QOE_LTE_LOW_RSRP)
                && pcell.sinr < HstConfig.getInt(HstConfigContract.QOE_LTE_LOW_SINR);
    }

    private int applyNrLowPriority(int slotId) {
        // Repeating the call for the slot already suppressed returns 0 without calling the
        // controller. A different slot goes to the controller again.
        if (mNrSuppressionApplied && mAppliedSlot == slotId) {
            return 0;
        }
        int result = RatSuppressionController.getInstance().applyRatSuppression(
                mControlOwner,
                slotId,
                2,
                true,
                NO_AUTO_RELEASE);
        // Local state is recorded only on success, so a failed apply leaves no active claim and
        // nothing to release.
        if (result == 0) {
            mNrSuppressionApplied = true;
            mAppliedSlot = slotId;
        }
        return result;
    }

    private int releaseNrSuppression() {
        // Returns 0 when nothing is held, so onStop and repeated exit runs can call it freely.
        if (!mNrSuppressionApplied) {
            return 0;
        }
        RatSuppressionController controller = RatSuppressionController.getInstance();
        // The controller is asked to release only when its current suppression matches the stored
        // slot with RAT 2. Otherwise the local record is simply cleared, without touching a
        // suppression that no longer matches.
        if (controller.getSuppressedSlot() == mAppliedSlot
                && controller.getSuppressedRat() == 2) {
            int result = controller.releaseCurrentSuppression(mControlOwner);
            // On failure the flag and slot stay set, so a later exit run or onStop tries the
            // release again.
            if (result != 0) {
                return result;
            }
        }
        mNrSuppressionApplied = false;
        mAppliedSlot = INVALID_SLOT;
        return 0;
    }

    private int getEffectiveSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        return requireValidSlotOrInvalid(mContextManager.getCurrentDataSlotId());
    }

    private static int requireValidSlotOrInvalid(int slotId) {
        // Only slots 0 and 1 pass; for example, -1 or 2 becomes INVALID_SLOT and blocks apply and
        // restore.
        return (slotId == 0 || slotId == 1) ? slotId : INVALID_SLOT;
    }

    private void emitRatPriorityAction(
            int targetRatType,
            String targetLevel,
            String reason,
            String trigger,
            int slotId,
            int interfaceResult) {
        // Without a context manager nothing is reported, and the suppression outcome is
        // unaffected.
        if (mContextManager == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TARGET_RAT, targetRatType);
        bundle.putString(EXTRA_TARGET_LEVEL, targetLevel);
        bundle.putInt(EXTRA_SLOT_ID, slotId);
        bundle.putInt(EXTRA_INTERFACE_RESULT, interfaceResult);
        // Stores the numeric result together with its text form, so a failed apply can be read
        // from the report alone.
        bundle.putString(EXTRA_INTERFACE_RESULT_DESC, RatSuppressionController.resultToString(interfaceResult));
        bundle.putString(EXTRA_TRIGGER, trigger);
        bundle.putBoolean("nr_low_action_issued", mNrLowActionIssued);
        bundle.putInt(EXTRA_ACTION_TYPE, ACTION_HIGH_RAT_ESCAPE);
        bundle.putString(EXTRA_STRATEGY_NAME, getName());
        bundle.putString(EXTRA_REASON, reason);
        bundle.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        mContextManager.updateContext(
                "hst",
                104,
                bundle,
                slotId,
                reason);
    }

}
