/*
 * Bundles one moment of switching state: a timestamp, the per-SIM PhoneStatus array, the global
 * switch status and the switch session, all stored by reference. Lookups scan the array for the
 * first phone with a given role or with isActiveDataSub set, and accessors turn a missing phone
 * into -1, 0, false or null. deepCopy duplicates phones and global status but shares the session.
 */
package com.bytedance.radioservice.smartdds;

import com.bytedance.radioservice.phoneinfo.CellularUsageService;

/**
 * 状态机运行时上下文：某一时刻的各卡状态、全局切网状态与切网会话。
 */
final class RuntimeContext {
    final long nowElapsedMs;
    final PhoneStatus[] phones;
    final GlobalSwitchStatus global;
    final SwitchSession switchSession;

    RuntimeContext(long nowElapsedMs, PhoneStatus[] phones,
                   GlobalSwitchStatus global, SwitchSession switchSession) {
        this.nowElapsedMs = nowElapsedMs;
        this.phones = phones;
        this.global = global;
        this.switchSession = switchSession;
    }

    PhoneStatus getPrimary() {
        return findByRole(PhoneStatus.CardRole.PRIMARY);
    }

    PhoneStatus getBackup() {
        return findByRole(PhoneStatus.CardRole.BACKUP);
    }

    /**
     * First phone in array order with isActiveDataSub set wins; null when none is flagged or
     * phones is null.
     */
    PhoneStatus getActiveDataPhone() {
        if (phones == null) return null;
        for (PhoneStatus p : phones) {
            if (p != null && p.isActiveDataSub) return p;
        }
        return null;
    }

    /**
     * Returns -1 when no phone has the role, the same value PhoneStatus uses for an unset id.
     */
    int getPrimarySlotId() {
        PhoneStatus p = getPrimary();
        return p != null ? p.slotId : -1;
    }

    int getBackupSlotId() {
        PhoneStatus p = getBackup();
        return p != null ? p.slotId : -1;
    }

    int getActiveDataSlotId() {
        PhoneStatus p = getActiveDataPhone();
        return p != null ? p.slotId : -1;
    }

    int getPrimarySubId() {
        PhoneStatus p = getPrimary();
        return p != null ? p.subId : -1;
    }

    int getBackupSubId() {
        PhoneStatus p = getBackup();
        return p != null ? p.subId : -1;
    }

    int getActiveDataSubId() {
        PhoneStatus p = getActiveDataPhone();
        return p != null ? p.subId : -1;
    }

    CellularUsageService.SmartSwitchUsageSnapshot getBackupUsageSnapshot() {
        PhoneStatus p = getBackup();
        return p != null ? p.usageSnapshot : null;
    }

    boolean isPrimarySwitchThrottled() {
        PhoneStatus p = getPrimary();
        return p != null && p.switchThrottled;
    }

    /**
     * With no primary phone this reports 0 ms, matching isPrimarySwitchThrottled returning false.
     */
    long getPrimarySwitchThrottleRemainingMs() {
        PhoneStatus p = getPrimary();
        return p != null ? p.switchThrottleRemainingMs : 0L;
    }

    boolean isBackupSwitchThrottled() {
        PhoneStatus p = getBackup();
        return p != null && p.switchThrottled;
    }

    long getBackupSwitchThrottleRemainingMs() {
        PhoneStatus p = getBackup();
        return p != null ? p.switchThrottleRemainingMs : 0L;
    }

    boolean isOnPrimary() {
        PhoneStatus p = getPrimary();
        return p != null && p.isActiveDataSub;
    }

    /**
     * Uses phoneId as the array index and does not compare it with each entry's phoneId field; a
     * negative or too-large id, such as 2 on a two-entry array, gives null.
     */
    PhoneStatus getByPhoneId(int phoneId) {
        if (phones == null || phoneId < 0 || phoneId >= phones.length) return null;
        return phones[phoneId];
    }

    /**
     * Returns the first match, so if two phones carry the same role the lower index wins; phones
     * with role UNKNOWN are never found through getPrimary or getBackup.
     */
    private PhoneStatus findByRole(PhoneStatus.CardRole role) {
        if (phones == null) return null;
        for (PhoneStatus p : phones) {
            if (p != null && p.role == role) return p;
        }
        return null;
    }

    /**
     * Copies each non-null PhoneStatus via copy(), keeps null entries null, and substitutes a new
     * GlobalSwitchStatus for a null global, so the copy's global is never null. ctx itself must
     * not be null.
     */
    static RuntimeContext deepCopy(RuntimeContext ctx) {
        PhoneStatus[] copiedPhones = null;
        if (ctx.phones != null) {
            copiedPhones = new PhoneStatus[ctx.phones.length];
            for (int i = 0; i < ctx.phones.length; i++) {
                copiedPhones[i] = ctx.phones[i] != null ? ctx.phones[i].copy() : null;
            }
        }
        GlobalSwitchStatus copiedGlobal = ctx.global != null ? ctx.global.copy() : new GlobalSwitchStatus();
        // switchSession 不复制，直接引用
        return new RuntimeContext(ctx.nowElapsedMs, copiedPhones,
                copiedGlobal, ctx.switchSession);
    }
}
