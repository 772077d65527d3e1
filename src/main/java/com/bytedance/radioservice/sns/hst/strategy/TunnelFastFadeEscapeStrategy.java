/*
 * Lowers NR priority on the data slot when the serving primary cell is NR (rat type 6) and fast
 * fading is seen. It then waits for the serving cell to move from NR to LTE (3), holds for a
 * configured run duration, and on exit releases the suppression. The four actions registered with
 * HstSchedule carry this flow: None applies the suppression, Enter waits for the handover, Run
 * times the hold, and Exit releases. onEvent caches the latest trigger and context payloads that
 * those actions read. Each apply, failure and release is reported through emitRatPriorityAction
 * into the context manager.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.os.SystemClock;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.listener.CellRelativeMobilityState;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

public final class TunnelFastFadeEscapeStrategy extends HstSchedule {

    /**
     * Written under "action_type" into every bundle this strategy emits.
     */
    private static final int ACTION_TUNNEL_FAST_FADE_ESCAPE = 5;
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_LEVEL_LOW = "low";
    private static final String EXTRA_LEVEL_MEDIUM = "medium";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_TARGET_LEVEL = "target_level";
    private static final String EXTRA_TARGET_RAT = "target_rat";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    private static final String EXTRA_TRIGGER = "trigger";
    /**
     * Returned when there is no context manager or the slot is not 0 or 1; it also marks that no
     * suppression is held.
     */
    private static final int INVALID_SLOT = -1;
    /**
     * Passed as the last argument of applyRatSuppression; this class removes the suppression
     * itself, through releaseNrSuppression in ExitAction and onStop.
     */
    private static final int NO_AUTO_RELEASE = 0;

    private final RadioServiceContextManager mContextManager;
    private final RadioServiceListener mRadioServiceListener;
    private final HstControlOwner mControlOwner;

    /**
     * Together with mAppliedSlot this records the suppression this owner holds: it is set only
     * after a zero apply result and cleared only by releaseNrSuppression.
     */
    private boolean mNrSuppressionApplied;
    private int mAppliedSlot = INVALID_SLOT;
    /**
     * Both start times use elapsedRealtime, and 0 means that phase has not started.
     */
    private long mEnterStartMillis;
    private long mRunStartMillis;
    /**
     * Reset to false in ExitAction and onStop.
     */
    private boolean mExitActionIssued;

    /**
     * Filled from type-9 events and cleared in onStop; NoneAction, EnterAction and diagnostics
     * read the primary cell and previous resident RAT from it.
     */
    private RadioServiceContextManager.HstContext mLatestHstContext;
    /**
     * The mobility info carried by the last type-6 event, kept apart from the listener's current
     * state so a recent trigger can start the strategy even after fast fading has cleared.
     */
    private CellRelativeMobilityState.MobilityStateInfo mTunnelTriggerMobilityStateInfo;

    public TunnelFastFadeEscapeStrategy(RadioServiceContextManager contextManager) {
        super("TunnelFastFadeEscapeStrategy");
        mContextManager = contextManager;
        mRadioServiceListener = RadioServiceListener.getInstance();
        mControlOwner = HstControlOwner.create(getName());

        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
        addExitAction(new ExitAction());
    }

    /**
     * Events of other types, or with a payload of the wrong class, are ignored; a newer matching
     * event overwrites the cached one.
     */
    @Override
    protected void onEvent(Event event) {
        // 6: mobility state event, 9: HST context event
        if (event.getType() == 6
                && event.getPayload() instanceof CellRelativeMobilityState.MobilityStateInfo) {
            mTunnelTriggerMobilityStateInfo =
                    (CellRelativeMobilityState.MobilityStateInfo) event.getPayload();
        } else if (event.getType() == 9
                && event.getPayload() instanceof RadioServiceContextManager.HstContext) {
            mLatestHstContext = (RadioServiceContextManager.HstContext) event.getPayload();
        }
    }

    @Override
    protected void onStop() {
        // Released first so the suppression does not outlive the strategy; on a non-zero result
        // the applied flags stay set, so a later release can retry.
        releaseNrSuppression();
        mLatestHstContext = null;
        mEnterStartMillis = 0L;
        mRunStartMillis = 0L;
        mExitActionIssued = false;
        mTunnelTriggerMobilityStateInfo = null;
    }

    /**
     * Checks the same conditions as NoneAction in the same order and returns the first one unmet,
     * but uses only the listener's current state, not the cached trigger event.
     */
    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo = getCurrentPcellInfo();
        if (pcellInfo == null) {
            return "no_valid_pcell";
        }
        // rat type 6 is NR
        if (pcellInfo.ratType != 6) {
            return "serving_rat_is_not_nr";
        }
        CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo = getLatestMobilityStateInfo();
        if (mobilityStateInfo == null) {
            return "mobility_state_unavailable";
        }
        if (!mobilityStateInfo.fastFading) {
            return "fast_fading_not_detected";
        }
        if (getCurrentDataSlotId() == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        return "waiting_for_trigger_event";
    }

    /**
     * The trigger is fresh when its age against System.currentTimeMillis is within the enter
     * timeout: with a timeout of 5000, an event at t is valid at t+3000 and stale at t+6000. A
     * timestamp of zero or less is rejected.
     */
    private boolean isValidTunnelTrigger(
            CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo) {
        return mobilityStateInfo != null
                && mobilityStateInfo.fastFading
                && mobilityStateInfo.timestampMillis > 0L
                && System.currentTimeMillis() - mobilityStateInfo.timestampMillis
                <= HstConfig.getLong(HstConfigContract.TUNNEL_ESCAPE_ENTER_TIMEOUT);
    }

    private RadioServiceContextManager.HstContext.PcellInfo getCurrentPcellInfo() {
        // The field is read once into a local so the null check and the call use the same
        // reference.
        RadioServiceContextManager.HstContext hstContext = mLatestHstContext;
        return hstContext == null ? null : hstContext.getPcellInfo();
    }

    private RadioServiceContextManager.HstContext.ResidentRatInfo getPreviousRatInfo() {
        RadioServiceContextManager.HstContext hstContext = mLatestHstContext;
        return hstContext == null ? null : hstContext.getPreviousRatInfo();
    }

    private CellRelativeMobilityState.MobilityStateInfo getLatestMobilityStateInfo() {
        return mRadioServiceListener == null
                ? null
                : mRadioServiceListener.getCellRelativeMobilityStateInfo();
    }

    /**
     * Only slots 0 and 1 are accepted; any other value, such as 2 or -1, becomes INVALID_SLOT and
     * makes NoneAction wait.
     */
    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int slotId = mContextManager.getCurrentDataSlotId();
        return slotId == 0 || slotId == 1
                ? slotId
                : INVALID_SLOT;
    }

    private int applyNrLowPriority(int slotId) {
        // Repeated calls for the slot already held return 0 without calling the controller. A call
        // for a different slot applies again and moves mAppliedSlot to that slot.
        if (mNrSuppressionApplied && mAppliedSlot == slotId) {
            return 0;
        }
        int result = RatSuppressionController.getInstance()
                .applyRatSuppression(
                        mControlOwner,
                        slotId,
                        2,
                        true,
                        NO_AUTO_RELEASE);
        if (result == 0) {
            mNrSuppressionApplied = true;
            mAppliedSlot = slotId;
        }
        return result;
    }

    private int releaseNrSuppression() {
        if (!mNrSuppressionApplied) {
            return 0;
        }
        RatSuppressionController controller = RatSuppressionController.getInstance();
        // If the controller's current suppression no longer matches the recorded slot and rat 2,
        // only the local flags are cleared, so this owner never releases a suppression that does
        // not match what it applied.
        if (controller.getSuppressedSlot() != mAppliedSlot
                || controller.getSuppressedRat() != 2) {
            mNrSuppressionApplied = false;
            mAppliedSlot = INVALID_SLOT;
            return 0;
        }
        int result = controller.releaseCurrentSuppression(mControlOwner);
        // On failure the flags are kept so the next call tries the release again.
        if (result != 0) {
            return result;
        }
        mNrSuppressionApplied = false;
        mAppliedSlot = INVALID_SLOT;
        return 0;
    }

    private void emitRatPriorityAction(int targetRat, String targetLevel, String reason,
            String trigger, int slotId, int interfaceResult) {
        // Without a context manager nothing is reported.
        if (mContextManager == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt(EXTRA_TARGET_RAT, targetRat);
        data.putString(EXTRA_TARGET_LEVEL, targetLevel);
        data.putInt(EXTRA_SLOT_ID, slotId);
        data.putInt(EXTRA_INTERFACE_RESULT, interfaceResult);
        data.putString(EXTRA_INTERFACE_RESULT_DESC, RatSuppressionController.resultToString(interfaceResult));
        data.putString(EXTRA_TRIGGER, trigger);
        data.putInt(EXTRA_ACTION_TYPE, ACTION_TUNNEL_FAST_FADE_ESCAPE);
        data.putString(EXTRA_STRATEGY_NAME, getName());
        data.putString(EXTRA_REASON, reason);
        data.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        // The bundle is handed over with the fixed key "hst" and 104, together with the slot and
        // reason.
        mContextManager.updateContext(
                "hst",
                104,
                data,
                slotId,
                reason);
    }

    /**
     * Goes on only when the primary cell is NR and either the cached trigger is fresh or the
     * listener currently reports fast fading; otherwise it waits.
     */
    private final class NoneAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcellInfo = getCurrentPcellInfo();
            CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo = getLatestMobilityStateInfo();
            boolean validTunnelTriggered = isValidTunnelTrigger(mTunnelTriggerMobilityStateInfo);
            boolean fastFadingDetected = mobilityStateInfo != null && mobilityStateInfo.fastFading;
            if (pcellInfo == null
                    || pcellInfo.ratType != 6
                    || (!validTunnelTriggered && !fastFadingDetected)) {
                return ActionResult.WAIT;
            }

            int slotId = getCurrentDataSlotId();
            if (slotId == INVALID_SLOT) {
                return ActionResult.WAIT;
            }

            // The suppression is applied before the transition, so Enter is reached only once the
            // controller accepted it. On failure the result is reported, a not-entered reason is
            // set, and the next call tries again.
            int result = applyNrLowPriority(slotId);
            if (result != 0) {
                emitRatPriorityAction(
                        6,
                        EXTRA_LEVEL_LOW,
                        "tunnel_fast_fading_escape_apply_failed",
                        "fast_fading_on_nr",
                        slotId,
                        result);
                setNotEnteredReason("apply_failed:" + RatSuppressionController.resultToString(result));
                return ActionResult.WAIT;
            }

            transitionToEnter("fast_fading");
            // Starts the wait for the NR-to-LTE move; the same config value bounds both this wait
            // and the trigger freshness window.
            mEnterStartMillis = SystemClock.elapsedRealtime();
            scheduleTimeout(HstConfig.getLong(HstConfigContract.TUNNEL_ESCAPE_ENTER_TIMEOUT),
                    "tunnel_enter_timeout");
            emitRatPriorityAction(
                    6,
                    EXTRA_LEVEL_LOW,
                    "tunnel_fast_fading_escape",
                    "fast_fading_on_nr",
                    slotId,
                    result);
            return ActionResult.SUCC;
        }
    }

    /**
     * Succeeds only when the primary cell is now LTE and the previous resident RAT was NR.
     */
    private final class EnterAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcellInfo = getCurrentPcellInfo();
            RadioServiceContextManager.HstContext.ResidentRatInfo previousRatInfo =
                    getPreviousRatInfo();
            // Wait for the serving cell to move from NR (6) to LTE (3)
            if (pcellInfo == null
                    || previousRatInfo == null
                    || pcellInfo.ratType != 3
                    || previousRatInfo.ratType != 6) {
                // With an enter timeout of 5000 and entry at 10000, a check at 15000 gives elapsed
                // 5000, so it fails with "nr_to_lte_enter_timeout"; at 14000 it keeps waiting.
                long elapsed = SystemClock.elapsedRealtime() - mEnterStartMillis;
                if (elapsed >= HstConfig.getLong(HstConfigContract.TUNNEL_ESCAPE_ENTER_TIMEOUT)) {
                    setExitReason("nr_to_lte_enter_timeout");
                    return ActionResult.FAIL;
                }
                return ActionResult.WAIT;
            }

            // The enter timeout is cancelled before the run timeout is scheduled, so only one
            // timeout is pending.
            cancelTimeout();
            mRunStartMillis = SystemClock.elapsedRealtime();
            scheduleTimeout(HstConfig.getLong(HstConfigContract.TUNNEL_ESCAPE_RUN_DURATION),
                    "tunnel_run_timeout");
            return ActionResult.SUCC;
        }
    }

    private final class RunAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            // A run start of zero or less means the hold was never timed, so this action keeps
            // waiting. With a run duration of 30000 and a start at 100000, a check at 130000 fails
            // with "lte_hold_duration_complete".
            long elapsed = mRunStartMillis <= 0L ? 0L : SystemClock.elapsedRealtime() - mRunStartMillis;
            if (mRunStartMillis > 0L
                    && elapsed >= HstConfig.getLong(HstConfigContract.TUNNEL_ESCAPE_RUN_DURATION)) {
                setExitReason("lte_hold_duration_complete");
                return ActionResult.FAIL;
            }
            return ActionResult.WAIT;
        }
    }

    private final class ExitAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            if (!mExitActionIssued) {
                // Saved before the release because a successful release resets mAppliedSlot to
                // INVALID_SLOT, and the report needs the slot that was suppressed.
                int suppressedSlot = mAppliedSlot;
                int result = releaseNrSuppression();
                // The report is sent on every attempt, including failed ones, with the
                // controller's result code.
                emitRatPriorityAction(
                        3,
                        EXTRA_LEVEL_MEDIUM,
                        "tunnel_fast_fading_exit",
                        "restore_lte_medium",
                        suppressedSlot,
                        result);
                // A failed release keeps the strategy in exit so the next call retries it.
                if (result != 0) {
                    return ActionResult.WAIT;
                }
                mExitActionIssued = true;
            }
            // Timers and the flag are reset so the next cycle starts from a clean state.
            mEnterStartMillis = 0L;
            mRunStartMillis = 0L;
            mExitActionIssued = false;
            return ActionResult.SUCC;
        }
    }
}
