/*
 * Tracks the timing and usage state around moving mobile data from a primary subscription to a
 * backup one and back. A switch is expected to go through prepareBackupSwitch, then
 * noteBackupActivated, then shouldStartBackupVerification and startBackupVerification, then a pass
 * or fail mark, and finally notePrimaryRestored. The fields hold the shared state between these
 * calls. Separate trackers time how long the primary has had no service, how long a failed backup
 * stays penalized, how many bytes the backup session has used, and how long the backup QoE has
 * stayed degraded. resetForPrimaryChange clears nearly all of it.
 */
package com.bytedance.radioservice.smartdds;

import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.phoneinfo.CellularUsageService;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

/**
 * All state lives in plain fields that use 0 or -1 to mean "unset", so several getters depend on
 * these sentinels rather than on separate flags.
 */
final class StabilityManager {
    private static final String TAG = "SmartDataSwitchStability";
    private final SmartDataSwitchEnvironment mEnvironment;
    private final DecisionManager mDecisionManager;
    /**
     * Elapsed-realtime moment the backup became active. A value above 0 is what the residence,
     * duration, usage and cell-QoE checks read as "currently on backup"; notePrimaryRestored sets
     * it back to 0.
     */
    private long mLastSwitchToBackupElapsedMs;
    private long mBackupVerifyStartElapsedMs;
    /**
     * Paired with mBackupPenaltySubId; the deadline is taken from SystemClock.elapsedRealtime when
     * a verification failure is penalized.
     */
    private long mBackupPenaltyDeadlineElapsedMs;
    /**
     * 0 means the primary is not in a no-service period; otherwise this holds the first elapsedMs
     * at which no service was seen.
     */
    private long mPrimaryNoServiceStartElapsedMs;
    private long mBackupQoeDegradedStartElapsedMs;
    private long mLastObservedBackupDurationMs;
    /**
     * Byte baselines captured at activation; -1 means no baseline, which makes the delta
     * computation fall back to the stored delta.
     */
    private long mLastObservedBackupUsageStartBytes = -1L;
    private long mLastObservedBackupRemainingStartBytes = -1L;
    private long mLastObservedBackupUsageDeltaBytes;
    private boolean mBackupSessionUsageLimitReached;
    private int mLastObservedBackupSubId = -1;
    private long mLastObservedBackupSessionId;
    private int mBackupPenaltySubId = -1;
    private int mLastObservedBackupTriggerType;
    private int mBackupVerifyTriggerType;
    private int mActiveBackupTriggerType;
    /**
     * Starts as "none", becomes "PENDING" in prepareBackupSwitch, then "PASS" or the failure
     * reason string passed to markBackupVerificationFailed.
     */
    private String mLastBackupVerifyResult = "none";
    /**
     * Compared by identity in isBackupQoeDegradedForReturn, so re-delivering the same RadioQoeInfo
     * object is not counted as a new sample.
     */
    private RadioQoeInfo mLastBackupQoeSample;
    private int mConsecutiveBackupQoeDegradedCount;
    private int mCurrentCellQoeStatus;
    /**
     * -1 until a status of 2 is reported; it stays below any positive switch time, so
     * hasBackupCellQoeGoodSinceSwitch fails until then.
     */
    private long mLastCellQoeGoodElapsedMs = -1L;
    private SwitchSession mActiveSwitchSession;

    StabilityManager(SmartDataSwitchEnvironment environment, DecisionManager decisionManager) {
        this.mEnvironment = environment;
        this.mDecisionManager = decisionManager;
    }

    long getLastSwitchToBackupElapsedMs() {
        return this.mLastSwitchToBackupElapsedMs;
    }

    /**
     * Only status 2 records a timestamp, so an earlier status-2 time survives later reports of
     * other statuses; hasBackupCellQoeGoodSinceSwitch therefore also rechecks the current status.
     */
    void updateCellQoeStatus(int status, long goodElapsedMs) {
        this.mCurrentCellQoeStatus = status;
        if (status == 2) {
            this.mLastCellQoeGoodElapsedMs = goodElapsedMs;
        }
    }

    long getBackupVerifyStartElapsedMs() {
        return this.mBackupVerifyStartElapsedMs;
    }

    int getBackupVerifyTriggerType() {
        return this.mBackupVerifyTriggerType;
    }

    int getActiveBackupTriggerType() {
        return this.mActiveBackupTriggerType;
    }

    int getBackupPenaltySubId() {
        return this.mBackupPenaltySubId;
    }

    long getBackupPenaltyDeadlineElapsedMs() {
        return this.mBackupPenaltyDeadlineElapsedMs;
    }

    String getLastBackupVerifyResult() {
        return this.mLastBackupVerifyResult;
    }

    /**
     * Tracks no-service time only while the primary is the sub currently carrying data; in every
     * other case the start time is cleared, so a later outage is measured from scratch.
     */
    void updatePrimaryDegradationTracker(int primarySubId, int currentDataSubId, long elapsedMs) {
        if (this.mEnvironment.isValidSubId(primarySubId) && currentDataSubId == primarySubId) {
            ServiceState primaryServiceState = this.mEnvironment.getServiceState(primarySubId);
            updatePrimaryNoServiceTracker(this.mEnvironment.isDataInService(primaryServiceState), elapsedMs);
            return;
        }
        this.mPrimaryNoServiceStartElapsedMs = 0L;
    }

    /**
     * Reads the tracker but does not advance it, so updatePrimaryDegradationTracker should run
     * first with the same elapsedMs. If service is back but the tracker was not updated, this
     * still reports an all-zero status.
     */
    PrimaryDegradationStatus getPrimaryDegradationStatus(int primarySubId, int currentDataSubId, RadioQoeInfo primaryQoeInfo, long elapsedMs) {
        if (this.mEnvironment.isValidSubId(primarySubId) && currentDataSubId == primarySubId) {
            ServiceState primaryServiceState = this.mEnvironment.getServiceState(primarySubId);
            boolean primaryHasService = this.mEnvironment.isDataInService(primaryServiceState);
            long primaryNoServiceDurationMs = getPrimaryNoServiceDurationMs(elapsedMs);
            if (!primaryHasService) {
                // Example: no service first seen at 100000 and now 115000 gives a duration of
                // 15000, which meets the threshold, so both degraded and sustained are true.
                if (isPrimaryNoServiceSustained(elapsedMs)) {
                    return new PrimaryDegradationStatus(true, true, 0L, primaryNoServiceDurationMs);
                }
                // Example: start 100000 and now 106000 gives a duration of 6000 and 9000 ms left
                // before the 15000 ms threshold; the max keeps the value at 0 if the clock value
                // is ever behind.
                long remainingNoServiceCheckMs = Math.max(0L, 15000L - primaryNoServiceDurationMs);
                return new PrimaryDegradationStatus(false, false, remainingNoServiceCheckMs, primaryNoServiceDurationMs);
            }
            return new PrimaryDegradationStatus(false, false, 0L, 0L);
        }
        return new PrimaryDegradationStatus(false, false, 0L, 0L);
    }

    boolean isPrimaryNoServiceSustained(long elapsedMs) {
        // The >0 check stops an unset start of 0 from reading as an outage that began at boot.
        return this.mPrimaryNoServiceStartElapsedMs > 0 && elapsedMs - this.mPrimaryNoServiceStartElapsedMs >= 15000;
    }

    /**
     * A null session gives trigger type 0. Setting "PENDING" is what lets
     * shouldStartBackupVerification return true later.
     */
    void prepareBackupSwitch(SwitchSession activeSwitchSession) {
        this.mActiveSwitchSession = activeSwitchSession;
        int triggerType = activeSwitchSession != null ? activeSwitchSession.triggerType : 0;
        this.mActiveBackupTriggerType = triggerType;
        this.mBackupVerifyTriggerType = triggerType;
        this.mLastBackupVerifyResult = "PENDING";
    }

    /**
     * Resets the per-session counters and captures usage baselines from the snapshot. The
     * remaining-bytes baseline is kept only when usageInfoReady is true, otherwise -1. The session
     * id and trigger type are copied only if a session exists, so without one the previous
     * session's values stay.
     */
    void noteBackupActivated(long activatedElapsedMs, CellularUsageService.SmartSwitchUsageSnapshot snapshot) {
        this.mLastSwitchToBackupElapsedMs = activatedElapsedMs;
        this.mLastObservedBackupDurationMs = 0L;
        this.mLastObservedBackupUsageDeltaBytes = 0L;
        this.mBackupSessionUsageLimitReached = false;
        resetBackupQoeDegradationTracker();
        this.mLastObservedBackupUsageStartBytes = snapshot != null ? snapshot.totalBytes : -1L;
        this.mLastObservedBackupRemainingStartBytes = snapshot != null && snapshot.usageInfoReady
                ? snapshot.remainingBytes : -1L;
        this.mLastObservedBackupSubId = snapshot != null ? snapshot.subId : -1;
        if (this.mActiveSwitchSession != null) {
            this.mLastObservedBackupSessionId = this.mActiveSwitchSession.sessionId;
            this.mLastObservedBackupTriggerType = this.mActiveSwitchSession.triggerType;
        }
    }

    /**
     * Freezes the backup duration and the final usage delta before clearing the switch time,
     * because the getters return these stored values once mLastSwitchToBackupElapsedMs is 0.
     */
    void notePrimaryRestored(CellularUsageService.SmartSwitchUsageSnapshot snapshot) {
        if (this.mLastSwitchToBackupElapsedMs > 0) {
            this.mLastObservedBackupDurationMs = Math.max(0L, SystemClock.elapsedRealtime() - this.mLastSwitchToBackupElapsedMs);
        }
        // The delta is recomputed only for the same sub that was baselined; otherwise the delta
        // stored so far is kept.
        if (snapshot != null && this.mLastObservedBackupUsageStartBytes >= 0
                && snapshot.subId == this.mLastObservedBackupSubId) {
            this.mLastObservedBackupUsageDeltaBytes = computeBackupUsageDeltaBytes(snapshot);
        }
        this.mLastSwitchToBackupElapsedMs = 0L;
        this.mActiveBackupTriggerType = 0;
        resetBackupQoeDegradationTracker();
    }

    /**
     * Enforces a 300000 ms minimum stay on backup unless an emergency call is active. Example:
     * switch at 1000000 and now 1120000 leaves 180000 ms. With no switch recorded the remaining
     * time is 0.
     */
    BackupResidenceStatus getBackupResidenceStatus(long elapsedMs, boolean emergencyCall) {
        long minimumResidenceRemainingMs = 0L;
        if (!emergencyCall && this.mLastSwitchToBackupElapsedMs > 0) {
            minimumResidenceRemainingMs = Math.max(0L, 300000L - (elapsedMs - this.mLastSwitchToBackupElapsedMs));
        }
        return new BackupResidenceStatus(emergencyCall, minimumResidenceRemainingMs);
    }

    /**
     * True only once per switch: verification is not already running, the result is still
     * "PENDING", a session exists for this backup sub, and that sub is the one currently active.
     */
    boolean shouldStartBackupVerification(int backupSubId, int activeSubId) {
        if (this.mBackupVerifyStartElapsedMs != 0L
                || !TextUtils.equals(this.mLastBackupVerifyResult, "PENDING")) {
            return false;
        }
        if (this.mActiveSwitchSession == null || this.mActiveSwitchSession.backupSubId != backupSubId) {
            return false;
        }
        return backupSubId == activeSubId;
    }

    boolean isBackupVerificationActive() {
        return this.mBackupVerifyStartElapsedMs > 0;
    }

    /**
     * Builds a session from the current primary state if none was prepared, stamps the start time,
     * and takes the verify trigger type from the session (0 when it is absent).
     */
    SwitchSession startBackupVerification(int primarySubId, int backupSubId, RadioQoeInfo preQoeInfo, long startedElapsedMs) {
        ensureActiveSwitchSession(primarySubId, backupSubId, preQoeInfo);
        this.mBackupVerifyStartElapsedMs = startedElapsedMs;
        if (this.mActiveSwitchSession != null) {
            this.mActiveSwitchSession.markVerifying();
        }
        this.mBackupVerifyTriggerType = this.mActiveSwitchSession != null ? this.mActiveSwitchSession.triggerType : 0;
        return this.mActiveSwitchSession;
    }

    void markBackupVerificationPassed() {
        this.mLastBackupVerifyResult = "PASS";
    }

    void markBackupVerificationFailed(String result) {
        this.mLastBackupVerifyResult = result;
        if (this.mActiveSwitchSession != null) {
            this.mActiveSwitchSession.markFailed(result);
        }
    }

    /**
     * The penalty applies only to the recorded sub and only before the deadline; a cleared sub of
     * -1 is expected to fail isValidSubId.
     */
    boolean isBackupVerifyPenaltyActive(int backupSubId, long elapsedMs) {
        return this.mEnvironment.isValidSubId(this.mBackupPenaltySubId)
                && this.mBackupPenaltySubId == backupSubId
                && elapsedMs < this.mBackupPenaltyDeadlineElapsedMs;
    }

    long getBackupVerifyPenaltyRemainingMs(int backupSubId, long elapsedMs) {
        if (!isBackupVerifyPenaltyActive(backupSubId, elapsedMs)) {
            return 0L;
        }
        return Math.max(0L, this.mBackupPenaltyDeadlineElapsedMs - elapsedMs);
    }

    /**
     * Prefers the session's backup sub over the argument. The 600000 ms deadline is on the
     * SystemClock.elapsedRealtime clock, so the elapsedMs passed to the penalty checks must come
     * from the same clock to be compared correctly.
     */
    void markBackupVerifyFailurePenalty(int backupSubId) {
        int penaltySubId = this.mActiveSwitchSession != null
                ? this.mActiveSwitchSession.backupSubId
                : backupSubId;
        if (!this.mEnvironment.isValidSubId(penaltySubId)) {
            return;
        }
        this.mBackupPenaltySubId = penaltySubId;
        this.mBackupPenaltyDeadlineElapsedMs = SystemClock.elapsedRealtime() + 600000L;
    }

    void clearBackupPenalty() {
        // -1 together with a deadline of 0 makes isBackupVerifyPenaltyActive false for any sub.
        this.mBackupPenaltySubId = -1;
        this.mBackupPenaltyDeadlineElapsedMs = 0L;
    }

    long getLastObservedBackupSessionId() {
        return this.mLastObservedBackupSessionId;
    }

    /**
     * Live duration while still on backup, and the value frozen by notePrimaryRestored afterwards.
     */
    long getLastObservedBackupDurationMs() {
        if (this.mLastSwitchToBackupElapsedMs > 0) {
            return Math.max(0L, SystemClock.elapsedRealtime() - this.mLastSwitchToBackupElapsedMs);
        }
        return this.mLastObservedBackupDurationMs;
    }

    /**
     * While a baseline exists, this queries a new snapshot on each call for an up-to-date delta;
     * without a baseline, or with no snapshot, it returns the last stored delta.
     */
    long getLastObservedBackupUsageDeltaBytes() {
        if (this.mLastObservedBackupSubId != -1
                && (this.mLastObservedBackupRemainingStartBytes >= 0
                || this.mLastObservedBackupUsageStartBytes >= 0)) {
            CellularUsageService.SmartSwitchUsageSnapshot snapshot = this.mEnvironment.getUsageSnapshot(
                    this.mLastObservedBackupSubId);
            if (snapshot != null) {
                return computeBackupUsageDeltaBytes(snapshot);
            }
        }
        return this.mLastObservedBackupUsageDeltaBytes;
    }

    /**
     * The flag is sticky, and the live delta can also trip the limit even when no refresh has set
     * the flag.
     */
    boolean isBackupSessionUsageLimitReached() {
        return this.mBackupSessionUsageLimitReached
                || getLastObservedBackupUsageDeltaBytes()
                >= this.mEnvironment.getBackupSessionUsageLimitBytes();
    }

    /**
     * Only acts while on backup and for the sub that was baselined; it refreshes usage first so
     * the stored delta matches the moment the limit was hit.
     */
    void markBackupSessionUsageLimitReached(int subId) {
        if (!this.mEnvironment.isValidSubId(subId)
                || subId != this.mLastObservedBackupSubId
                || this.mLastSwitchToBackupElapsedMs <= 0) {
            return;
        }
        refreshBackupSessionUsage();
        this.mBackupSessionUsageLimitReached = true;
    }

    /**
     * Requires a fresh snapshot with usageInfoReady even when only the total-bytes baseline
     * exists, and ignores snapshots for another sub.
     */
    void refreshBackupSessionUsage() {
        if (this.mLastSwitchToBackupElapsedMs <= 0
                || this.mLastObservedBackupSubId == -1
                || !hasUsableBackupUsageBaseline()) {
            return;
        }
        CellularUsageService.SmartSwitchUsageSnapshot snapshot =
                this.mEnvironment.getFreshUsageSnapshot(this.mLastObservedBackupSubId);
        if (snapshot == null || !snapshot.usageInfoReady) {
            return;
        }
        if (snapshot.subId != this.mLastObservedBackupSubId) {
            return;
        }
        this.mLastObservedBackupUsageDeltaBytes = computeBackupUsageDeltaBytes(snapshot);
        // Once the limit is reached the flag stays set until noteBackupActivated or a reset clears
        // it.
        if (this.mLastObservedBackupUsageDeltaBytes
                >= this.mEnvironment.getBackupSessionUsageLimitBytes()) {
            this.mBackupSessionUsageLimitReached = true;
        }
    }

    long getBackupSessionUsageLimitBytes() {
        return this.mEnvironment.getBackupSessionUsageLimitBytes();
    }

    int getLastObservedBackupTriggerType() {
        return this.mLastObservedBackupTriggerType;
    }

    /**
     * Returns null when the backup is accepted, otherwise a reason string. No data service on the
     * backup always yields a reason, and which one depends on whether the primary outage is
     * confirmed.
     */
    String getBackupVerifyFailureReason(boolean primaryNoServiceConfirmed, int backupSubId) {
        ServiceState backupServiceState = this.mEnvironment.getServiceState(backupSubId);
        boolean backupHasService = this.mEnvironment.isDataInService(backupServiceState);
        if (!backupHasService) {
            if (primaryNoServiceConfirmed) {
                return "VERIFY_NO_SERVICE";
            }
            return "VERIFY_WAIT_BACKUP_SERVICE";
        }
        boolean backupDncValid = this.mEnvironment.isDncNetworkValid();
        DataRecoveryManager.RecoverySnapshot recoverySnapshot = this.mEnvironment.getRecoverySnapshot();
        // True when there is no recovery snapshot or the snapshot does not ask for a recovery
        // backup switch.
        boolean recoveryInvalid = recoverySnapshot == null || !recoverySnapshot.shouldTriggerRecoveryBackupSwitch();
        boolean cellQoeGoodSinceSwitch = hasBackupCellQoeGoodSinceSwitch();
        // A cell QoE report of status 2 received since the switch overrides the DNC and recovery
        // signals and lets the backup pass.
        if ((!backupDncValid || !recoveryInvalid) && !cellQoeGoodSinceSwitch) {
            // Trigger type 1 passes once the primary's outage is confirmed, even with weak backup
            // signals.
            if (this.mBackupVerifyTriggerType == 1) {
                if (primaryNoServiceConfirmed) {
                    return null;
                }
                return "VERIFY_WAIT_BACKUP_SIGNALS";
            }
            if (!primaryNoServiceConfirmed) {
                return "VERIFY_WAIT_BACKUP_SIGNALS";
            }
            if (backupDncValid && recoveryInvalid) {
                return getCellQoeVerifyFailureReason();
            }
            // Weak signals combined with a confirmed primary outage fail the verification under
            // the DNC reason.
            return "VERIFY_DNC_INVALID";
        }
        return null;
    }

    /**
     * The status must be 2 now, a switch must be recorded, and the last status-2 time must not be
     * earlier than that switch.
     */
    private boolean hasBackupCellQoeGoodSinceSwitch() {
        if (this.mCurrentCellQoeStatus != 2) {
            return false;
        }
        if (this.mLastSwitchToBackupElapsedMs <= 0) {
            return false;
        }
        return this.mLastCellQoeGoodElapsedMs >= this.mLastSwitchToBackupElapsedMs;
    }

    /**
     * Maps the current cell QoE status to a reason: 1 gives BAD, 2 gives STALE, and anything else
     * gives MISSING.
     */
    private String getCellQoeVerifyFailureReason() {
        if (this.mCurrentCellQoeStatus == 1) {
            return "VERIFY_CELL_QOE_BAD";
        }
        if (this.mCurrentCellQoeStatus == 2) {
            return "VERIFY_CELL_QOE_STALE";
        }
        return "VERIFY_CELL_QOE_MISSING";
    }

    /**
     * Compares the QoE captured in the session before the switch with the given backup QoE; deltas
     * are backup minus primary. For example, a score of 60 against 45 gives scoreDelta=15.
     */
    String getSwitchGainSummary(RadioQoeInfo backupQoeInfo) {
        if (this.mActiveSwitchSession == null) {
            return "no_snapshot";
        }
        RadioQoeInfo primaryQoeInfo = this.mActiveSwitchSession.preQoeInfo;
        String qoeSummary = primaryQoeInfo != null && backupQoeInfo != null
                ? "scoreDelta=" + (backupQoeInfo.score - primaryQoeInfo.score)
                + ",rttDelta=" + (backupQoeInfo.rtt - primaryQoeInfo.rtt)
                : "unknown";
        return "preQoe=" + SmartDataSwitchConstants.qoeToShortString(primaryQoeInfo)
                + ",postQoe=" + SmartDataSwitchConstants.qoeToShortString(backupQoeInfo)
                + ",preDncValid=" + this.mActiveSwitchSession.preDncValid
                + ",postDncValid=" + this.mEnvironment.isDncNetworkValid()
                + ",preRecoveryInvalid=" + this.mActiveSwitchSession.preRecoveryInvalid
                + ",prePrimaryInService=" + this.mActiveSwitchSession.prePrimaryInService
                + ",prePrimarySignalLevel=" + this.mActiveSwitchSession.prePrimarySignalLevel
                + "," + qoeSummary;
    }

    String describeActiveSwitchSession() {
        return String.valueOf(this.mActiveSwitchSession);
    }

    /**
     * Leaves mLastBackupVerifyResult and the penalty in place, so a failure result and its penalty
     * outlive the session.
     */
    void clearBackupVerificationRuntime() {
        this.mBackupVerifyStartElapsedMs = 0L;
        this.mBackupVerifyTriggerType = 0;
        this.mActiveSwitchSession = null;
    }

    /**
     * Clears every switch, usage, penalty and QoE tracker. The last verify result and the cell QoE
     * status fields are not cleared.
     */
    void resetForPrimaryChange() {
        clearBackupVerificationRuntime();
        clearBackupPenalty();
        this.mLastSwitchToBackupElapsedMs = 0L;
        this.mLastObservedBackupDurationMs = 0L;
        this.mLastObservedBackupUsageStartBytes = -1L;
        this.mLastObservedBackupRemainingStartBytes = -1L;
        this.mLastObservedBackupUsageDeltaBytes = 0L;
        this.mBackupSessionUsageLimitReached = false;
        this.mLastObservedBackupSubId = -1;
        this.mLastObservedBackupSessionId = 0L;
        this.mLastObservedBackupTriggerType = 0;
        this.mActiveBackupTriggerType = 0;
        this.mPrimaryNoServiceStartElapsedMs = 0L;
        resetBackupQoeDegradationTracker();
    }

    void reset() {
        resetForPrimaryChange();
    }

    void resetPrimaryNoServiceTracker() {
        this.mPrimaryNoServiceStartElapsedMs = 0L;
    }

    /**
     * Only the first no-service observation sets the start, so repeated calls keep measuring from
     * the outage's beginning.
     */
    private void updatePrimaryNoServiceTracker(boolean primaryHasService, long elapsedMs) {
        if (primaryHasService) {
            this.mPrimaryNoServiceStartElapsedMs = 0L;
        } else if (this.mPrimaryNoServiceStartElapsedMs == 0L) {
            this.mPrimaryNoServiceStartElapsedMs = elapsedMs;
        }
    }

    private long getPrimaryNoServiceDurationMs(long elapsedMs) {
        if (this.mPrimaryNoServiceStartElapsedMs == 0L) {
            return 0L;
        }
        return Math.max(0L, elapsedMs - this.mPrimaryNoServiceStartElapsedMs);
    }

    /**
     * Confirms degradation after at least 3 distinct degraded samples spanning 2000 ms from the
     * first one. Example: samples at 10000, 11000 and 12500 give a count of 3 and 2500 ms, so the
     * result is confirmed. A third sample at 11800 would not be confirmed, but re-passing that
     * same object at 12100 returns true without adding to the count.
     */
    boolean isBackupQoeDegradedForReturn(RadioQoeInfo qoeInfo, long elapsedMs) {
        if (qoeInfo == null) {
            // A null sample breaks the run, so the count starts again from the next degraded
            // sample.
            resetBackupQoeDegradationTracker();
            return false;
        }
        if (qoeInfo == this.mLastBackupQoeSample) {
            return isBackupQoeDegradationConfirmed(elapsedMs);
        }

        this.mLastBackupQoeSample = qoeInfo;
        if (!this.mDecisionManager.isCurrentDataQoeDegraded(qoeInfo)) {
            resetBackupQoeDegradationTracker();
            // Restores the sample that the reset just cleared, so this same healthy object is
            // deduplicated next time.
            this.mLastBackupQoeSample = qoeInfo;
            Log.d(TAG, "backup QoE healthy for return, qoe="
                    + SmartDataSwitchConstants.qoeToShortString(qoeInfo));
            return false;
        }

        // The run's start time is set only on its first degraded sample; later samples extend the
        // duration.
        if (this.mConsecutiveBackupQoeDegradedCount == 0) {
            this.mBackupQoeDegradedStartElapsedMs = elapsedMs;
        }
        this.mConsecutiveBackupQoeDegradedCount++;
        boolean confirmed = isBackupQoeDegradationConfirmed(elapsedMs);
        Log.d(TAG, "backup QoE degraded sample for return, qoe="
                + SmartDataSwitchConstants.qoeToShortString(qoeInfo)
                + ", consecutive=" + this.mConsecutiveBackupQoeDegradedCount
                + ", durationMs=" + getBackupQoeDegradedDurationMs(elapsedMs)
                + ", confirmed=" + confirmed);
        return confirmed;
    }

    private boolean isBackupQoeDegradationConfirmed(long elapsedMs) {
        return this.mConsecutiveBackupQoeDegradedCount
                >= 3 && getBackupQoeDegradedDurationMs(elapsedMs) >= 2000L;
    }

    private long getBackupQoeDegradedDurationMs(long elapsedMs) {
        if (this.mBackupQoeDegradedStartElapsedMs == 0L) {
            return 0L;
        }
        return Math.max(0L, elapsedMs - this.mBackupQoeDegradedStartElapsedMs);
    }

    private void resetBackupQoeDegradationTracker() {
        this.mLastBackupQoeSample = null;
        this.mConsecutiveBackupQoeDegradedCount = 0;
        this.mBackupQoeDegradedStartElapsedMs = 0L;
    }

    /**
     * Prefers the drop in remaining bytes when both snapshots have usage info, then falls back to
     * the growth in total bytes, then to the stored delta. Example: remaining bytes going from
     * 5000000 to 3800000 give 1200000. Negative changes clamp to 0.
     */
    private long computeBackupUsageDeltaBytes(CellularUsageService.SmartSwitchUsageSnapshot snapshot) {
        if (snapshot == null || snapshot.subId != this.mLastObservedBackupSubId) {
            return this.mLastObservedBackupUsageDeltaBytes;
        }
        if (this.mLastObservedBackupRemainingStartBytes >= 0
                && snapshot.usageInfoReady) {
            return Math.max(0L,
                    this.mLastObservedBackupRemainingStartBytes - snapshot.remainingBytes);
        }
        if (hasUsableBackupTotalBaseline()) {
            return Math.max(0L, snapshot.totalBytes - this.mLastObservedBackupUsageStartBytes);
        }
        return this.mLastObservedBackupUsageDeltaBytes;
    }

    private boolean hasUsableBackupUsageBaseline() {
        return this.mLastObservedBackupRemainingStartBytes >= 0
                || hasUsableBackupTotalBaseline();
    }

    /**
     * Long.MAX_VALUE is rejected as a total-bytes baseline, as is the -1 unset value.
     */
    private boolean hasUsableBackupTotalBaseline() {
        return this.mLastObservedBackupUsageStartBytes >= 0
                && this.mLastObservedBackupUsageStartBytes != Long.MAX_VALUE;
    }

    /**
     * Does nothing if a session already exists. Otherwise it records the primary's service, signal
     * level, DNC validity and recovery state at this moment, and getSwitchGainSummary reports
     * these as the "pre" values.
     */
    private void ensureActiveSwitchSession(int primarySubId, int backupSubId, RadioQoeInfo primaryQoeInfo) {
        if (this.mActiveSwitchSession != null) {
            return;
        }
        ServiceState primaryServiceState = this.mEnvironment.getServiceState(primarySubId);
        SignalStrength primarySignalStrength = this.mEnvironment.getSignalStrength(primarySubId);
        DataRecoveryManager.RecoverySnapshot recoverySnapshot = this.mEnvironment.getRecoverySnapshot();
        this.mActiveSwitchSession = new SwitchSession(
                backupSubId,
                SubscriptionManager.getSlotIndex(backupSubId),
                1,
                0,
                true,
                primarySubId,
                backupSubId,
                primaryQoeInfo,
                this.mEnvironment.isDncNetworkValid(),
                recoverySnapshot != null && recoverySnapshot.isRecoveryExhaustedAndNetworkInvalid(),
                this.mEnvironment.isDataInService(primaryServiceState),
                this.mEnvironment.getSignalLevel(primarySignalStrength));
    }

    /**
     * Fixed 30000 ms limit that the verification caller uses for the verification window.
     */
    long getBackupVerifyTimeoutMs() {
        return 30000L;
    }

    /**
     * Immutable result of getPrimaryDegradationStatus. The fields are non-zero only while the
     * primary carries data and lacks service; the remaining time is 0 once the outage is
     * sustained.
     */
    static final class PrimaryDegradationStatus {
        final boolean degraded;
        final boolean primaryNoServiceSustained;
        final long remainingNoServiceCheckMs;
        final long noServiceDurationMs;

        PrimaryDegradationStatus(boolean degraded, boolean primaryNoServiceSustained,
                long remainingNoServiceCheckMs, long noServiceDurationMs) {
            this.degraded = degraded;
            this.primaryNoServiceSustained = primaryNoServiceSustained;
            this.remainingNoServiceCheckMs = remainingNoServiceCheckMs;
            this.noServiceDurationMs = noServiceDurationMs;
        }
    }
}
