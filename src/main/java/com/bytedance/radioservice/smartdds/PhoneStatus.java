/*
 * Mutable snapshot of one SIM slot's telephony state, held in package-private fields whose
 * defaults (-1 ids, UNKNOWN enums, zero counters) mark data not yet filled in. RuntimeContext
 * keeps an array of these, looks phones up by role or by isActiveDataSub, and duplicates them
 * through copy() when it deep-copies a context.
 */
package com.bytedance.radioservice.smartdds;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bytedance.radioservice.phoneinfo.CellularUsageService;

/**
 * 单 SIM 卡状态快照。
 */
final class PhoneStatus {
    // 核心标识
    int phoneId = -1;           // Phone ID
    int slotId = -1;            // SIM槽位
    int subId = -1;             // 订阅ID，-1表示无效

    // 卡角色与数据连接优先级
    enum CardRole { PRIMARY, BACKUP, UNKNOWN }
    CardRole role = CardRole.UNKNOWN;
    boolean isActiveDataSub = false;
    boolean isDefaultDds = false;

    // 服务状态
    ServiceState serviceState;
    enum ServiceStatus { HOME, ROAM, NO_SERVICE, UNKNOWN }
    ServiceStatus serviceStatus = ServiceStatus.UNKNOWN;

    // 网络类型
    enum NetworkType {
        NR, LTE, WCDMA_3G, GSM_2G, OTHER, UNKNOWN;

        /**
         * TelephonyManager.NETWORK_TYPE_* → NetworkType 映射。
         */
        static NetworkType fromAndroid(int androidType) {
            // Raw codes fold into six buckets: 0 gives UNKNOWN, each listed code goes to its
            // bucket, and any code not listed, for example 19, falls into OTHER rather than
            // UNKNOWN.
            switch (androidType) {
                case 0: return UNKNOWN;
                case 1: case 2: case 4: case 7: case 16: return GSM_2G; // GPRS/EDGE/CDMA/1xRTT/GSM
                case 3: case 8: case 9: case 10: case 15: case 17: return WCDMA_3G; // UMTS/HSDPA/HSUPA/HSPA/HSPAP/TD_SCDMA
                case 13: return LTE;              // NETWORK_TYPE_LTE
                case 20: return NR;               // NETWORK_TYPE_NR
                default: return OTHER;
            }
        }
    }
    NetworkType networkType = NetworkType.UNKNOWN;
    /**
     * Kept as the raw int; unlike networkType it is not bucketed through fromAndroid here.
     */
    int dataNetworkType = 0;

    // 信号
    int signalLevel = 0;
    int networkScore = 0;

    // 运营商
    String mccMnc;

    // 网络拒绝码
    int networkReject = 0;

    // 小区
    String servingCellId;

    // SIM 卡状态
    enum CardState { READY, NOT_READY, ABSENT, UNKNOWN }
    CardState cardState = CardState.UNKNOWN;

    // 用量数据
    CellularUsageService.SmartSwitchUsageSnapshot usageSnapshot;

    // 通话
    int callState = TelephonyManager.CALL_STATE_IDLE;

    // 切网节流与验证惩罚
    boolean switchThrottled;
    long switchThrottleRemainingMs;
    boolean verifyPenaltyActive;
    long verifyPenaltyRemainingMs;

    /**
     * Only subId decides validity: 0 or any positive id counts, while the default -1 or any other
     * negative value does not; phoneId and slotId are not checked.
     */
    boolean isValid() {
        return subId > -1;
    }

    /**
     * Field-by-field copy: primitives and enums are duplicated, but serviceState and usageSnapshot
     * are shared references, so mutating either object through the copy also changes the source. A
     * new field must be added here or copies keep its default.
     */
    PhoneStatus copy() {
        PhoneStatus c = new PhoneStatus();
        c.phoneId = phoneId;
        c.slotId = slotId;
        c.subId = subId;
        c.role = role;
        c.isActiveDataSub = isActiveDataSub;
        c.isDefaultDds = isDefaultDds;
        c.serviceState = serviceState;
        c.serviceStatus = serviceStatus;
        c.networkType = networkType;
        c.dataNetworkType = dataNetworkType;
        c.signalLevel = signalLevel;
        c.networkScore = networkScore;
        c.mccMnc = mccMnc;
        c.networkReject = networkReject;
        c.servingCellId = servingCellId;
        c.cardState = cardState;
        c.usageSnapshot = usageSnapshot;
        c.callState = callState;
        c.switchThrottled = switchThrottled;
        c.switchThrottleRemainingMs = switchThrottleRemainingMs;
        c.verifyPenaltyActive = verifyPenaltyActive;
        c.verifyPenaltyRemainingMs = verifyPenaltyRemainingMs;
        return c;
    }

    @Override
    public String toString() {
        // Prints only a subset; slotId, isDefaultDds, mccMnc, networkScore, networkReject, usage
        // and the remaining-ms values are left out.
        return "PhoneStatus{"
                + "phoneId=" + phoneId
                + ", subId=" + subId
                + ", role=" + role
                + ", isActiveDataSub=" + isActiveDataSub
                + ", serviceStatus=" + serviceStatus
                + ", networkType=" + networkType
                + ", servingCellId=" + servingCellId
                + ", signalLevel=" + signalLevel
                + ", cardState=" + cardState
                + ", callState=" + callState
                + ", switchThrottled=" + switchThrottled
                + ", verifyPenaltyActive=" + verifyPenaltyActive
                + '}';
    }
}
