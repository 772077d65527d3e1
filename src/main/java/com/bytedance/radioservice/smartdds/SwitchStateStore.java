/*
 * Keeps the mutable state behind the smart data switch. This covers two fixed PhoneStatus slots,
 * device flags in GlobalSwitchStatus, the active data subscription, serving-cell mobility counters
 * for the primary card, and the last StateSnapshot. Primary and backup are not stored as separate
 * ids: they are found each time by scanning the slots' role field. Every change of primary reruns
 * refreshBackupSubId, so backup follows as the other slot. mEnvironment supplies sub-id validity,
 * slot-to-sub mapping, the other slot and cell ids. Only the switch-round and snapshot accessors
 * are synchronized; everything else relies on callers to serialise access.
 */
package com.bytedance.radioservice.smartdds;

import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class SwitchStateStore {

    private static final String TAG = "SmartDataSwitch";

    private final SmartDataSwitchEnvironment mEnvironment;
    /**
     * Indexes 0 and 1 are slot ids. phones() hands out this live array, so callers change the same
     * objects the role lookups read.
     */
    private final PhoneStatus[] mPhones;
    private final GlobalSwitchStatus mGlobalStatus = new GlobalSwitchStatus();
    /**
     * Holds the distinct serving-cell ids seen on the primary card since the last reset; its size
     * is the distinct-cell count.
     */
    private final Set<String> mPrimaryDistinctServingCellIds = new HashSet<>();

    private StateSnapshot mLastSnapshot = StateSnapshot.empty();
    private String mCurrentStateName = "UNKNOWN";
    private int mActiveDataSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private int mActiveDataSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    /**
     * A value of 0 means no switch round is open.
     */
    private long mCurrentSwitchRoundId;
    private String mLastPrimaryServingCellId;
    private int mPrimaryCellChangeCount;

    SwitchStateStore(SmartDataSwitchEnvironment environment) {
        mEnvironment = Objects.requireNonNull(environment, "environment must not be null");
        mPhones = createInitialPhones();
    }

    PhoneStatus[] phones() {
        return mPhones;
    }

    GlobalSwitchStatus globalStatus() {
        return mGlobalStatus;
    }

    int getPrimaryCellChangeCount() {
        return mPrimaryCellChangeCount;
    }

    int getPrimaryDistinctCellCount() {
        return mPrimaryDistinctServingCellIds.size();
    }

    synchronized long getCurrentSwitchRoundId() {
        return mCurrentSwitchRoundId;
    }

    /**
     * Opens a round only when none is open; otherwise it returns the existing id. Example: a round
     * opened at 5000 and a call with 9000 returns 5000 until endSwitchRound resets the id to 0.
     */
    synchronized long startSwitchRoundIfNeeded(long nowElapsedMs) {
        if (mCurrentSwitchRoundId <= 0L) {
            mCurrentSwitchRoundId = nowElapsedMs;
        }
        return mCurrentSwitchRoundId;
    }

    synchronized void endSwitchRound() {
        mCurrentSwitchRoundId = 0L;
    }

    /**
     * Counts cell changes only for the slot currently marked primary and ignores empty cell ids.
     * The first id only seeds the last-seen value; each later id that differs adds one. Example:
     * A, A, B, A gives a change count of 2 and a distinct count of 2.
     */
    void trackPrimaryCellChange(int slotId, ServiceState serviceState) {
        if (serviceState == null) {
            Log.w(TAG, "trackPrimaryCellChange: serviceState is null");
            return;
        }
        final int primarySlotId = getPrimarySlotId();
        if (primarySlotId == -1 || slotId != primarySlotId) {
            return;
        }
        final String servingCellId = mEnvironment.getServingCellId(serviceState);
        if (TextUtils.isEmpty(servingCellId)) {
            return;
        }
        mPrimaryDistinctServingCellIds.add(servingCellId);
        if (TextUtils.isEmpty(mLastPrimaryServingCellId)) {
            mLastPrimaryServingCellId = servingCellId;
            return;
        }
        if (!TextUtils.equals(mLastPrimaryServingCellId, servingCellId)) {
            mLastPrimaryServingCellId = servingCellId;
            mPrimaryCellChangeCount++;
        }
    }

    /**
     * mLastPrimaryServingCellId is kept, so the first different cell after a reset still counts as
     * a change.
     */
    void resetPrimaryCellChangeCount() {
        mPrimaryCellChangeCount = 0;
        mPrimaryDistinctServingCellIds.clear();
    }

    void updateActiveDataSubscription(int subId) {
        mActiveDataSubId = subId;
        mActiveDataSlotId = SubscriptionManager.getSlotIndex(subId);
    }

    int getActiveDataSubId() {
        return mActiveDataSubId;
    }

    int getActiveDataSlotId() {
        return mActiveDataSlotId;
    }

    /**
     * Refreshes the active data subscription, then reloads the primary slot's sub id from the
     * environment, since the SIM in that slot may have changed. It then recomputes the backup.
     * With no primary slot, the backup refresh alone leaves no backup marked.
     */
    void syncSubscriptionContextForSimStateChange() {
        updateActiveDataSubscription(mEnvironment.resolveActiveDataSubId());
        final int primarySlotId = derivePrimarySlotId();
        if (primarySlotId == -1) {
            refreshBackupSubId();
            return;
        }
        mPhones[primarySlotId].subId = mEnvironment.slotToSubId(primarySlotId);
        refreshBackupSubId();
    }

    /**
     * Makes subId the primary only when it is valid and no valid primary exists yet; an existing
     * primary is kept and only the backup is recomputed.
     */
    void initializePrimaryIfNeeded(int subId) {
        if (!mEnvironment.isValidSubId(subId)) {
            return;
        }
        final int primarySubId = derivePrimarySubId();
        if (!mEnvironment.isValidSubId(primarySubId)) {
            setPrimarySubId(subId);
            return;
        }
        refreshBackupSubId();
    }

    /**
     * Returns true only when both ids are valid and differ.
     */
    boolean shouldAdoptActiveDataAsPrimary(int activeSubId) {
        final int primarySubId = derivePrimarySubId();
        return mEnvironment.isValidSubId(activeSubId)
                && mEnvironment.isValidSubId(primarySubId)
                && activeSubId != primarySubId;
    }

    int getPrimarySubId() {
        return derivePrimarySubId();
    }

    int getPrimarySlotId() {
        return derivePrimarySlotId();
    }

    int getBackupSubId() {
        return deriveBackupSubId();
    }

    int getBackupSlotId() {
        return deriveBackupSlotId();
    }

    void adoptActiveDataAsPrimary(int subId) {
        setPrimarySubId(subId);
    }

    /**
     * An invalid subId is ignored, so the current primary and backup stay as they are.
     */
    void setPrimarySubId(int subId) {
        if (!mEnvironment.isValidSubId(subId)) {
            return;
        }
        setPrimaryAnchor(SubscriptionManager.getSlotIndex(subId), subId);
        refreshBackupSubId();
    }

    boolean isOnPrimary() {
        final int primarySubId = derivePrimarySubId();
        return mEnvironment.isValidSubId(primarySubId)
                && mActiveDataSubId == primarySubId;
    }

    private PhoneStatus[] createInitialPhones() {
        return new PhoneStatus[]{
                newIdentityPhone(0),
                newIdentityPhone(1)
        };
    }

    private PhoneStatus newIdentityPhone(int slotId) {
        PhoneStatus phone = new PhoneStatus();
        phone.phoneId = slotId;
        phone.slotId = slotId;
        phone.role = PhoneStatus.CardRole.UNKNOWN;
        phone.subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        return phone;
    }

    /**
     * If both slots carry the role, slot 0 wins.
     */
    private int findRoleSlot(PhoneStatus.CardRole role) {
        if (mPhones[0].role == role) {
            return 0;
        }
        if (mPhones[1].role == role) {
            return 1;
        }
        return -1;
    }

    private int derivePrimarySlotId() {
        return findRoleSlot(PhoneStatus.CardRole.PRIMARY);
    }

    private int derivePrimarySubId() {
        final int slotId = findRoleSlot(PhoneStatus.CardRole.PRIMARY);
        return slotId == -1 ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : mPhones[slotId].subId;
    }

    private int deriveBackupSlotId() {
        return findRoleSlot(PhoneStatus.CardRole.BACKUP);
    }

    private int deriveBackupSubId() {
        final int slotId = findRoleSlot(PhoneStatus.CardRole.BACKUP);
        return slotId == -1 ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : mPhones[slotId].subId;
    }

    /**
     * Clears any existing primary before marking the new one, so there is at most one PRIMARY. A
     * slot id other than 0 or 1 leaves no slot marked primary.
     */
    private void setPrimaryAnchor(int slotId, int subId) {
        if (mPhones[0].role == PhoneStatus.CardRole.PRIMARY) {
            mPhones[0].role = PhoneStatus.CardRole.UNKNOWN;
            mPhones[0].subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        if (mPhones[1].role == PhoneStatus.CardRole.PRIMARY) {
            mPhones[1].role = PhoneStatus.CardRole.UNKNOWN;
            mPhones[1].subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        if (slotId != 0 && slotId != 1) {
            return;
        }
        mPhones[slotId].role = PhoneStatus.CardRole.PRIMARY;
        mPhones[slotId].subId = subId;
    }

    private void clearBackupAnchor() {
        if (mPhones[0].role == PhoneStatus.CardRole.BACKUP) {
            mPhones[0].role = PhoneStatus.CardRole.UNKNOWN;
            mPhones[0].subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        if (mPhones[1].role == PhoneStatus.CardRole.BACKUP) {
            mPhones[1].role = PhoneStatus.CardRole.UNKNOWN;
            mPhones[1].subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    /**
     * Clears every BACKUP mark first, so a stale backup never outlives a primary change. Then,
     * when a valid primary exists, it marks the environment's other slot as backup with that
     * slot's current sub id.
     */
    private void refreshBackupSubId() {
        clearBackupAnchor();
        final int primarySlotId = derivePrimarySlotId();
        if (!mEnvironment.isValidSubId(derivePrimarySubId())) {
            return;
        }
        final int otherSlot = mEnvironment.getOtherSlot(primarySlotId);
        if (otherSlot == -1) {
            return;
        }
        mPhones[otherSlot].role = PhoneStatus.CardRole.BACKUP;
        mPhones[otherSlot].subId = mEnvironment.slotToSubId(otherSlot);
    }

    boolean isEnabled() {
        return mGlobalStatus.enabled;
    }

    void setEnabled(boolean enabled) {
        mGlobalStatus.enabled = enabled;
    }

    boolean isOnCall() {
        return mGlobalStatus.onCall;
    }

    void setOnCall(boolean onCall) {
        mGlobalStatus.onCall = onCall;
    }

    boolean isDataEnabled() {
        return mGlobalStatus.dataEnabled;
    }

    void setDataEnabled(boolean dataEnabled) {
        mGlobalStatus.dataEnabled = dataEnabled;
    }

    boolean isAirplaneModeOn() {
        return mGlobalStatus.airplaneModeOn;
    }

    void setAirplaneModeOn(boolean airplaneModeOn) {
        mGlobalStatus.airplaneModeOn = airplaneModeOn;
    }

    boolean isWifiActive() {
        return mGlobalStatus.wifiActive;
    }

    boolean isVpnActive() {
        return mGlobalStatus.vpnActive;
    }

    /**
     * A subId of exactly 0 forces wifiActive to true whatever the flag says.
     */
    void updateConnectivity(int subId, boolean wifiActive, boolean vpnActive) {
        mGlobalStatus.wifiActive = (subId == 0) || wifiActive;
        mGlobalStatus.vpnActive = vpnActive;
    }

    boolean isGaming() {
        return mGlobalStatus.gaming;
    }

    String getForegroundPackage() {
        return mGlobalStatus.foregroundPackage;
    }

    void updateForegroundApp(String foregroundPackage, boolean gaming) {
        mGlobalStatus.foregroundPackage = foregroundPackage == null ? "" : foregroundPackage;
        mGlobalStatus.gaming = gaming;
    }

    RadioQoeInfo getLastQoeInfo() {
        return mGlobalStatus.currentDataQoe;
    }

    void setLastQoeInfo(RadioQoeInfo qoeInfo) {
        mGlobalStatus.currentDataQoe = qoeInfo;
    }

    /**
     * Clears only QoE, gaming and the foreground package. The enabled, call, data, airplane and
     * connectivity flags stay as they are.
     */
    void clearTransientRuntimeInputs() {
        mGlobalStatus.currentDataQoe = null;
        mGlobalStatus.gaming = false;
        mGlobalStatus.foregroundPackage = "";
    }

    synchronized StateSnapshot getStateSnapshot() {
        return mLastSnapshot;
    }

    synchronized String getCurrentStateName() {
        return mCurrentStateName;
    }

    synchronized String getDebugSummary() {
        return mLastSnapshot.toString();
    }

    /**
     * A null context gives empty(), whose own state name is "UNKNOWN". mCurrentStateName still
     * takes the given name, so the two can differ.
     */
    synchronized StateSnapshot updateStateSnapshot(String stateName, RuntimeContext context) {
        mCurrentStateName = stateName == null ? "UNKNOWN" : stateName;
        if (context == null) {
            mLastSnapshot = StateSnapshot.empty();
            return mLastSnapshot;
        }
        mLastSnapshot = StateSnapshot.fromRuntimeContext(mCurrentStateName, context);
        return mLastSnapshot;
    }
}
