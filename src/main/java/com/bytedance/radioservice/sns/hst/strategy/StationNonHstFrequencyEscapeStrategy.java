/*
 * Decides when a non-HST station should leave a serving frequency whose service evaluation is
 * freshly bad, and drives the escape to a strong same-RAT neighbor frequency. Each scheduler event
 * of one type replaces the cached context and refreshes a per-frequency cache of recent neighbors.
 * The cache feeds target selection for both the resource claim and the actual attempt. NoneAction
 * starts either a data stall attempt or a direct frequency switch, alternating between them on NR.
 * EnterAction then watches the serving cell until it reaches the target, returns to the source or
 * times out. Each outcome is reported through the context manager as a Bundle.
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
 * Frequency-bad escape for non-HST stations.
 *
 * When the serving frequency has resided long enough and its service evaluation
 * is freshly bad, this strategy moves to a strong neighbor frequency of the same
 * RAT, on NR alternating data stall and frequency-switch attempts.
 */
public final class StationNonHstFrequencyEscapeStrategy extends FrequencySwapStrategy {
    private static final String TAG = "StationNonHstFrequencyEscapeStrategy";
    private static final int INVALID_SLOT = -1;
    /**
     * Sentinel for unset frequencies and for missing measurements such as rsrp, sinr and pci; it
     * is also what toNflSysMode returns for an unsupported RAT.
     */
    private static final int INVALID_VALUE = Integer.MAX_VALUE;

    private static final String EXTRA_TARGET_FREQ = "target_freq";
    private static final String EXTRA_SOURCE_FREQ = "source_freq";
    private static final String EXTRA_TARGET_PCI = "target_pci";
    private static final String EXTRA_DATA_SELF_HEALING = "data_self_healing";
    private static final String EXTRA_SLOT_ID = "slot_id";
    private static final String EXTRA_INTERFACE_RESULT = "interface_result";
    private static final String EXTRA_INTERFACE_RESULT_DESC = "interface_result_desc";
    private static final String EXTRA_ACTION_TYPE = "action_type";
    private static final String EXTRA_STRATEGY_NAME = "strategy_name";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_TRIGGER = "trigger";
    private static final String EXTRA_TIMESTAMP_MILLIS = "timestamp_millis";
    private static final int ACTION_STATION_NON_HST_FREQ_ESCAPE = 6;

    /**
     * Attempt modes: MODE_NONE means no attempt is active, and the other two values name which
     * path the current or next attempt uses.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DATA_STALL = 1;
    private static final int MODE_FREQUENCY_SWITCH = 2;
    /**
     * Passed to the frequency switch controller for both auto-release arguments on the NR path.
     */
    private static final int NO_AUTO_RELEASE = 0;

    private final RadioServiceContextManager mContextManager;
    private final HstNrFrequencySwitchCarrierPolicy mCarrierPolicy;
    /**
     * Owns the data stall side of an attempt. It is cleared on failure, timeout or stop, and aged
     * instead of cleared after a data stall attempt that reached its target.
     */
    private final HstDataStallEscapeController mDataStallController = new HstDataStallEscapeController();

    /**
     * The last context delivered by onEvent. Most checks treat null as "cannot trigger", and it is
     * set back to null when the swap stops.
     */
    private RadioServiceContextManager.HstContext mLatestHstContext;
    /**
     * mSourceFreq, mTargetFreq and mTargetRat describe the attempt in progress; emitEscapeAction
     * reads them, so they must be set before it is called and are reset by clearEscapeRecord.
     */
    private int mSourceFreq = INVALID_VALUE;
    private int mTargetFreq = INVALID_VALUE;
    private int mTargetRat = 0;
    /**
     * elapsedRealtime when the attempt entered; EnterAction measures the enter timeout from it.
     */
    private long mEnterStartMillis;
    /**
     * Set once the serving cell is seen off the source frequency during a data stall attempt, so
     * that a later return to the source can be told apart from never having left.
     */
    private boolean mLeftSourceFrequency;
    private boolean mTargetReached;
    private boolean mReturnedToSourceBeforeTarget;
    /**
     * Next path to try. Success of one path flips it to the other, a failed apply leaves it
     * unchanged so the same path is retried, and only a swap stop resets it to data stall.
     */
    private int mNextAttemptMode = MODE_DATA_STALL;
    private int mActiveAttemptMode = MODE_NONE;

    /**
     * Best recent neighbor cell per frequency, keyed by frequencyKey(rat, freq). Entries older
     * than the neighbor window are evicted on every refresh.
     */
    private final Map<Long, RadioServiceContextManager.HstContext.NeighborFreqInfo> mRecentBestNeighborByFreq =
            new HashMap<>();
    /**
     * elapsedRealtime of each frequency-switch attempt, keyed like the neighbor cache. A recorded
     * frequency is skipped as a target until the attempt aging period passes.
     */
    private final Map<Long, Long> mAttemptedFreqTimes = new HashMap<>();

    /**
     * Uses a default carrier policy built with a null argument.
     */
    public StationNonHstFrequencyEscapeStrategy(RadioServiceContextManager contextManager) {
        this(contextManager, new HstNrFrequencySwitchCarrierPolicy(null));
    }

    public StationNonHstFrequencyEscapeStrategy(RadioServiceContextManager contextManager,
            HstNrFrequencySwitchCarrierPolicy carrierPolicy) {
        super("StationNonHstFrequencyEscapeStrategy");
        this.mContextManager = contextManager;
        // A null policy is replaced with the same default, so mCarrierPolicy is never null.
        this.mCarrierPolicy = carrierPolicy == null
                ? new HstNrFrequencySwitchCarrierPolicy(null)
                : carrierPolicy;

        // Registers one action per scheduler state: NoneAction starts attempts, EnterAction
        // watches for arrival and RunAction handles the running state.
        addNoneAction(new NoneAction());
        addEnterAction(new EnterAction());
        addRunAction(new RunAction());
    }

    /**
     * Requests a claim only when an escape could start now and a target exists.
     * selectTargetNeighborFreq also refreshes the neighbor cache and prunes attempt stamps, so
     * this query changes state.
     */
    @Override
    protected HstSchedule.ResourceClaim onGetRequestedResourceClaim() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        int slotId = getCurrentDataSlotId();
        if (!canTriggerStationFrequencyEscape(pcell, slotId)
                || selectTargetNeighborFreq(pcell.freq) == null) {
            return null;
        }
        // The claim is built from the MODE_FREQUENCY_SWITCH value, the data slot and the
        // base-class priority, whichever path the next attempt takes.
        return new HstSchedule.ResourceClaim(MODE_FREQUENCY_SWITCH, slotId, getFrequencySwitchPriority());
    }

    /**
     * Only events of type 9 carrying an HstContext update state; any other event or payload is
     * ignored.
     */
    @Override
    protected void onEvent(HstSchedule.Event event) {
        if (event.getType() != 9) {
            return;
        }
        Object payload = event.getPayload();
        if (!(payload instanceof RadioServiceContextManager.HstContext)) {
            return;
        }

        mLatestHstContext = (RadioServiceContextManager.HstContext) payload;
        // The context must be stored first, because the refresh filters neighbors by the RAT of
        // this context's pcell.
        updateRecentNeighborFreqs(mLatestHstContext, System.currentTimeMillis());
    }

    /**
     * Runs when the switch window closes. It decides whether the data stall controller keeps aged
     * dubious windows or is fully cleared, then always resets the attempt record while keeping
     * mNextAttemptMode.
     */
    @Override
    protected void onFrequencySwitchClosed(boolean allowed) {
        // After a data stall attempt that reached the target or came back to the
        // source, the dubious windows are aged instead of cleared.
        boolean calledBack = mReturnedToSourceBeforeTarget
                && HstConfig.getInt(HstConfigContract.STATION_FREQ_CLEAR_DUBIOUS_ON_SOURCE_RETURN) == 0;
        // Aging needs all of: the window closed with allowed set, the active attempt was a data
        // stall, and the target was reached or the source return is counted. Every other
        // combination, including any frequency-switch attempt, clears the controller.
        if (allowed && mActiveAttemptMode == MODE_DATA_STALL
                && (mTargetReached || calledBack)) {
            String reason = mTargetReached ? "station_target_frequency_reached" : "station_returned_to_source";
            mDataStallController.ageDubiousAfterFrequencySwitchClosed(
                    getCurrentDataSlotId(),
                    reason,
                    HstConfig.getLong(HstConfigContract.STATION_FREQ_DUBIOUS_AGING));
        } else {
            mDataStallController.clear(getCurrentDataSlotId(), "station_frequency_switch_closed", false);
        }
        clearEscapeRecord();
    }

    /**
     * Full reset for a scene stop. Dropping the context makes every trigger check fail until the
     * next context event, and the next attempt starts with a data stall again. The neighbor cache
     * and attempt stamps are kept.
     */
    @Override
    protected void onFrequencySwapStopped() {
        mDataStallController.clear(getCurrentDataSlotId(), "station_scene_stop", true);
        mLatestHstContext = null;
        mNextAttemptMode = MODE_DATA_STALL;
    }

    /**
     * Checks the trigger conditions one by one in the order canTriggerStationFrequencyEscape uses,
     * adding an explicit RAT check, and returns a label for the first one that fails.
     */
    @Override
    protected String getNotEnteredReasonForDiagnostics() {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        if (pcell == null || mLatestHstContext == null) {
            return "no_valid_pcell";
        }
        int slotId = getCurrentDataSlotId();
        if (slotId == INVALID_SLOT) {
            return "invalid_dds_slot";
        }
        // RATs 6 and 3 are the only ones with a switch path; isFrequencySwitchAllowed rejects any
        // other.
        if (pcell.ratType != 6
                && pcell.ratType != 3) {
            return "unsupported_rat";
        }
        long residenceMillis = mLatestHstContext.getCurrentFreqResidenceMillis(System.currentTimeMillis());
        if (residenceMillis < HstConfig.getLong(HstConfigContract.STATION_FREQ_RESIDENCE)) {
            return "frequency_residence_below_threshold";
        }
        if (!isBad(pcell.freqServiceEvaluation)) {
            return "frequency_service_not_bad_or_stale";
        }
        // For RAT 3 the only gate is the LTE config flag; for RAT 6 it is the carrier policy for
        // this slot.
        if (!isFrequencySwitchAllowed(pcell, slotId)) {
            if (pcell.ratType == 3) {
                return "lte_frequency_switch_p0_disabled";
            }
            return "carrier_disallows_nr_frequency_switch";
        }
        RadioServiceContextManager.HstContext.NeighborFreqInfo target =
                selectTargetNeighborFreq(pcell.freq);
        if (target == null) {
            return "no_eligible_neighbor_frequency";
        }
        // Every condition holds, so only a scheduler trigger is missing.
        return "waiting_for_trigger_event";
    }

    private RadioServiceContextManager.HstContext.PcellInfo getCurrentPcellInfo() {
        return mLatestHstContext == null ? null : mLatestHstContext.getPcellInfo();
    }

    /**
     * True only when there is a pcell and context, a valid slot, residence on the current
     * frequency of at least the configured threshold, a fresh bad evaluation and a permitted
     * switch. Example: threshold 30000 ms and residence 29999 ms gives false.
     */
    private boolean canTriggerStationFrequencyEscape(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int slotId) {
        long now = System.currentTimeMillis();
        return pcell != null
                && mLatestHstContext != null
                && slotId != INVALID_SLOT
                && mLatestHstContext.getCurrentFreqResidenceMillis(now)
                        >= HstConfig.getLong(HstConfigContract.STATION_FREQ_RESIDENCE)
                && isBad(pcell.freqServiceEvaluation)
                && isFrequencySwitchAllowed(pcell, slotId);
    }

    /**
     * Chooses the best eligible neighbor frequency other than sourceFreq, or null. It refreshes
     * the neighbor cache from the current context and drops stale attempt stamps before scanning.
     */
    private RadioServiceContextManager.HstContext.NeighborFreqInfo selectTargetNeighborFreq(
            int sourceFreq) {
        if (mLatestHstContext == null) {
            return null;
        }
        RadioServiceContextManager.HstContext.PcellInfo pcell =
                mLatestHstContext.getPcellInfo();
        if (pcell == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        updateRecentNeighborFreqs(mLatestHstContext, now);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        pruneAttemptedFreqs(elapsedRealtime);

        FrequencyCandidate best = null;
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo info :
                mRecentBestNeighborByFreq.values()) {
            // Thresholds are strict: with a target rsrp of -110, a neighbor at -110 is skipped and
            // one at -109 passes. Frequencies switched to within the aging period are skipped as
            // well.
            if (info == null
                    || info.ratType != pcell.ratType
                    || info.freq == sourceFreq
                    || info.rsrp == INVALID_VALUE
                    || info.sinr == INVALID_VALUE
                    || isAttempted(info.ratType, info.freq, elapsedRealtime)
                    || info.rsrp <= HstConfig.getInt(HstConfigContract.STATION_FREQ_TARGET_RSRP)
                    || info.sinr <= HstConfig.getInt(HstConfigContract.STATION_FREQ_TARGET_SINR)) {
                continue;
            }
            FrequencyCandidate candidate = new FrequencyCandidate(info, isHstFrequency(info));
            // The first survivor becomes best, and each later one replaces it only if
            // isPreferredCandidate ranks it higher, so the order of map iteration does not change
            // the result.
            if (best == null || isPreferredCandidate(candidate, best, elapsedRealtime)) {
                best = candidate;
            }
        }
        return best == null ? null : best.info;
    }

    /**
     * Evicts stale entries, then merges the context's neighbors, keeping per frequency whichever
     * cell isStrongerCell prefers. Eviction runs even when hstContext is null.
     */
    private void updateRecentNeighborFreqs(
            RadioServiceContextManager.HstContext hstContext,
            long now) {
        mRecentBestNeighborByFreq.entrySet().removeIf(entry ->
                !isRecentNeighbor(entry.getValue(), now));
        if (hstContext == null) {
            return;
        }
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo info :
                hstContext.getNeighborFreqInfos()) {
            // Neighbors with a non-positive frequency, a RAT other than the current pcell's, or an
            // update outside the window are not stored.
            if (info == null || info.freq <= 0 || !isSameRatAsPcell(info)
                    || !isRecentNeighbor(info, now)) {
                continue;
            }
            long key = frequencyKey(info.ratType, info.freq);
            RadioServiceContextManager.HstContext.NeighborFreqInfo existing =
                    mRecentBestNeighborByFreq.get(key);
            // On a full tie isStrongerCell returns false, so the stored entry is kept.
            if (existing == null || isStrongerCell(info, existing)) {
                mRecentBestNeighborByFreq.put(key, info);
            }
        }
    }

    /**
     * Uses wall-clock time. A timestamp in the future gives a negative age and is rejected.
     * Example: window 5000, now 10000, update 4000 gives age 6000, so the neighbor is not recent.
     */
    private boolean isRecentNeighbor(
            RadioServiceContextManager.HstContext.NeighborFreqInfo info,
            long now) {
        if (info == null) {
            return false;
        }
        long ageMillis = now - info.updateTimeMillis;
        return ageMillis >= 0
                && ageMillis <= HstConfig.getLong(HstConfigContract.STATION_FREQ_NEIGHBOR_WINDOW);
    }

    /**
     * Cell order for the cache: measurements that pass the target thresholds come first, then HST
     * cells, then higher rsrp, higher sinr and the newer update.
     */
    private boolean isStrongerCell(
            RadioServiceContextManager.HstContext.NeighborFreqInfo left,
            RadioServiceContextManager.HstContext.NeighborFreqInfo right) {
        boolean leftEligible = isEligibleMeasurement(left);
        boolean rightEligible = isEligibleMeasurement(right);
        if (leftEligible != rightEligible) {
            return leftEligible;
        }
        boolean leftHst = isHstFrequency(left);
        boolean rightHst = isHstFrequency(right);
        if (leftHst != rightHst) {
            return leftHst;
        }
        if (left.rsrp != right.rsrp) {
            return left.rsrp > right.rsrp;
        }
        if (left.sinr != right.sinr) {
            return left.sinr > right.sinr;
        }
        // When left and right tie on everything, this returns false.
        return left.updateTimeMillis > right.updateTimeMillis;
    }

    /**
     * The same checks the target filter in selectTargetNeighborFreq applies, apart from the
     * source-frequency and attempt checks.
     */
    private boolean isEligibleMeasurement(
            RadioServiceContextManager.HstContext.NeighborFreqInfo info) {
        return info != null
                && isSameRatAsPcell(info)
                && info.rsrp != INVALID_VALUE
                && info.sinr != INVALID_VALUE
                && info.rsrp > HstConfig.getInt(HstConfigContract.STATION_FREQ_TARGET_RSRP)
                && info.sinr > HstConfig.getInt(HstConfigContract.STATION_FREQ_TARGET_SINR);
    }

    /**
     * False when there is no pcell, so with no context the cache refresh adds nothing.
     */
    private boolean isSameRatAsPcell(
            RadioServiceContextManager.HstContext.NeighborFreqInfo info) {
        RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
        return info != null && pcell != null && info.ratType == pcell.ratType;
    }

    /**
     * A neighbor counts as HST when its own flag is set or the context marks its frequency as HST;
     * without a context it never does.
     */
    private boolean isHstFrequency(
            RadioServiceContextManager.HstContext.NeighborFreqInfo info) {
        return info != null
                && mLatestHstContext != null
                && (info.hstCell
                        || mLatestHstContext.isHstFrequency(info.ratType, info.freq));
    }

    /**
     * Order for targets: a higher resident evaluation rank first, then HST frequency, rsrp, sinr
     * and newer update, with the lower frequency number as the final tie-break so that ties
     * resolve the same way each time.
     */
    private boolean isPreferredCandidate(
            FrequencyCandidate left,
            FrequencyCandidate right,
            long now) {
        // A frequency with no resident record ranks 0, below one rated bad (rank 1).
        int leftRank = getFrequencyEvaluationRank(
                left.info.ratType, left.info.freq);
        int rightRank = getFrequencyEvaluationRank(
                right.info.ratType, right.info.freq);
        if (leftRank != rightRank) {
            return leftRank > rightRank;
        }
        if (left.hstFrequency != right.hstFrequency) {
            return left.hstFrequency;
        }
        if (left.info.rsrp != right.info.rsrp) {
            return left.info.rsrp > right.info.rsrp;
        }
        if (left.info.sinr != right.info.sinr) {
            return left.info.sinr > right.info.sinr;
        }
        if (left.info.updateTimeMillis != right.info.updateTimeMillis) {
            return left.info.updateTimeMillis > right.info.updateTimeMillis;
        }
        return left.info.freq < right.info.freq;
    }

    /**
     * Removes stamps older than the aging period, and also any stamp later than now. Example:
     * aging 60000, stamp 1000 and now 62000 gives age 61000, so the entry is removed.
     */
    private void pruneAttemptedFreqs(long now) {
        long agingMillis = HstConfig.getLong(HstConfigContract.STATION_FREQ_ATTEMPT_AGING);
        mAttemptedFreqTimes.entrySet().removeIf(entry -> {
            long ageMillis = now - entry.getValue();
            return ageMillis > agingMillis || now < entry.getValue();
        });
    }

    /**
     * Same window as pruneAttemptedFreqs, inclusive at the boundary: an age equal to the aging
     * period still counts as attempted.
     */
    private boolean isAttempted(int rat, int freq, long now) {
        Long attemptTime = mAttemptedFreqTimes.get(frequencyKey(rat, freq));
        return attemptTime != null
                && now >= attemptTime
                && now - attemptTime <= HstConfig.getLong(HstConfigContract.STATION_FREQ_ATTEMPT_AGING);
    }

    /**
     * A bad evaluation that is not fresh for realtime decisions does not count.
     */
    private boolean isBad(RadioServiceContextManager.HstContext.ServiceEvaluationInfo info) {
        return info != null
                && info.isFreshForRealtimeDecision()
                && info.isBad();
    }

    /**
     * Requires mLatestHstContext to be non-null; its only caller checks this. The list is scanned
     * from the end, so the last matching resident entry decides the rank.
     */
    private int getFrequencyEvaluationRank(int ratType, int freq) {
        List<RadioServiceContextManager.HstContext.ResidentFreqInfo> residents =
                mLatestHstContext.getResidentFreqInfos();
        for (int i = residents.size() - 1; i >= 0; i--) {
            RadioServiceContextManager.HstContext.ResidentFreqInfo resident = residents.get(i);
            if (resident != null
                    && resident.ratType == ratType
                    && resident.freq == freq) {
                return getEvaluationRank(resident.freqServiceEvaluation);
            }
        }
        return 0;
    }

    /**
     * Maps an evaluation to an ascending preference: none or level 0 gives 0, bad gives 1, level 2
     * gives 2, level 1 gives 3, level 4 gives 4 and any other level gives 0. isBad is checked
     * before the level, so a bad evaluation ranks 1 whatever its level.
     */
    private int getEvaluationRank(
            RadioServiceContextManager.HstContext.ServiceEvaluationInfo info) {
        if (info == null || info.level == 0) {
            return 0;
        }
        if (info.isBad()) {
            return 1;
        }
        if (info.level == 2) {
            return 2;
        }
        if (info.level == 1) {
            return 3;
        }
        if (info.level == 4) {
            return 4;
        }
        return 0;
    }

    private boolean isFrequencySwitchAllowed(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            int slotId) {
        if (pcell == null) {
            return false;
        }
        if (pcell.ratType == 6) {
            return mCarrierPolicy.isNrFrequencySwitchAllowed(slotId);
        }
        // Any RAT other than 6 or 3 is never allowed to switch.
        return pcell.ratType == 3
                && HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_P0_ENABLED) == 1;
    }

    /**
     * Sends a one-entry target list to the controller through the NR or the LTE call and returns
     * its result code. It returns -3 without calling the controller when there is no pcell, no
     * usable target or no enabled path.
     */
    private int applyFrequencySwitch(
            int slotId,
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target) {
        if (pcell == null) {
            return -3;
        }
        ArrayList<int[]> targets = buildFrequencyTargets(pcell, target);
        if (targets.isEmpty()) {
            return -3;
        }

        FrequencySwitchController controller = FrequencySwitchController.getInstance();
        // NR passes the LTE dwell and direct-delay settings with auto-release disabled in both
        // positions.
        if (pcell.ratType == 6) {
            return controller.applyNrFrequencySwitch(
                    getFrequencySwitchOwner(),
                    slotId,
                    targets,
                    HstConfig.getInt(HstConfigContract.STATION_FREQ_NR_LTE_DWELL),
                    NO_AUTO_RELEASE,
                    HstConfig.getLong(HstConfigContract.STATION_FREQ_NR_DIRECT_DELAY),
                    NO_AUTO_RELEASE);
        }
        // The LTE flag is checked again here, as isFrequencySwitchAllowed does, so this path also
        // refuses when the flag is off.
        if (pcell.ratType == 3
                && HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_P0_ENABLED) == 1) {
            return controller.applyLteFrequencySwitch(
                    getFrequencySwitchOwner(),
                    slotId,
                    targets,
                    HstConfig.getInt(HstConfigContract.LTE_FREQUENCY_SWITCH_MAX_HOLD));
        }
        return -3;
    }

    /**
     * Only slots 0 and 1 are accepted; any other value, or a missing context manager, gives
     * INVALID_SLOT.
     */
    private int getCurrentDataSlotId() {
        if (mContextManager == null) {
            return INVALID_SLOT;
        }
        int slotId = mContextManager.getCurrentDataSlotId();
        return (slotId == 0 || slotId == 1) ? slotId : INVALID_SLOT;
    }

    /**
     * Builds at most one row in the form {sys mode, target freq, mcc, mnc}. The list is empty for
     * an unsupported RAT, a null target or a non-positive frequency.
     */
    private ArrayList<int[]> buildFrequencyTargets(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target) {
        ArrayList<int[]> targets = new ArrayList<>();
        int nflSysMode = toNflSysMode(pcell.ratType);
        if (nflSysMode == INVALID_VALUE
                || target == null
                || target.freq <= 0) {
            return targets;
        }
        targets.add(new int[] {
                nflSysMode,
                target.freq,
                sanitizePlmn(pcell.mcc),
                sanitizePlmn(pcell.mnc)
        });
        return targets;
    }

    /**
     * Packs the RAT into the high 32 bits and the frequency into the low 32 bits. The mask stops a
     * negative frequency from sign-extending into the RAT bits. Example: rat 3, freq 1650 gives 3
     * * 4294967296 + 1650 = 12884903538.
     */
    private long frequencyKey(int ratType, int freq) {
        return (((long) ratType) << 32) | (freq & 0xFFFFFFFFL);
    }

    /**
     * Values outside 0..999 become 0; for example -1 gives 0, while 460 is kept.
     */
    private int sanitizePlmn(int value) {
        return (value >= 0 && value <= 999) ? value : 0;
    }

    /**
     * Maps RAT 3 to 4 and RAT 6 to 6; any other RAT gives INVALID_VALUE, which leaves the target
     * list empty.
     */
    private int toNflSysMode(int ratType) {
        if (ratType == 3) {
            return 4;
        }
        if (ratType == 6) {
            return 6;
        }
        return INVALID_VALUE;
    }

    /**
     * Resets the per-attempt record but leaves mNextAttemptMode, so the alternation between paths
     * carries over to the next trigger.
     */
    private void clearEscapeRecord() {
        mSourceFreq = INVALID_VALUE;
        mTargetFreq = INVALID_VALUE;
        mTargetRat = 0;
        mEnterStartMillis = 0L;
        mActiveAttemptMode = MODE_NONE;
        mLeftSourceFrequency = false;
        mTargetReached = false;
        mReturnedToSourceBeforeTarget = false;
    }

    /**
     * Publishes one escape attempt, successful or not, as a Bundle through the context manager. It
     * dereferences pcell, and every caller passes a non-null one. Target measurements fall back to
     * INVALID_VALUE when target is null.
     */
    private void emitEscapeAction(
            RadioServiceContextManager.HstContext.PcellInfo pcell,
            RadioServiceContextManager.HstContext.NeighborFreqInfo target,
            int slotId,
            int resultCode,
            String reason) {
        if (mContextManager == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString(EXTRA_TRIGGER, "station_freq_bad_escape_non_hst");
        // Source and target come from the attempt record and not from the arguments, so this must
        // run before clearEscapeRecord.
        data.putInt(EXTRA_SOURCE_FREQ, mSourceFreq);
        data.putInt(EXTRA_TARGET_FREQ, mTargetFreq);
        data.putInt(EXTRA_TARGET_PCI,
                target == null ? INVALID_VALUE : target.pci);
        // data_self_healing is true exactly when the active attempt is a data stall.
        data.putBoolean(EXTRA_DATA_SELF_HEALING, mActiveAttemptMode == MODE_DATA_STALL);
        data.putBoolean("serving_hst_cell", pcell.hstCell);
        data.putInt("serving_pci", pcell.pci);
        data.putInt("serving_rsrp", pcell.rsrp);
        data.putInt("serving_rsrq", pcell.rsrq);
        data.putInt("serving_sinr", pcell.sinr);
        data.putInt("target_rsrp",
                target == null ? INVALID_VALUE : target.rsrp);
        data.putInt("target_rsrq",
                target == null ? INVALID_VALUE : target.rsrq);
        data.putInt("target_sinr",
                target == null ? INVALID_VALUE : target.sinr);

        data.putInt(EXTRA_SLOT_ID, slotId);
        data.putInt(EXTRA_INTERFACE_RESULT, resultCode);
        data.putString(EXTRA_INTERFACE_RESULT_DESC, resultToString(resultCode));
        data.putInt(EXTRA_ACTION_TYPE, ACTION_STATION_NON_HST_FREQ_ESCAPE);
        data.putString(EXTRA_STRATEGY_NAME, getName());
        data.putString(EXTRA_REASON, reason);
        data.putLong(EXTRA_TIMESTAMP_MILLIS, System.currentTimeMillis());
        // The same reason string goes into the Bundle and is also passed as the last argument.
        mContextManager.updateContext(
                "hst",
                104,
                data,
                slotId,
                reason);
    }

    private String resultToString(int resultCode) {
        return FrequencySwitchController.resultToString(resultCode);
    }

    /**
     * Pairs a neighbor with its HST flag, computed once, so comparisons do not query the context
     * again.
     */
    private static final class FrequencyCandidate {
        final RadioServiceContextManager.HstContext.NeighborFreqInfo info;
        final boolean hstFrequency;

        FrequencyCandidate(
                RadioServiceContextManager.HstContext.NeighborFreqInfo info,
                boolean hstFrequency) {
            this.info = info;
            this.hstFrequency = hstFrequency;
        }
    }

    /**
     * Starts an attempt from the idle state. It waits while the trigger conditions fail. Otherwise
     * it chooses the data stall path or the frequency switch path.
     */
    private final class NoneAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            int slotId = getCurrentDataSlotId();
            if (!canTriggerStationFrequencyEscape(pcell, slotId)) {
                return HstSchedule.ActionResult.WAIT;
            }
            // The debug override is read from the application context, so a null context manager
            // here would throw; canTriggerStationFrequencyEscape already rejects that case through
            // INVALID_SLOT.
            boolean dataStallEnabled = HstDebugOverrides.isFrequencySwapDataStallEnabled(
                    mContextManager.getApplicationContext());
            // Only NR takes turns. On LTE this is false, so LTE uses the frequency switch unless
            // the debug override selects data stall.
            boolean dataStallTurn = pcell.ratType == 6
                    && mNextAttemptMode == MODE_DATA_STALL;
            // The frequency switch is used only when the override is off and it is not NR's data
            // stall turn. Example: NR with the next mode set to data stall goes to
            // applyDataStallAttempt.
            if (!dataStallEnabled && !dataStallTurn) {
                return applyFrequencySwitchAttempt(slotId, pcell);
            }
            return applyDataStallAttempt(slotId, pcell);
        }

        /**
         * Applies a data stall toward the chosen target. On success it moves to the enter state
         * with a timeout. On failure it reports, clears both the controller and the record, and
         * stays idle. No attempt stamp is recorded on this path.
         */
        private HstSchedule.ActionResult applyDataStallAttempt(
                int slotId,
                RadioServiceContextManager.HstContext.PcellInfo pcell) {
            RadioServiceContextManager.HstContext.NeighborFreqInfo target =
                    selectTargetNeighborFreq(pcell.freq);
            if (target == null) {
                return HstSchedule.ActionResult.WAIT;
            }

            // Record the attempt before the data stall is applied.
            mSourceFreq = pcell.freq;
            mTargetFreq = target.freq;
            mTargetRat = target.ratType;
            mActiveAttemptMode = MODE_DATA_STALL;
            mLeftSourceFrequency = false;
            mTargetReached = false;
            mReturnedToSourceBeforeTarget = false;

            // A result code of 0 means success; any other code is reported through resultToString.
            int resultCode = mDataStallController.apply(
                    getFrequencySwitchOwner(),
                    slotId,
                    mLatestHstContext,
                    pcell,
                    target);
            // Success hands the next trigger to the frequency switch path.
            if (resultCode == 0) {
                markFrequencySwitchApplied(slotId);
                mNextAttemptMode = MODE_FREQUENCY_SWITCH;
            }
            if (resultCode != 0) {
                emitEscapeAction(pcell, target, slotId, resultCode,
                        "station_freq_bad_datastall");
                Log.e(TAG, "apply station data stall failed: " + resultToString(resultCode));
                setNotEnteredReason("data_stall_apply_failed:" + resultToString(resultCode));
                mDataStallController.clear(getCurrentDataSlotId(),
                        "station_datastall_apply_failed", false);
                clearEscapeRecord();
                return HstSchedule.ActionResult.WAIT;
            }

            // The start time must be set before entering, because EnterAction measures its own
            // timeout from it. The report is emitted after the transition while the record is
            // still filled.
            mEnterStartMillis = SystemClock.elapsedRealtime();
            transitionToEnter("station_frequency_service_bad");
            emitEscapeAction(pcell, target, slotId, resultCode, "station_freq_bad_datastall");
            scheduleTimeout(HstConfig.getLong(
                    HstConfigContract.STATION_FREQ_ENTER_TIMEOUT), "station_datastall_enter_timeout");
            return HstSchedule.ActionResult.SUCC;
        }

        /**
         * Applies a direct frequency switch. The target is stamped as attempted before the call,
         * so even a failed target is skipped by selection until the aging period passes.
         */
        private HstSchedule.ActionResult applyFrequencySwitchAttempt(
                int slotId,
                RadioServiceContextManager.HstContext.PcellInfo pcell) {
            RadioServiceContextManager.HstContext.NeighborFreqInfo target =
                    selectTargetNeighborFreq(pcell.freq);
            if (target == null) {
                return HstSchedule.ActionResult.WAIT;
            }

            mAttemptedFreqTimes.put(
                    frequencyKey(pcell.ratType, target.freq),
                    SystemClock.elapsedRealtime());
            // The attempt record is filled after the apply call and before any report, because
            // emitEscapeAction reads it.
            int resultCode = applyFrequencySwitch(slotId, pcell, target);
            mSourceFreq = pcell.freq;
            mTargetFreq = target.freq;
            mTargetRat = target.ratType;
            mActiveAttemptMode = MODE_FREQUENCY_SWITCH;
            // Success hands the next trigger to the data stall path.
            if (resultCode == 0) {
                markFrequencySwitchApplied(slotId);
                mNextAttemptMode = MODE_DATA_STALL;
            }
            if (resultCode != 0) {
                emitEscapeAction(pcell, target, slotId, resultCode,
                        "station_freq_bad_frequency_switch");
                Log.e(TAG, "apply frequency switch failed: " + resultToString(resultCode));
                setNotEnteredReason("apply_failed:" + resultToString(resultCode));
                // Unlike the data stall failure, there is no controller state to clear here.
                clearEscapeRecord();
                return HstSchedule.ActionResult.WAIT;
            }

            mEnterStartMillis = SystemClock.elapsedRealtime();
            transitionToEnter("station_frequency_service_bad");
            emitEscapeAction(pcell, target, slotId, resultCode, "station_freq_bad_frequency_switch");
            scheduleTimeout(HstConfig.getLong(
                    HstConfigContract.STATION_FREQ_ENTER_TIMEOUT), "station_frequency_enter_timeout");
            return HstSchedule.ActionResult.SUCC;
        }
    }

    /**
     * Waits for the serving cell to reach the target. Both modes also fail on the enter timeout,
     * measured from mEnterStartMillis, and cancel the scheduled timeout on any final result.
     */
    private final class EnterAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            // In data stall mode, arrival also sets mTargetReached, which onFrequencySwitchClosed
            // reads to age the dubious windows instead of clearing them.
            if (mActiveAttemptMode == MODE_DATA_STALL) {
                if (pcell != null
                        && pcell.ratType == mTargetRat
                        && pcell.freq == mTargetFreq) {
                    mTargetReached = true;
                    cancelTimeout();
                    return HstSchedule.ActionResult.SUCC;
                }
                // The source check compares against mTargetRat; selection requires the target's
                // RAT to match the pcell's, so this is the source RAT. Seeing the source before
                // any departure is ignored, but seeing it after a departure ends the attempt.
                if (pcell != null) {
                    if (pcell.ratType == mTargetRat && pcell.freq == mSourceFreq) {
                        if (mLeftSourceFrequency) {
                            mReturnedToSourceBeforeTarget = true;
                            cancelTimeout();
                            setExitReason("station_returned_to_source_before_target");
                            return HstSchedule.ActionResult.FAIL;
                        }
                    } else {
                        // Any other cell, including one on a different RAT, counts as having left
                        // the source.
                        mLeftSourceFrequency = true;
                    }
                }
                // Example: timeout 10000, entered at 50000 and now 60000 gives an elapsed 10000,
                // which is at least the timeout, so the attempt fails and the data stall
                // controller is cleared.
                if (SystemClock.elapsedRealtime() - mEnterStartMillis
                        >= HstConfig.getLong(HstConfigContract.STATION_FREQ_ENTER_TIMEOUT)) {
                    cancelTimeout();
                    mDataStallController.clear(getCurrentDataSlotId(),
                            "station_datastall_enter_timeout", false);
                    setExitReason("station_datastall_enter_timeout");
                    return HstSchedule.ActionResult.FAIL;
                }
                return HstSchedule.ActionResult.WAIT;
            }
            // The frequency switch mode only checks arrival and timeout; it does not track
            // departure from the source.
            if (pcell != null
                    && pcell.ratType == mTargetRat
                    && pcell.freq == mTargetFreq) {
                cancelTimeout();
                return HstSchedule.ActionResult.SUCC;
            }
            if (SystemClock.elapsedRealtime() - mEnterStartMillis
                    >= HstConfig.getLong(HstConfigContract.STATION_FREQ_ENTER_TIMEOUT)) {
                cancelTimeout();
                setExitReason("frequency_switch_enter_timeout");
                return HstSchedule.ActionResult.FAIL;
            }
            return HstSchedule.ActionResult.WAIT;
        }
    }

    /**
     * In the running state a data stall attempt ends at once with FAIL. A frequency switch attempt
     * hands the serving frequency to the base-class run handler.
     */
    private final class RunAction implements HstSchedule.Action {
        @Override
        public HstSchedule.ActionResult execute(HstSchedule.Event event) {
            if (mActiveAttemptMode == MODE_DATA_STALL) {
                setExitReason("station_datastall_closed");
                return HstSchedule.ActionResult.FAIL;
            }
            RadioServiceContextManager.HstContext.PcellInfo pcell = getCurrentPcellInfo();
            // The serving frequency is reported only when the pcell is on the target RAT;
            // otherwise, or without a pcell, INVALID_VALUE is passed.
            int servingFreq = pcell != null
                    && pcell.ratType == mTargetRat
                    ? pcell.freq : INVALID_VALUE;
            return handleFrequencySwitchRun(servingFreq, mTargetFreq, INVALID_VALUE);
        }
    }
}
