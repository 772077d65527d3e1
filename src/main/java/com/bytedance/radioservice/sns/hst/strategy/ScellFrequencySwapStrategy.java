/*
 * Watches high-speed-train context snapshots and, when the serving frequency has been judged bad
 * for long enough, picks another frequency on the same RAT and asks for a switch to it, either
 * through the frequency switch controller or through the data stall controller. Each type-9 event
 * stores the latest context, refreshes the caches of recent neighbor and resident-frequency
 * measurements, and updates the continuous-bad tracking. The resource claim and NoneAction both
 * run the same eligibility gates and target choice; NoneAction then applies the switch, records
 * the swap and moves to the enter phase. EnterAction waits until the primary cell is on the target
 * or the enter timeout passes, and a timeout starts a failure penalty for that slot. The swap
 * record fields are filled by NoneAction and reset by clearSwapRecord when an apply fails or a
 * switch closes.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.config.HstDebugOverrides;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers one action per phase in the constructor, and keeps per-instance caches keyed by
 * frequencyKey so that the same frequency number on two RATs never collides.
 */
public final class ScellFrequencySwapStrategy extends FrequencySwapStrategy {
    private static final String TAG = "ScellFrequencySwapStrategy";
    private static final String EXTRA_TRIGGER = "trigger";
    private static final String EXTRA_SOURCE_FREQ = "source_freq";
    private static final String EXTRA_TARGET_FREQ = "target_freq";
    private static final String EXTRA_TARGET_PCI = "target_pci";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    /**
     * Written into the action_type extra of every bundle that emitSwapAction publishes.
     */
    private static final int ACTION_SCELL_FREQUENCY_SWAP = 3;
    /**
     * Candidate class ordering: isPreferredCandidate prefers the lower class, so a secondary-cell
     * frequency beats a measured neighbor, which beats a historical, currently unmeasured
     * frequency.
     */
    private static final int CANDIDATE_CLASS_SCELL = 0;
    private static final int CANDIDATE_CLASS_MEASURED_NEIGHBOR = 1;
    private static final int CANDIDATE_CLASS_HISTORICAL_UNMEASURED = 2;
    /**
     * Sentinel for "no measurement" in rsrp and sinr, and for "no frequency" in the swap record
     * and the continuous-bad tracker.
     */
    private static final int INVALID_VALUE = Integer.MAX_VALUE;
    /**
     * Only data slots 0 and 1 are accepted; getCurrentDataSlotId maps every other value to this.
     */
    private static final int INVALID_SLOT = -1;
    /**
     * Marks a slot in mLastFailedAttemptStartMillis that has no failed attempt, so
     * isFailurePenaltyActive returns false for it.
     */
    private static final long NO_FAILED_ATTEMPT = -1L;
    /**
     * Values of mActiveMode; MODE_DATA_STALL decides whether a successful close ages the data
     * stall state and whether the bundle reports data_self_healing.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_NR_FREQUENCY_SWITCH = 1;
    private static final int MODE_DATA_STALL = 2;
    /**
     * Passed twice to applyNrFrequencySwitch, in two of its argument positions.
     */
    private static final int NO_AUTO_RELEASE = 0;

    private final RadioServiceContextManager mContextManager;
    private final HstNrFrequencySwitchCarrierPolicy mCarrierPolicy;
    /**
     * Takes over the switch when shouldUseDataStall is true, and is cleared on apply failure,
     * scene stop and every close except a reached data-stall target.
     */
    private final HstDataStallEscapeController mDataStallController = new HstDataStallEscapeController();
    /**
     * Swap record of the current attempt: source and target frequency and target RAT, read by
     * EnterAction, RunAction and emitSwapAction and reset by clearSwapRecord.
     */
    private int mSourceFreq = INVALID_VALUE;
    private int mTargetFreq = INVALID_VALUE;
    private int mTargetRat = 0;
    /**
     * Strongest recent same-RAT, non-secondary-cell neighbor seen per frequency, keyed by
     * frequencyKey; entries older than the neighbor window are dropped on every refresh, so it can
     * supply frequencies missing from the latest snapshot.
     */
    private final Map<Long, RadioServiceContextManager.HstContext.NeighborFreqInfo> mRecentBestNeighborByFreq =
            new HashMap<>();
    /**
     * Best recently resident cell per frequency with its evaluation rank, bandwidth and HST flag,
     * used by selectResidentFallback; aged by the same neighbor window as the neighbor cache.
     */
    private final Map<Long, ResidentFrequencyCandidate> mRecentResidentByFreq = new HashMap<>();
    /**
     * Elapsed-realtime time of the last switch attempt per frequencyKey; an entry counts as
     * attempted only within the attempt aging period and is pruned after it.
     */
    private final Map<Long, Long> mAttemptedFreqTimes = new HashMap<>();
    /**
     * Tracks how long the same RAT and frequency have stayed fresh-bad; a start of 0 means nothing
     * is tracked, and the tracker uses the elapsed-realtime clock.
     */
    private int mContinuousBadRat = 0;
    private int mContinuousBadFreq = INVALID_VALUE;
    private long mContinuousBadStartElapsed = 0L;
    /**
     * Latest context from a type-9 event; null before the first one and after the scene stops, and
     * every gate returns early while it is null.
     */
    private RadioServiceContextManager.HstContext mLatestHstContext;

    private int mActiveMode = MODE_NONE;
    /**
     * Snapshot taken when a switch is applied, so the emitted bundle reports the state that chose
     * the mode.
     */
    private int mQcDetectedHstState = 0;
    /**
     * Set by EnterAction once the primary cell lands on the target; onFrequencySwitchClosed reads
     * it before clearSwapRecord resets it.
     */
    private boolean mTargetReached;
    private int mAttemptSlot = INVALID_SLOT;
    /**
     * Despite the name it holds SystemClock.elapsedRealtime; 0 means no attempt is in progress,
     * which also stops recordFailedAttempt.
     */
    private long mEnterStartMillis;
    /**
     * Indexed directly by slot 0 or 1, so callers must check the slot range before indexing.
     */
    private final long[] mLastFailedAttemptStartMillis = new long[]{NO_FAILED_ATTEMPT, NO_FAILED_ATTEMPT};

    /**
     * Builds a default carrier policy from a null argument when none is given.
     */
    public ScellFrequencySwapStrategy(RadioServiceContextManager contextManager) {
        this(contextManager, new HstNrFrequencySwitchCarrierPolicy(null));
    }

    public ScellFrequencySwapStrategy(RadioServiceContextManager contextManager,
            HstNrFrequencySwitchCarrierPolicy carrierPolicy) {
        super("ScellFrequencySwapStrategy");
        mContextManager = contextManager;
        // A null policy argument falls back to the same default, so mCarrierPolicy is never null.
        mCarrierPolicy = carrierPolicy != null ? carrierPolicy
                : new HstNrFrequencySwitchCarrierPolicy(null);
        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
    }

    /**
     * Returns null until every gate passes: context present, valid data slot, no failure penalty,
     * primary-cell residence above threshold, serving frequency bad, switch allowed and a target
     * found. Selecting the target refreshes the caches and prunes attempted frequencies as a side
     * effect.
     */
    @Override
    protected HstSchedule.ResourceClaim onGetRequestedResourceClaim() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        int slotId = getCurrentDataSlotId();
        // Residence and neighbor ages use wall-clock time, while attempts, penalties and the
        // continuous-bad tracker use elapsedRealtime; the two clocks must not be mixed when
        // comparing.
        long nowMillis = System.currentTimeMillis();
        if (pcell == null || mLatestHstContext == null || slotId == INVALID_SLOT
                || isFailurePenaltyActive(slotId, SystemClock.elapsedRealtime())) {
            return null;
        }
        if (mLatestHstContext.getCurrentCellResidenceMillis(nowMillis)
                <= HstConfig.getLong(HstConfigContract.SCELL_PCELL_RESIDENCE)) {
            return null;
        }
        if (!isServingFrequencyBadForNr(pcell) || !isFrequencySwitchAllowed(pcell, slotId)) {
            return null;
        }
        if (selectTriggerTarget(pcell, nowMillis) == null) {
            return null;
        }
        // The claim carries constant arguments 2 and 20 together with the chosen data slot.
        return new HstSchedule.ResourceClaim(2, slotId, 20);
    }

    /**
     * Only type-9 events carrying an HstContext are handled; all other events are ignored.
     */
    @Override
    protected void onEvent(HstSchedule.Event event) {
        if (event.getType() == 9
                && event.getPayload() instanceof RadioServiceContextManager.HstContext) {
            // Must be stored before the cache refresh, because updateRecentResidentFreqs and
            // isSameRatAsPcell read the primary cell through mLatestHstContext, not through the
            // parameter.
            mLatestHstContext = (RadioServiceContextManager.HstContext) event.getPayload();
            updateRecentNeighborFreqs(mLatestHstContext, System.currentTimeMillis());
            updateContinuousBadState(mLatestHstContext, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Only a successful close, in data-stall mode, after the target was reached ages the dubious
     * state; every other close clears the data stall state.
     */
    @Override
    protected void onFrequencySwitchClosed(boolean succeeded) {
        if (succeeded && mTargetReached && mActiveMode == MODE_DATA_STALL) {
            mDataStallController.ageDubiousAfterFrequencySwitchClosed(getCurrentDataSlotId(),
                    "scell_target_frequency_reached",
                    HstConfig.getLong(HstConfigContract.SCELL_DUBIOUS_AGING));
        } else {
            mDataStallController.clear(getCurrentDataSlotId(), "scell_frequency_switch_closed", false);
        }
        // Runs last because the branch above reads mTargetReached and mActiveMode, which this
        // resets.
        clearSwapRecord();
    }

    /**
     * Clears the data stall state, the continuous-bad tracker and the context, but keeps the
     * neighbor caches and attempt times, which go on aging by their own clocks.
     */
    @Override
    protected void onFrequencySwapStopped() {
        mDataStallController.clear(getCurrentDataSlotId(), "scell_scene_stop", false);
        resetContinuousBadState();
        mLatestHstContext = null;
    }

    /**
     * Idle phase: repeats the resource-claim gates, then applies a switch to the chosen target and
     * moves to enter on success; any failed gate returns WAIT so the next event tries again.
     */
    private final class NoneAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            long nowMillis = System.currentTimeMillis();
            if (pcell == null || mLatestHstContext == null) {
                return HstSchedule.ActionResult.WAIT;
            }
            if (mLatestHstContext.getCurrentCellResidenceMillis(nowMillis)
                    <= HstConfig.getLong(HstConfigContract.SCELL_PCELL_RESIDENCE)) {
                return HstSchedule.ActionResult.WAIT;
            }
            if (!isServingFrequencyBadForNr(pcell)) {
                return HstSchedule.ActionResult.WAIT;
            }
            int slotId = getCurrentDataSlotId();
            if (slotId == INVALID_SLOT || isFailurePenaltyActive(slotId, SystemClock.elapsedRealtime())
                    || !isFrequencySwitchAllowed(pcell, slotId)) {
                return HstSchedule.ActionResult.WAIT;
            }
            RadioServiceContextManager.HstContext.NeighborFreqInfo target =
                    selectTriggerTarget(pcell, nowMillis);
            if (target == null) {
                return HstSchedule.ActionResult.WAIT;
            }

            // Recorded before applying, so even a failed apply keeps this frequency out of the
            // unattempted pass until the attempt ages out.
            mAttemptedFreqTimes.put(frequencyKey(pcell.ratType, target.freq),
                    SystemClock.elapsedRealtime());
            mQcDetectedHstState = getQcDetectedHstState();
            int applyResult;
            // Data-stall mode is used when the debug override is on, or for RAT 6 with a nonzero
            // QC-detected state; otherwise the direct frequency switch is applied.
            if (shouldUseDataStall(pcell, mQcDetectedHstState)) {
                mActiveMode = MODE_DATA_STALL;
                applyResult = mDataStallController.apply(getFrequencySwitchOwner(), slotId,
                        mLatestHstContext, pcell, target);
            } else {
                mActiveMode = MODE_NR_FREQUENCY_SWITCH;
                applyResult = applyFrequencySwitch(slotId, pcell, target);
            }
            // The swap record is filled before the result check so that emitSwapAction reports the
            // frequencies on both the failure and the success path.
            mSourceFreq = pcell.freq;
            mTargetFreq = target.freq;
            mTargetRat = target.ratType;
            mAttemptSlot = slotId;
            if (applyResult == 0) {
                markFrequencySwitchApplied(slotId);
            }
            // Failure path: publish the result, set the not-entered reason, clear the data stall
            // state and the swap record, and stay idle. No failure penalty starts here; penalties
            // come only from an enter timeout.
            if (applyResult != 0) {
                emitSwapAction(pcell, target, slotId, applyResult);
                Log.e(TAG, "apply frequency switch failed: "
                        + FrequencySwitchController.resultToString(applyResult));
                setNotEnteredReason("apply_failed:"
                        + FrequencySwitchController.resultToString(applyResult));
                mDataStallController.clear(getCurrentDataSlotId(), "scell_apply_failed", false);
                clearSwapRecord();
                return HstSchedule.ActionResult.WAIT;
            }
            // Must be set before the transition; EnterAction measures its timeout from this value
            // and recordFailedAttempt uses it as the penalty start.
            mEnterStartMillis = SystemClock.elapsedRealtime();
            transitionToEnter("eligible_unattempted_inter_frequency_target");
            emitSwapAction(pcell, target, slotId, applyResult);
            // Uses the same limit that EnterAction checks itself, so a timeout is detected both by
            // the scheduled callback and by the elapsed check on any later event.
            scheduleTimeout(HstConfig.getLong(HstConfigContract.SCELL_ENTER_TIMEOUT),
                    "scell_enter_timeout");
            return HstSchedule.ActionResult.SUCC;
        }
    }

    /**
     * Enter phase: success once the primary cell matches both the target RAT and the target
     * frequency; otherwise waits until the enter timeout. Example: entered at elapsed 1000 with a
     * 30000 ms limit, an event at 31000 fails and starts the penalty.
     */
    private final class EnterAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            if (pcell != null && pcell.ratType == mTargetRat && pcell.freq == mTargetFreq) {
                mTargetReached = true;
                cancelTimeout();
                return HstSchedule.ActionResult.SUCC;
            }
            if (SystemClock.elapsedRealtime() - mEnterStartMillis
                    >= HstConfig.getLong(HstConfigContract.SCELL_ENTER_TIMEOUT)) {
                cancelTimeout();
                // Must run before clearSwapRecord, which the close path calls, because it reads
                // mAttemptSlot and mEnterStartMillis.
                recordFailedAttempt();
                setExitReason("frequency_switch_enter_timeout");
                return HstSchedule.ActionResult.FAIL;
            }
            return HstSchedule.ActionResult.WAIT;
        }
    }

    /**
     * Run phase: reports the serving frequency only while the primary cell is still on the target
     * RAT, otherwise INVALID_VALUE, and hands the result to the shared run handling with
     * INVALID_VALUE as the third argument.
     */
    private final class RunAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            int servingFreq = pcell != null && pcell.ratType == mTargetRat
                    ? pcell.freq
                    : INVALID_VALUE;
            return handleFrequencySwitchRun(servingFreq, mTargetFreq, INVALID_VALUE);
        }
    }

    private RadioServiceContextManager.HstContext.PcellInfo getCurrentPcellInfo() {
        // Reads the field once into a local so that the null check and the use see the same
        // snapshot.
        RadioServiceContextManager.HstContext context = mLatestHstContext;
        if (context == null) {
            return null;
        }
        return context.getPcellInfo();
    }

    /**
     * Walks the same gates as the trigger path in order and returns the name of the first one that
     * fails. Finding the target at the end also refreshes the caches and prunes attempts.
     */
    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        if (pcell == null || mLatestHstContext == null) {
            return "no_valid_pcell";
        }
        // Only RAT 6, which goes through the NR carrier policy, and RAT 3, which goes through the
        // LTE switch, are supported anywhere in this class.
        if (pcell.ratType != 6 && pcell.ratType != 3) {
            return "unsupported_rat";
        }
        long nowMillis = System.currentTimeMillis();
        if (mLatestHstContext.getCurrentCellResidenceMillis(nowMillis)
                <= HstConfig.getLong(HstConfigContract.SCELL_PCELL_RESIDENCE)) {
            return "pcell_residence_below_threshold";
        }
        if (!isServingFrequencyBadForNr(pcell)) {
            return "nr_frequency_evaluation_not_fresh_bad";
        }
        long freqResidenceMillis = mLatestHstContext.getCurrentFreqResidenceMillis(nowMillis);
        boolean longContinuousBadFreq = isLongBadFrequency(pcell, freqResidenceMillis);
        // Too short a frequency residence is excused when the frequency has been bad for a long
        // time continuously.
        if (freqResidenceMillis < HstConfig.getLong(HstConfigContract.SCELL_FREQ_RESIDENCE)
                && !longContinuousBadFreq) {
            return "frequency_residence_below_threshold";
        }
        int slotId = getCurrentDataSlotId();
        if (slotId == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        if (isFailurePenaltyActive(slotId, SystemClock.elapsedRealtime())) {
            return "frequency_switch_failure_penalty";
        }
        if (!isFrequencySwitchAllowed(pcell, slotId)) {
            // The reason depends on which check refused: the LTE config flag for RAT 3, otherwise
            // the NR carrier policy.
            return pcell.ratType == 3
                    ? "lte_frequency_switch_p0_disabled"
                    : "carrier_disallows_nr_frequency_switch";
        }
        if (selectTargetNeighborFreq(pcell.freq, longContinuousBadFreq) == null) {
            return "no_eligible_neighbor_or_scell_target";
        }
        return "waiting_for_trigger_event";
    }

    /**
     * Applies the frequency-residence gate, with the long-bad exception, and then selects a
     * target. Example: residence 5000 ms with a 10000 ms threshold and no long-bad state returns
     * null without searching.
     */
    private RadioServiceContextManager.HstContext.NeighborFreqInfo selectTriggerTarget(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            long nowMillis) {
        if (pcell == null || mLatestHstContext == null) {
            return null;
        }
        long freqResidenceMillis = mLatestHstContext.getCurrentFreqResidenceMillis(nowMillis);
        boolean longContinuousBadFreq = isLongBadFrequency(pcell, freqResidenceMillis);
        if (freqResidenceMillis < HstConfig.getLong(HstConfigContract.SCELL_FREQ_RESIDENCE)
                && !longContinuousBadFreq) {
            return null;
        }
        return selectTargetNeighborFreq(pcell.freq, longContinuousBadFreq);
    }

    /**
     * Keeps the start time while the same RAT and frequency stay fresh-bad, so the duration grows.
     * It restarts on a change of RAT or frequency, on no start yet, or when the clock reads
     * earlier than the start, and it resets on any non-bad or missing evaluation.
     */
    private void updateContinuousBadState(RadioServiceContextManager.HstContext context,
            long elapsedMillis) {
        RadioServiceContextManager.HstContext.PcellInfo pcell =
                context == null ? null : context.getPcellInfo();
        if (pcell == null || !isBad(pcell.freqServiceEvaluation)) {
            resetContinuousBadState();
            return;
        }
        if (mContinuousBadRat != pcell.ratType || mContinuousBadFreq != pcell.freq
                || mContinuousBadStartElapsed <= 0L
                || elapsedMillis < mContinuousBadStartElapsed) {
            mContinuousBadRat = pcell.ratType;
            mContinuousBadFreq = pcell.freq;
            mContinuousBadStartElapsed = elapsedMillis;
        }
    }

    /**
     * Needs both a frequency residence above the long-bad threshold and a continuous fresh-bad
     * span on this same RAT and frequency above the duration threshold. Example: tracking started
     * at 10000, now 70000, duration threshold 50000: 60000 > 50000, so true when the residence
     * also passes.
     */
    private boolean isLongBadFrequency(RadioServiceContextManager.HstContext.PcellInfo pcell,
            long residenceMillis) {
        long elapsedMillis = SystemClock.elapsedRealtime();
        return pcell != null
                && residenceMillis > HstConfig.getLong(HstConfigContract.SCELL_LONG_BAD_FREQ_RESIDENCE)
                && isBad(pcell.freqServiceEvaluation)
                && mContinuousBadRat == pcell.ratType
                && mContinuousBadFreq == pcell.freq
                && mContinuousBadStartElapsed > 0L
                && elapsedMillis >= mContinuousBadStartElapsed
                && elapsedMillis - mContinuousBadStartElapsed
                > HstConfig.getLong(HstConfigContract.SCELL_CONTINUOUS_BAD_DURATION);
    }

    /**
     * A start of 0 is the "not tracking" marker that isLongBadFrequency rejects.
     */
    private void resetContinuousBadState() {
        mContinuousBadRat = 0;
        mContinuousBadFreq = INVALID_VALUE;
        mContinuousBadStartElapsed = 0L;
    }

    /**
     * Search order: unattempted secondary cells and neighbors, with historical ones only when long
     * bad. Without long-bad state it stops there. With it, it tries unattempted resident
     * frequencies, then already attempted base candidates including historical ones, then
     * attempted resident frequencies.
     */
    private RadioServiceContextManager.HstContext.NeighborFreqInfo selectTargetNeighborFreq(
            int servingFreq,
            boolean longContinuousBadFreq) {
        if (mLatestHstContext == null) {
            return null;
        }
        RadioServiceContextManager.HstContext.PcellInfo pcell = mLatestHstContext.getPcellInfo();
        if (pcell == null) {
            return null;
        }
        long nowMillis = System.currentTimeMillis();
        // Refreshes the caches with the current time before reading them, so entries that aged out
        // since the last event are not chosen.
        updateRecentNeighborFreqs(mLatestHstContext, nowMillis);
        long elapsedMillis = SystemClock.elapsedRealtime();
        pruneAttemptedFreqs(elapsedMillis);
        Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> scells =
                getCurrentScells(servingFreq);
        Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> neighbors =
                getCurrentMeasuredNeighbors(servingFreq);
        // The long-bad flag doubles as the switch that admits historical, currently unmeasured
        // frequencies.
        RadioServiceContextManager.HstContext.NeighborFreqInfo unattempted =
                selectBaseCandidate(pcell, servingFreq, longContinuousBadFreq, false,
                        scells, neighbors, nowMillis, elapsedMillis);
        if (unattempted != null) {
            return unattempted;
        }
        if (!longContinuousBadFreq) {
            return null;
        }
        RadioServiceContextManager.HstContext.NeighborFreqInfo unattemptedResident =
                selectResidentFallback(pcell, servingFreq, elapsedMillis, false);
        if (unattemptedResident != null) {
            return unattemptedResident;
        }
        RadioServiceContextManager.HstContext.NeighborFreqInfo attemptedBase =
                selectBaseCandidate(pcell, servingFreq, true, true,
                        scells, neighbors, nowMillis, elapsedMillis);
        if (attemptedBase != null) {
            Log.i(TAG, "select attempted base retry, rat=" + attemptedBase.ratType
                    + ", freq=" + attemptedBase.freq);
            return attemptedBase;
        }
        return selectResidentFallback(pcell, servingFreq, elapsedMillis, true);
    }

    /**
     * Merges candidates per frequency: measured neighbors first, then secondary cells not already
     * measured as neighbors, then optionally historical frequencies found in neither.
     * attemptedRetry picks either only attempted or only unattempted frequencies, so the two
     * passes never share a frequency.
     */
    private RadioServiceContextManager.HstContext.NeighborFreqInfo selectBaseCandidate(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int servingFreq,
            boolean includeHistoricalBestFallback,
            boolean attemptedRetry,
            Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> scells,
            Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> neighbors,
            long nowMillis,
            long elapsedMillis) {
        Map<Integer, FrequencyCandidate> candidates = new HashMap<>();
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor : neighbors.values()) {
            if (isAttempted(pcell.ratType, neighbor.freq, elapsedMillis) != attemptedRetry
                    || !isEligibleMeasurement(neighbor)) {
                continue;
            }
            // A neighbor measurement on a frequency that also has a secondary cell is kept as the
            // measurement but ranked in the secondary-cell class.
            boolean measuredScell = scells.containsKey(neighbor.freq);
            candidates.put(neighbor.freq, new FrequencyCandidate(neighbor,
                    measuredScell ? CANDIDATE_CLASS_SCELL : CANDIDATE_CLASS_MEASURED_NEIGHBOR,
                    isHstFrequency(neighbor, nowMillis)));
        }
        for (Map.Entry<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> entry
                : scells.entrySet()) {
            if (neighbors.containsKey(entry.getKey())
                    || isAttempted(pcell.ratType, entry.getKey(), elapsedMillis)
                    != attemptedRetry) {
                continue;
            }
            candidates.put(entry.getKey(), new FrequencyCandidate(entry.getValue(),
                    CANDIDATE_CLASS_SCELL,
                    isHstFrequency(entry.getValue(), nowMillis)));
        }
        // Historical entries must match the primary-cell RAT, differ from the serving frequency,
        // be absent from the current snapshot and still meet the measurement thresholds.
        if (includeHistoricalBestFallback) {
            for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor
                    : mRecentBestNeighborByFreq.values()) {
                if (neighbor == null || neighbor.ratType != pcell.ratType
                        || neighbor.freq == servingFreq
                        || neighbors.containsKey(neighbor.freq)
                        || scells.containsKey(neighbor.freq)
                        || isAttempted(pcell.ratType, neighbor.freq, elapsedMillis)
                        != attemptedRetry
                        || !isEligibleMeasurement(neighbor)) {
                    continue;
                }
                candidates.put(neighbor.freq, new FrequencyCandidate(neighbor,
                        CANDIDATE_CLASS_HISTORICAL_UNMEASURED,
                        isHstFrequency(neighbor, nowMillis)));
            }
        }

        // Candidates are unique per frequency and the comparison ends on the frequency, so the
        // winner does not depend on HashMap iteration order.
        FrequencyCandidate best = null;
        for (FrequencyCandidate candidate : candidates.values()) {
            if (best == null || isPreferredCandidate(candidate, best, nowMillis)) {
                best = candidate;
            }
        }
        return best == null ? null : best.neighbor;
    }

    /**
     * Picks the best cached resident frequency on the primary-cell RAT other than the serving one,
     * limited to attempted or unattempted frequencies by attemptedRetry, and logs which kind of
     * fallback was used.
     */
    private RadioServiceContextManager.HstContext.NeighborFreqInfo selectResidentFallback(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int servingFreq,
            long elapsedMillis,
            boolean attemptedRetry) {
        ResidentFrequencyCandidate best = null;
        for (ResidentFrequencyCandidate candidate : mRecentResidentByFreq.values()) {
            if (candidate == null || candidate.neighbor == null
                    || candidate.neighbor.ratType != pcell.ratType
                    || candidate.neighbor.freq == servingFreq
                    || isAttempted(pcell.ratType, candidate.neighbor.freq, elapsedMillis)
                    != attemptedRetry) {
                continue;
            }
            if (best == null || isPreferredResidentCandidate(candidate, best)) {
                best = candidate;
            }
        }
        if (best == null) {
            return null;
        }
        Log.i(TAG, (attemptedRetry
                ? "select attempted resident retry, rat="
                : "select resident fallback, rat=")
                + best.neighbor.ratType
                + ", freq=" + best.neighbor.freq
                + ", score=" + best.evaluationRank
                + ", bandwidth=" + best.bandwidth
                + ", hst=" + best.hstFrequency);
        return best.neighbor;
    }

    /**
     * Keeps, per frequency, the strongest same-RAT entry that is not a secondary cell, skipping
     * non-positive and serving frequencies. It reads mLatestHstContext directly, so callers must
     * have checked it is not null.
     */
    private Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo>
            getCurrentMeasuredNeighbors(int servingFreq) {
        Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> result =
                new HashMap<>();
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor
                : mLatestHstContext.getNeighborFreqInfos()) {
            if (neighbor == null || neighbor.freq <= 0 || neighbor.freq == servingFreq
                    || !isSameRatAsPcell(neighbor) || isScellSource(neighbor)) {
                continue;
            }
            RadioServiceContextManager.HstContext.NeighborFreqInfo existing =
                    result.get(neighbor.freq);
            if (existing == null || isStrongerCell(neighbor, existing)) {
                result.put(neighbor.freq, neighbor);
            }
        }
        return result;
    }

    /**
     * Collects same-RAT secondary-cell entries per frequency, excluding the serving frequency;
     * when one frequency has several entries, the last one listed wins, without a strength
     * comparison.
     */
    private Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> getCurrentScells(
            int servingFreq) {
        Map<Integer, RadioServiceContextManager.HstContext.NeighborFreqInfo> result =
                new HashMap<>();
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor
                : mLatestHstContext.getNeighborFreqInfos()) {
            if (neighbor == null || neighbor.freq <= 0 || neighbor.freq == servingFreq
                    || !isSameRatAsPcell(neighbor) || !isScellSource(neighbor)) {
                continue;
            }
            result.put(neighbor.freq, neighbor);
        }
        return result;
    }

    private void updateRecentNeighborFreqs(
            RadioServiceContextManager.HstContext context,
            long nowMillis) {
        // Pruning runs before the null check, so stale entries are dropped even when no context is
        // given.
        mRecentBestNeighborByFreq.entrySet().removeIf(
                entry -> !isRecentNeighbor(entry.getValue(), nowMillis));
        mRecentResidentByFreq.entrySet().removeIf(
                entry -> !isRecentResidentCandidate(entry.getValue(), nowMillis));
        if (context == null) {
            return;
        }
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor
                : context.getNeighborFreqInfos()) {
            // Entries already outside the neighbor window are not cached, so each cached entry
            // starts with time left in the window.
            if (neighbor == null || neighbor.freq <= 0 || !isSameRatAsPcell(neighbor)
                    || isScellSource(neighbor)
                    || !isRecentNeighbor(neighbor, nowMillis)) {
                continue;
            }
            long key = frequencyKey(neighbor.ratType, neighbor.freq);
            RadioServiceContextManager.HstContext.NeighborFreqInfo oldBest =
                    mRecentBestNeighborByFreq.get(key);
            if (oldBest == null || isStrongerCell(neighbor, oldBest)) {
                mRecentBestNeighborByFreq.put(key, neighbor);
            }
        }
        updateRecentResidentFreqs(context, nowMillis);
    }

    /**
     * Source types 1 and 6 count as secondary-cell entries, and every other source type as a
     * neighbor.
     */
    private boolean isScellSource(RadioServiceContextManager.HstContext.NeighborFreqInfo c) {
        return c != null && (c.sourceType == 1 || c.sourceType == 6);
    }

    /**
     * Caches the best recent resident cell for each recently ended resident frequency on the
     * primary-cell RAT. It filters by the RAT of getCurrentPcellInfo, which matches the context
     * argument only because onEvent stores the context first.
     */
    private void updateRecentResidentFreqs(
            RadioServiceContextManager.HstContext context,
            long nowMillis) {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        if (pcell == null) {
            return;
        }
        for (RadioServiceContextManager.HstContext.ResidentFreqInfo residentFreq
                : context.getResidentFreqInfos()) {
            if (!isRecentResidentFreq(residentFreq, nowMillis)
                    || residentFreq.ratType != pcell.ratType) {
                continue;
            }
            ResidentFrequencyCandidate candidate =
                    getBestResidentCell(context, residentFreq, nowMillis);
            if (candidate == null || candidate.neighbor == null) {
                continue;
            }
            long key = frequencyKey(candidate.neighbor.ratType, candidate.neighbor.freq);
            ResidentFrequencyCandidate oldCandidate = mRecentResidentByFreq.get(key);
            // An existing entry is replaced only by a preferred candidate, so one weaker snapshot
            // does not overwrite a better cached result.
            if (oldCandidate == null || isPreferredResidentCandidate(candidate, oldCandidate)) {
                mRecentResidentByFreq.put(key, candidate);
                Log.i(TAG, "cache resident frequency candidate, rat="
                        + candidate.neighbor.ratType
                        + ", freq=" + candidate.neighbor.freq
                        + ", pci=" + candidate.neighbor.pci
                        + ", score=" + candidate.evaluationRank
                        + ", bandwidth=" + candidate.bandwidth
                        + ", hst=" + candidate.hstFrequency);
            }
        }
    }

    /**
     * A cached resident candidate expires with the update time of its synthetic neighbor, which is
     * the end time of its resident cell.
     */
    private boolean isRecentResidentCandidate(ResidentFrequencyCandidate candidate, long nowMillis) {
        return candidate != null && isRecentNeighbor(candidate.neighbor, nowMillis);
    }

    /**
     * Recent means the residence on that frequency ended within the neighbor window. Example:
     * ended at 100000, now 103000, window 5000: age 3000, so recent; an end time in the future
     * gives a negative age and is rejected.
     */
    private boolean isRecentResidentFreq(
            RadioServiceContextManager.HstContext.ResidentFreqInfo freq,
            long nowMillis) {
        if (freq == null || freq.freq <= 0 || freq.endTimeMillis <= 0L) {
            return false;
        }
        long ageMillis = nowMillis - freq.endTimeMillis;
        return ageMillis >= 0L
                && ageMillis <= HstConfig.getLong(HstConfigContract.SCELL_NEIGHBOR_WINDOW);
    }

    /**
     * Among the resident cells on this RAT and frequency whose time span overlaps the frequency's
     * span, picks the strongest recent eligible cell and wraps it as a synthetic neighbor with
     * source type 5 and its end time as update time. Bandwidth is the maximum, and the HST flag
     * the OR, over the eligible cells. It returns null when no cell qualifies.
     */
    private ResidentFrequencyCandidate getBestResidentCell(
            RadioServiceContextManager.HstContext context,
            RadioServiceContextManager.HstContext.ResidentFreqInfo residentFreq,
            long nowMillis) {
        RadioServiceContextManager.HstContext.NeighborFreqInfo best = null;
        // A negative recorded bandwidth counts as 0, so it can only be raised by cell bandwidths.
        int bandwidth = Math.max(0, residentFreq.bandwidth);
        boolean hstFrequency = false;
        for (RadioServiceContextManager.HstContext.ResidentCellInfo residentCell
                : context.getResidentCellInfos()) {
            RadioServiceContextManager.HstContext.PcellInfo cellInfo =
                    residentCell == null ? null : residentCell.cellInfo;
            // Overlap test on closed intervals. Example: frequency span 1000–5000 and cell span
            // 4000–9000 overlap; a cell span 6000–9000 starts after 5000 and is skipped.
            if (cellInfo == null
                    || cellInfo.ratType != residentFreq.ratType
                    || cellInfo.freq != residentFreq.freq
                    || residentCell.endTimeMillis < residentFreq.startTimeMillis
                    || residentCell.startTimeMillis > residentFreq.endTimeMillis) {
                continue;
            }
            RadioServiceContextManager.HstContext.NeighborFreqInfo candidate =
                    new RadioServiceContextManager.HstContext.NeighborFreqInfo(
                            5,
                            cellInfo.ratType,
                            cellInfo.freq,
                            cellInfo.pci,
                            cellInfo.hstCell,
                            cellInfo.rsrp,
                            cellInfo.rsrq,
                            cellInfo.sinr,
                            residentCell.endTimeMillis);
            // Only recent, eligible cells may raise the bandwidth or set the HST flag.
            if (!isRecentNeighbor(candidate, nowMillis) || !isEligibleMeasurement(candidate)) {
                continue;
            }
            bandwidth = Math.max(bandwidth, cellInfo.bandwidth);
            hstFrequency |= cellInfo.hstCell;
            if (best == null || isStrongerCell(candidate, best)) {
                best = candidate;
            }
        }
        return best == null ? null : new ResidentFrequencyCandidate(best,
                getEvaluationRank(residentFreq.freqServiceEvaluation),
                bandwidth,
                hstFrequency);
    }

    /**
     * An update time in the future gives a negative age and is rejected, as is an age beyond the
     * neighbor window.
     */
    private boolean isRecentNeighbor(RadioServiceContextManager.HstContext.NeighborFreqInfo c,
            long nowMillis) {
        if (c == null) {
            return false;
        }
        long ageMillis = nowMillis - c.updateTimeMillis;
        return ageMillis >= 0L
                && ageMillis <= HstConfig.getLong(HstConfigContract.SCELL_NEIGHBOR_WINDOW);
    }

    /**
     * Ordering: eligible before ineligible, valid RSRP before invalid, higher RSRP, higher SINR
     * with invalid lowest, HST cell, then newer update. Example: RSRP -95 against -100 returns
     * true before SINR is looked at.
     */
    private boolean isStrongerCell(RadioServiceContextManager.HstContext.NeighborFreqInfo c,
            RadioServiceContextManager.HstContext.NeighborFreqInfo old) {
        boolean cEligible = isEligibleMeasurement(c);
        boolean oldEligible = isEligibleMeasurement(old);
        if (cEligible != oldEligible) {
            return cEligible;
        }
        boolean cRsrpValid = c.rsrp != INVALID_VALUE;
        boolean oldRsrpValid = old.rsrp != INVALID_VALUE;
        if (cRsrpValid != oldRsrpValid) {
            return cRsrpValid;
        }
        // When both RSRP values are invalid they are equal here and the comparison falls through
        // to SINR.
        if (c.rsrp != old.rsrp) {
            return c.rsrp > old.rsrp;
        }
        int cSinr = signalRank(c.sinr);
        int oldSinr = signalRank(old.sinr);
        if (cSinr != oldSinr) {
            return cSinr > oldSinr;
        }
        if (c.hstCell != old.hstCell) {
            return c.hstCell;
        }
        return c.updateTimeMillis > old.updateTimeMillis;
    }

    /**
     * Both thresholds are strict: an RSRP equal to the configured target fails.
     */
    private boolean isEligibleMeasurement(RadioServiceContextManager.HstContext.NeighborFreqInfo c) {
        return c != null
                && isSameRatAsPcell(c)
                && c.rsrp != INVALID_VALUE
                && c.sinr != INVALID_VALUE
                && c.rsrp > HstConfig.getInt(HstConfigContract.SCELL_TARGET_RSRP)
                && c.sinr > HstConfig.getInt(HstConfigContract.SCELL_TARGET_SINR);
    }

    /**
     * False while there is no primary cell, which makes every neighbor ineligible in that state.
     */
    private boolean isSameRatAsPcell(RadioServiceContextManager.HstContext.NeighborFreqInfo c) {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        return c != null && pcell != null && c.ratType == pcell.ratType;
    }

    /**
     * True when the entry itself is marked HST, or when a resident HST cell on the same RAT and
     * frequency ended within the neighbor window.
     */
    private boolean isHstFrequency(
            RadioServiceContextManager.HstContext.NeighborFreqInfo c,
            long nowMillis) {
        if (c == null || mLatestHstContext == null) {
            return false;
        }
        if (c.hstCell) {
            return true;
        }
        for (RadioServiceContextManager.HstContext.ResidentCellInfo residentCell
                : mLatestHstContext.getResidentCellInfos()) {
            RadioServiceContextManager.HstContext.PcellInfo cellInfo =
                    residentCell == null ? null : residentCell.cellInfo;
            if (cellInfo != null
                    && cellInfo.hstCell
                    && cellInfo.ratType == c.ratType
                    && cellInfo.freq == c.freq
                    && isRecentHistoryEndTime(residentCell.endTimeMillis, nowMillis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordering: lower candidate class, higher recent evaluation rank, higher RSRP, higher SINR,
     * HST frequency, newer update, and finally the lower frequency, which breaks every remaining
     * tie.
     */
    private boolean isPreferredCandidate(FrequencyCandidate candidate,
            FrequencyCandidate old,
            long nowMillis) {
        if (candidate.candidateClass != old.candidateClass) {
            return candidate.candidateClass < old.candidateClass;
        }
        // The rank is looked up again from the resident-frequency history on each comparison
        // rather than stored in the candidate.
        int candidateScore = getFrequencyEvaluationRank(candidate.neighbor.ratType,
                candidate.neighbor.freq, nowMillis);
        int oldScore = getFrequencyEvaluationRank(old.neighbor.ratType, old.neighbor.freq,
                nowMillis);
        if (candidateScore != oldScore) {
            return candidateScore > oldScore;
        }
        int cRsrp = signalRank(candidate.neighbor.rsrp);
        int oldRsrp = signalRank(old.neighbor.rsrp);
        if (cRsrp != oldRsrp) {
            return cRsrp > oldRsrp;
        }
        int cSinr = signalRank(candidate.neighbor.sinr);
        int oldSinr = signalRank(old.neighbor.sinr);
        if (cSinr != oldSinr) {
            return cSinr > oldSinr;
        }
        if (candidate.hstFrequency != old.hstFrequency) {
            return candidate.hstFrequency;
        }
        if (candidate.neighbor.updateTimeMillis != old.neighbor.updateTimeMillis) {
            return candidate.neighbor.updateTimeMillis > old.neighbor.updateTimeMillis;
        }
        return candidate.neighbor.freq < old.neighbor.freq;
    }

    /**
     * Ordering: higher evaluation rank, wider bandwidth, HST frequency, newer update, then the
     * lower frequency.
     */
    private boolean isPreferredResidentCandidate(ResidentFrequencyCandidate candidate,
            ResidentFrequencyCandidate old) {
        if (candidate.evaluationRank != old.evaluationRank) {
            return candidate.evaluationRank > old.evaluationRank;
        }
        if (candidate.bandwidth != old.bandwidth) {
            return candidate.bandwidth > old.bandwidth;
        }
        if (candidate.hstFrequency != old.hstFrequency) {
            return candidate.hstFrequency;
        }
        if (candidate.neighbor.updateTimeMillis != old.neighbor.updateTimeMillis) {
            return candidate.neighbor.updateTimeMillis > old.neighbor.updateTimeMillis;
        }
        return candidate.neighbor.freq < old.neighbor.freq;
    }

    /**
     * The parameter holds elapsedRealtime; entries past the aging period, or stamped later than
     * now, are removed.
     */
    private void pruneAttemptedFreqs(long nowMillis) {
        mAttemptedFreqTimes.entrySet().removeIf(entry ->
                nowMillis - entry.getValue() > HstConfig.getLong(HstConfigContract.SCELL_ATTEMPT_AGING)
                        || nowMillis < entry.getValue());
    }

    /**
     * Example: attempted at 5000 with an aging period of 60000: at 40000 the age is 35000, so it
     * counts as attempted; at 70000 the age is 65000, so it is free again.
     */
    private boolean isAttempted(int ratType, int freq, long nowMillis) {
        Long attemptedAt = mAttemptedFreqTimes.get(frequencyKey(ratType, freq));
        return attemptedAt != null
                && nowMillis >= attemptedAt
                && nowMillis - attemptedAt
                <= HstConfig.getLong(HstConfigContract.SCELL_ATTEMPT_AGING);
    }

    /**
     * Returns the rank of the recent history record with the latest end time on this RAT and
     * frequency, ignoring records ranked 0, and returns 0 when none qualifies. It reads
     * mLatestHstContext unguarded and is reached only through selectTargetNeighborFreq, which
     * checks it.
     */
    private int getFrequencyEvaluationRank(int ratType, int freq, long nowMillis) {
        int bestRank = 0;
        long bestEndMillis = Long.MIN_VALUE;
        List<RadioServiceContextManager.HstContext.ResidentFreqInfo> history =
                mLatestHstContext.getResidentFreqInfos();
        for (int i = history.size() - 1; i >= 0; i--) {
            RadioServiceContextManager.HstContext.ResidentFreqInfo c = history.get(i);
            if (c == null || c.ratType != ratType || c.freq != freq
                    || !isRecentHistoryEndTime(c.endTimeMillis, nowMillis)) {
                continue;
            }
            int evaluationRank = getEvaluationRank(c.freqServiceEvaluation);
            // The comparison is strict, so between records with equal end times the one found
            // first while walking backward, the later one in the list, is kept.
            if (evaluationRank > 0 && c.endTimeMillis > bestEndMillis) {
                bestEndMillis = c.endTimeMillis;
                bestRank = evaluationRank;
            }
        }
        return bestRank;
    }

    /**
     * A zero or negative end time never counts as recent.
     */
    private boolean isRecentHistoryEndTime(long endTimeMillis, long nowMillis) {
        long ageMillis = nowMillis - endTimeMillis;
        return endTimeMillis > 0L
                && ageMillis >= 0L
                && ageMillis <= HstConfig.getLong(HstConfigContract.SCELL_NEIGHBOR_WINDOW);
    }

    /**
     * Missing or level-0 evaluations rank 0, a bad one ranks 1, and levels 2, 1 and 4 rank 2, 3
     * and 4; any other level ranks 0.
     */
    private int getEvaluationRank(RadioServiceContextManager.HstContext.ServiceEvaluationInfo evaluation) {
        if (evaluation == null || evaluation.level == 0) {
            return 0;
        }
        if (evaluation.isBad()) {
            return 1;
        }
        if (evaluation.level == 2) {
            return 2;
        }
        if (evaluation.level == 1) {
            return 3;
        }
        if (evaluation.level == 4) {
            return 4;
        }
        return 0;
    }

    private boolean isBad(RadioServiceContextManager.HstContext.ServiceEvaluationInfo evaluation) {
        // A bad evaluation that is not fresh enough for a realtime decision does not count as bad.
        return evaluation != null && evaluation.isFreshForRealtimeDecision() && evaluation.isBad();
    }

    /**
     * Any primary cell on a RAT other than 6 passes this gate; RAT 6 needs a fresh bad evaluation.
     */
    private boolean isServingFrequencyBadForNr(
            RadioServiceContextManager.HstContext.PcellInfo pcell) {
        return pcell != null
                && (pcell.ratType != 6
                || isBad(pcell.freqServiceEvaluation));
    }

    /**
     * Reads the latest global context entry 113; only states 1 and 2 are kept, and anything else,
     * a missing entry or a payload of another type gives 0.
     */
    private int getQcDetectedHstState() {
        if (mContextManager == null) {
            return 0;
        }
        RadioServiceContextManager.ContextInfo contextInfo = mContextManager.getLatestInfo("global", 113);
        if (contextInfo == null
                || !(contextInfo.payload instanceof RadioServiceContextManager.QcHstStateInfo)) {
            return 0;
        }
        int state = ((RadioServiceContextManager.QcHstStateInfo) contextInfo.payload).state;
        if (state == 1 || state == 2) {
            return state;
        }
        return 0;
    }

    private boolean shouldUseDataStall(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int qcDetectedHstState) {
        if (pcell == null) {
            return false;
        }
        // The debug override forces data-stall mode for any RAT, before the RAT and QC-state check
        // below.
        if (HstDebugOverrides.isFrequencySwapDataStallEnabled(
                mContextManager.getApplicationContext())) {
            return true;
        }
        return pcell.ratType == 6 && qcDetectedHstState != 0;
    }

    /**
     * RAT 6 defers to the carrier policy for the slot, RAT 3 needs the LTE config flag equal to 1,
     * and every other RAT is refused.
     */
    private boolean isFrequencySwitchAllowed(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int slotId) {
        if (pcell == null) {
            return false;
        }
        if (pcell.ratType == 6) {
            return mCarrierPolicy.isNrFrequencySwitchAllowed(slotId);
        }
        return pcell.ratType == 3
                && HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_P0_ENABLED) == 1;
    }

    /**
     * Returns -3 for a missing primary cell, an empty target list, or a RAT with no enabled switch
     * path; the controller's code is returned otherwise, and only 0 counts as success for the
     * caller.
     */
    private int applyFrequencySwitch(int slotId,
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target) {
        if (pcell == null) {
            return -3;
        }
        ArrayList<int[]> freqList = buildFrequencyTargets(pcell, target);
        if (freqList.isEmpty()) {
            return -3;
        }
        FrequencySwitchController controller = FrequencySwitchController.getInstance();
        // The NR request takes its dwell and delay from config and uses NO_AUTO_RELEASE in two of
        // its argument positions.
        if (pcell.ratType == 6) {
            return controller.applyNrFrequencySwitch(getFrequencySwitchOwner(),
                    slotId,
                    freqList,
                    HstConfig.getInt(HstConfigContract.SCELL_NR_LTE_DWELL),
                    NO_AUTO_RELEASE,
                    HstConfig.getLong(HstConfigContract.SCELL_NR_DIRECT_DELAY),
                    NO_AUTO_RELEASE);
        }
        if (pcell.ratType == 3
                && HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_P0_ENABLED) == 1) {
            return controller.applyLteFrequencySwitch(getFrequencySwitchOwner(),
                    slotId,
                    freqList,
                    HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_MAX_HOLD));
        }
        return -3;
    }

    /**
     * Any data slot other than 0 or 1, including a missing context manager, becomes INVALID_SLOT.
     */
    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int dataSlotId = mContextManager.getCurrentDataSlotId();
        return dataSlotId == 0 || dataSlotId == 1 ? dataSlotId : INVALID_SLOT;
    }

    /**
     * Builds at most one entry of the form {sysMode, target frequency, MCC, MNC}. Example: RAT 6,
     * target 504990, MCC 123, MNC 45 gives {6, 504990, 123, 45}; an unknown RAT or a non-positive
     * target gives an empty list.
     */
    private ArrayList<int[]> buildFrequencyTargets(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target) {
        ArrayList<int[]> freqList = new ArrayList<>();
        int sysMode = toNflSysMode(pcell.ratType);
        if (sysMode != INVALID_VALUE && target != null && target.freq > 0) {
            freqList.add(new int[]{sysMode, target.freq, sanitizePlmn(pcell.mcc),
                    sanitizePlmn(pcell.mnc)});
        }
        return freqList;
    }

    /**
     * Active from the failed attempt's start for the configured penalty. Example: start 10000,
     * penalty 60000: active at 50000, over at 70000, and a clock earlier than the start also ends
     * it.
     */
    private boolean isFailurePenaltyActive(int slotId, long nowMillis) {
        if (slotId != 0 && slotId != 1) {
            return false;
        }
        long lastFailedStartMillis = mLastFailedAttemptStartMillis[slotId];
        return lastFailedStartMillis != NO_FAILED_ATTEMPT
                && nowMillis >= lastFailedStartMillis
                && nowMillis - lastFailedStartMillis
                < HstConfig.getLong(HstConfigContract.SCELL_FAILURE_PENALTY);
    }

    /**
     * The penalty is counted from the attempt start, not from the timeout, so part of it has
     * already passed when the timeout fires; nothing is recorded without a valid slot and a
     * nonzero start.
     */
    private void recordFailedAttempt() {
        if ((mAttemptSlot == 0 || mAttemptSlot == 1) && mEnterStartMillis > 0L) {
            mLastFailedAttemptStartMillis[mAttemptSlot] = mEnterStartMillis;
            long penaltyMillis = HstConfig.getLong(HstConfigContract.SCELL_FAILURE_PENALTY);
            Log.i(TAG, "frequency switch failure penalty started, slot="
                    + mAttemptSlot
                    + ", attemptStartElapsed=" + mEnterStartMillis
                    + ", penaltyMs=" + penaltyMillis);
        }
    }

    /**
     * Returns every swap field to its idle value; called on apply failure and on every switch
     * close.
     */
    private void clearSwapRecord() {
        mSourceFreq = INVALID_VALUE;
        mTargetFreq = INVALID_VALUE;
        mTargetRat = 0;
        mEnterStartMillis = 0L;
        mAttemptSlot = INVALID_SLOT;
        mActiveMode = MODE_NONE;
        mQcDetectedHstState = 0;
        mTargetReached = false;
    }

    /**
     * Publishes the attempt and its result as an "hst" context update of type 104 for the slot;
     * the frequencies come from the swap record, so it must run after NoneAction fills that
     * record.
     */
    private void emitSwapAction(RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target,
            int slotId,
            int result) {
        if (mContextManager == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TRIGGER, "eligible_unattempted_inter_frequency_target");
        bundle.putInt(EXTRA_SOURCE_FREQ, mSourceFreq);
        bundle.putInt(EXTRA_TARGET_FREQ, mTargetFreq);
        bundle.putInt(EXTRA_TARGET_PCI, target.pci);
        bundle.putInt("serving_pci", pcell.pci);
        bundle.putInt("serving_rsrp", pcell.rsrp);
        bundle.putInt("serving_rsrq", pcell.rsrq);
        bundle.putInt("serving_sinr", pcell.sinr);
        bundle.putInt("target_rsrp", target.rsrp);
        bundle.putInt("target_rsrq", target.rsrq);
        bundle.putInt("target_sinr", target.sinr);
        bundle.putInt("qc_detected_hst_state", mQcDetectedHstState);
        bundle.putBoolean("data_self_healing", mActiveMode == MODE_DATA_STALL);
        bundle.putInt(EXTRA_SLOT_ID, slotId);
        bundle.putInt(EXTRA_INTERFACE_RESULT, result);
        bundle.putString(EXTRA_INTERFACE_RESULT_DESC,
                FrequencySwitchController.resultToString(result));
        bundle.putInt(EXTRA_ACTION_TYPE, ACTION_SCELL_FREQUENCY_SWAP);
        bundle.putString(EXTRA_STRATEGY_NAME, getName());
        bundle.putString(EXTRA_REASON, "eligible_unattempted_inter_frequency_target");
        bundle.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        mContextManager.updateContext("hst",
                104,
                bundle,
                slotId,
                "eligible_unattempted_inter_frequency_target");
    }

    // RAT type in the high 32 bits, frequency in the low 32 bits.
    private static long frequencyKey(int ratType, int freq) {
        // Masking stops a negative frequency from sign-extending into the RAT bits. Example: RAT 6
        // with frequency 100 gives (6 << 32) | 100.
        return ((long) ratType << 32) | (freq & 0xffffffffL);
    }

    /**
     * MCC and MNC values outside 0–999 are sent as 0; for example 1000 becomes 0 and 45 stays 45.
     */
    private static int sanitizePlmn(int plmn) {
        return plmn < 0 || plmn > 999 ? 0 : plmn;
    }

    private static int signalRank(int value) {
        // Maps the invalid sentinel to the smallest int so it ranks below every real reading; for
        // example a SINR of -5 beats an invalid one.
        return value == INVALID_VALUE ? Integer.MIN_VALUE : value;
    }

    /**
     * RAT 3 maps to system mode 4 and RAT 6 to 6; any other RAT gives INVALID_VALUE, which leaves
     * the target list empty.
     */
    private static int toNflSysMode(int ratType) {
        if (ratType == 3) {
            return 4;
        }
        if (ratType == 6) {
            return 6;
        }
        return INVALID_VALUE;
    }

    /**
     * A merged base candidate: the chosen measurement, the class used first in
     * isPreferredCandidate, and whether the frequency counts as HST.
     */
    private static final class FrequencyCandidate {
        final RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor;
        final int candidateClass;
        final boolean hstFrequency;

        FrequencyCandidate(
                RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor,
                int candidateClass,
                boolean hstFrequency) {
            this.neighbor = neighbor;
            this.candidateClass = candidateClass;
            this.hstFrequency = hstFrequency;
        }
    }

    /**
     * A cached resident-frequency choice: the synthetic neighbor of the best resident cell, the
     * evaluation rank of the frequency, the widest eligible bandwidth, and whether any eligible
     * cell was an HST cell.
     */
    private static final class ResidentFrequencyCandidate {
        final RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor;
        final int evaluationRank;
        final int bandwidth;
        final boolean hstFrequency;

        ResidentFrequencyCandidate(
                RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor,
                int evaluationRank,
                int bandwidth,
                boolean hstFrequency) {
            this.neighbor = neighbor;
            this.evaluationRank = evaluationRank;
            this.bandwidth = bandwidth;
            this.hstFrequency = hstFrequency;
        }
    }
}
