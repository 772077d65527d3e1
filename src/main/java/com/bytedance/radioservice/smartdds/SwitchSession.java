/*
 * Tracks one data switch in progress, from preparation through dispatch to verification or
 * failure. The final fields fix the target and a picture of conditions before the switch: QoE, DNC
 * and recovery flags, and the primary card's service and signal. Later checks can compare against
 * this picture. Only phase, dispatchRequestId and failReason change, through the mark methods.
 * Nothing here enforces the order of phases or guards against concurrent use; callers must keep
 * both.
 */
package com.bytedance.radioservice.smartdds;

import android.os.SystemClock;

import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

final class SwitchSession {
    
    /**
     * Phase labels as plain strings; every session starts in PREPARED.
     */
    static final String PHASE_PREPARED = "PREPARED";
    static final String PHASE_DISPATCHED = "DISPATCHED";
    static final String PHASE_VERIFYING  = "VERIFYING";
    static final String PHASE_FAILED = "FAILED";

    final long sessionId;
    final int targetSubId;

    final int targetSlotId;

    final int switchType;

    final int triggerType;

    final int primarySubId;

    final int backupSubId;

    final boolean backupSwitch;

    final RadioQoeInfo preQoeInfo;

    final boolean preDncValid;

    final boolean preRecoveryInvalid;

    final boolean prePrimaryInService;

    final int prePrimarySignalLevel;

    final long startElapsedMs;
    
    String phase = PHASE_PREPARED;

    long dispatchRequestId;

    String failReason = "";

    SwitchSession(int targetSubId, int targetSlotId, int switchType, int triggerType,
                  boolean backupSwitch, int primarySubId, int backupSubId,
                  RadioQoeInfo preQoeInfo, boolean preDncValid, boolean preRecoveryInvalid,
                  boolean prePrimaryInService, int prePrimarySignalLevel) {
        // The id is the elapsed-realtime clock in milliseconds at creation, and startElapsedMs
        // reuses the same reading. Two sessions created in the same millisecond therefore share an
        // id.
        this.sessionId = SystemClock.elapsedRealtime();
        this.targetSubId = targetSubId;
        this.targetSlotId = targetSlotId;
        this.switchType = switchType;
        this.triggerType = triggerType;
        this.primarySubId = primarySubId;
        this.backupSubId = backupSubId;
        this.backupSwitch = backupSwitch;
        this.preQoeInfo = preQoeInfo;
        this.preDncValid = preDncValid;
        this.preRecoveryInvalid = preRecoveryInvalid;
        this.prePrimaryInService = prePrimaryInService;
        this.prePrimarySignalLevel = prePrimarySignalLevel;
        this.startElapsedMs = sessionId;
    }

    /**
     * dispatchRequestId stays 0 until this is called, so 0 means not dispatched yet.
     */
    void markDispatched(long requestId) {
        this.dispatchRequestId = requestId;
        this.phase = PHASE_DISPATCHED;
    }

    void markVerifying() {
        this.phase = PHASE_VERIFYING;
    }

    /**
     * A null reason is stored as "", so toString and log readers always get text.
     */
    void markFailed(String reason) {
        this.failReason = reason == null ? "" : reason;
        this.phase = PHASE_FAILED;
    }

    @Override
    public String toString() {
        return "SwitchSession{"
                + "sessionId=" + sessionId
                + ", phase=" + phase
                + ", switchType=" + SmartDataSwitchConstants.switchTypeToString(switchType)
                + ", trigger=" + SmartDataSwitchConstants.backupTriggerToString(triggerType)
                + ", targetSubId=" + targetSubId
                + ", targetSlotId=" + targetSlotId
                + ", primarySubId=" + primarySubId
                + ", backupSubId=" + backupSubId
                + ", dispatchRequestId=" + dispatchRequestId
                + ", preQoe=" + SmartDataSwitchConstants.qoeToShortString(preQoeInfo)
                + ", preDncValid=" + preDncValid
                + ", preRecoveryInvalid=" + preRecoveryInvalid
                + ", prePrimaryInService=" + prePrimaryInService
                + ", prePrimarySignalLevel=" + prePrimarySignalLevel
                + ", failReason=" + failReason
                + '}';
    }
}
