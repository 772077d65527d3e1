/*
 * Mutable snapshot of device-wide switching inputs and bookkeeping: call, Wi-Fi, VPN, gaming and
 * data flags, active and requested subIds, trigger masks, cooldown deadline, and the recovery,
 * degradation and residence snapshots. DecisionManager reads these through RuntimeContext.global.
 * copy produces a separate instance, so a snapshot can be kept apart from later field writes.
 */
package com.bytedance.radioservice.smartdds;

import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

final class GlobalSwitchStatus {
    boolean enabled;
    boolean dataEnabled;
    boolean onCall;
    boolean airplaneModeOn;
    boolean wifiActive;
    boolean vpnActive;
    boolean gaming;
    /**
     * Starts as an empty string rather than null, and is copied as a reference.
     */
    String foregroundPackage = "";
    int activeDataSubId;
    RadioQoeInfo currentDataQoe;
    /**
     * -1 is the starting value before any scene is set.
     */
    int mobilityScene = -1;
    /**
     * Defaults to true so switching is not blocked before a scene is known. A false value adds
     * 0x80000 in computeSceneBlockMask.
     */
    boolean mobilitySceneSwitchAllowed = true;
    int pendingSwitchType;
    int requestedTargetSubId;
    int lastBlockMask;
    int returnToPrimaryTriggerMask;
    int backupTriggerType;
    /**
     * Compared against elapsed time. While it lies ahead of now, decisions report the cooldown bit
     * 0x1000.
     */
    long cooldownDeadlineElapsedMs;
    boolean primaryReadyForReturn;
    boolean backupPenaltyActive;
    long backupPenaltyRemainingMs;
    DataRecoveryManager.RecoverySnapshot recoverySnapshot;
    StabilityManager.PrimaryDegradationStatus degradationStatus;
    BackupResidenceStatus backupResidenceStatus;
    int primaryCellChangeCount;
    int primaryDistinctCellCount;
    boolean pendingRestorePrimaryForSimChange;

    /**
     * Shallow copy: primitives are duplicated, but currentDataQoe, recoverySnapshot,
     * degradationStatus and backupResidenceStatus stay shared with the source. Only the residence
     * status has final fields in the code shown.
     */
    GlobalSwitchStatus copy() {
        GlobalSwitchStatus copy = new GlobalSwitchStatus();
        copy.enabled = enabled;
        copy.dataEnabled = dataEnabled;
        copy.onCall = onCall;
        copy.airplaneModeOn = airplaneModeOn;
        copy.wifiActive = wifiActive;
        copy.vpnActive = vpnActive;
        copy.gaming = gaming;
        copy.foregroundPackage = foregroundPackage;
        copy.activeDataSubId = activeDataSubId;
        copy.currentDataQoe = currentDataQoe;
        copy.mobilityScene = mobilityScene;
        copy.mobilitySceneSwitchAllowed = mobilitySceneSwitchAllowed;
        copy.pendingSwitchType = pendingSwitchType;
        copy.requestedTargetSubId = requestedTargetSubId;
        copy.lastBlockMask = lastBlockMask;
        copy.returnToPrimaryTriggerMask = returnToPrimaryTriggerMask;
        copy.backupTriggerType = backupTriggerType;
        copy.cooldownDeadlineElapsedMs = cooldownDeadlineElapsedMs;
        copy.primaryReadyForReturn = primaryReadyForReturn;
        copy.backupPenaltyActive = backupPenaltyActive;
        copy.backupPenaltyRemainingMs = backupPenaltyRemainingMs;
        copy.recoverySnapshot = recoverySnapshot;
        copy.degradationStatus = degradationStatus;
        copy.backupResidenceStatus = backupResidenceStatus;
        copy.primaryCellChangeCount = primaryCellChangeCount;
        copy.primaryDistinctCellCount = primaryDistinctCellCount;
        copy.pendingRestorePrimaryForSimChange = pendingRestorePrimaryForSimChange;
        return copy;
    }

    @Override
    public String toString() {
        return "GlobalSwitchStatus{" +
                "enabled=" + enabled +
                ", dataEnabled=" + dataEnabled +
                ", onCall=" + onCall +
                ", airplaneModeOn=" + airplaneModeOn +
                ", wifiActive=" + wifiActive +
                ", vpnActive=" + vpnActive +
                ", gaming=" + gaming +
                ", activeDataSubId=" + activeDataSubId +
                ", mobilityScene=" + mobilityScene +
                ", mobilitySceneSwitchAllowed=" + mobilitySceneSwitchAllowed +
                ", pendingSwitchType=" + pendingSwitchType +
                ", primaryCellChangeCount=" + primaryCellChangeCount +
                ", primaryDistinctCellCount=" + primaryDistinctCellCount +
                '}';
    }
}
