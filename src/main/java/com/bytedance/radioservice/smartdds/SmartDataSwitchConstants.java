/*
 * Static configuration for smart data switching: timing and count thresholds, bit flags recording
 * why a switch is blocked or why a return to the primary card is triggered, switch-type, trigger,
 * event and stability-check codes, and converters that turn these codes and masks into readable
 * strings. Block and return-trigger flags are separate masks that reuse the same low bit
 * positions, so each mask must be decoded with its own converter. Time values are milliseconds
 * built as long products.
 */
package com.bytedance.radioservice.smartdds;

import android.telephony.TelephonyManager;

import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

/**
 * 智能数据切网配置常量。
 */
final class SmartDataSwitchConstants {

    // ==================== 可配置限制阈值 ====================

    static final int PRIMARY_CELL_CHANGE_RETURN_THRESHOLD = 5;
    static final int PRIMARY_DISTINCT_CELL_RETURN_THRESHOLD = 3;

    /**
     * 5 × 60 × 1000 = 300,000 ms, that is 5 minutes.
     */
    static final long PRIMARY_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * 15 × 1000 = 15,000 ms.
     */
    static final long PRIMARY_NO_SERVICE_DEGRADED_MS = 15L * 1000L;
    /**
     * 30,000 ms, the same length as VERIFY_BACKUP_TIMEOUT_MS and
     * VERIFY_BACKUP_HARD_TRIGGER_TIMEOUT_MS.
     */
    static final long REQUEST_THROTTLE_MS = 30L * 1000L;

    // ==================== 验证备用卡参数 ====================

    static final long VERIFY_BACKUP_TIMEOUT_MS = 30L * 1000L;
    /**
     * At one poll per 1,000 ms, the 30,000 ms VERIFY_BACKUP_TIMEOUT_MS spans 30 poll intervals;
     * changing either value changes that ratio.
     */
    static final long VERIFY_BACKUP_POLL_INTERVAL_MS = 1000L;
    static final long VERIFY_BACKUP_HARD_TRIGGER_TIMEOUT_MS = 30L * 1000L;
    /**
     * 3 × 1000 = 3,000 ms.
     */
    static final long SWITCH_OBSERVE_DELAY_MS = 3L * 1000L;
    /** 备用卡验证失败后的惩罚时长（10 分钟）。 */
    static final long BACKUP_VERIFY_FAILURE_PENALTY_MS = 10L * 60L * 1000L;

    // ==================== 备用卡健康检查阈值 ====================

    static final int MIN_BACKUP_SIGNAL_LEVEL = 3;

    /** 备用 QoE 劣化的连续次数阈值。 */
    static final int BACKUP_QOE_DEGRADED_CONSECUTIVE_COUNT = 3;

    /** 备用 QoE 劣化的最小持续时长（2 秒）。 */
    static final long BACKUP_QOE_DEGRADED_MIN_DURATION_MS = 2L * 1000L;

    /** 备用驻留最短时长（5 分钟）。 */
    static final long BACKUP_MIN_RESIDENCE_MS = 5L * 60L * 1000L;

    /** 备用会话用量默认上限（字节），即 500 MiB。 */
    static final long DEFAULT_BACKUP_SESSION_USAGE_LIMIT_BYTES = 500L * 1024L * 1024L;

    /** 备用用量上限轮询间隔（15 秒）。 */
    static final long BACKUP_USAGE_LIMIT_POLL_INTERVAL_MS = 15L * 1000L;

    // ==================== 禁切原因位掩码 ====================

    static final int BLOCK_NONE = 0;
    /** WiFi 已连接 */
    static final int BLOCK_WIFI = 1 << 0;
    /** 通话态 */
    static final int BLOCK_CALL = 1 << 1;
    /** 游戏态 */
    static final int BLOCK_GAME = 1 << 2;
    /** VPN 态 */
    static final int BLOCK_VPN = 1 << 3;
    /** 双卡同运营商 */
    static final int BLOCK_SAME_OPERATOR = 1 << 4;
    /** 漫游 */
    static final int BLOCK_ROAMING = 1 << 5;

    // ==================== 禁切原因位掩码（备用卡） ====================

    /** 备用无服务 */
    static final int BLOCK_BACKUP_NO_SERVICE = 1 << 6;
    /** 备用弱信号 */
    static final int BLOCK_BACKUP_WEAK_SIGNAL = 1 << 7;
    /** 备用无余额 */
    static final int BLOCK_BACKUP_NO_BALANCE = 1 << 8;
    /** 数据未开启 */
    static final int BLOCK_DATA_DISABLED = 1 << 9;
    /** 无备用卡 */
    static final int BLOCK_NO_BACKUP_SIM = 1 << 10;
    /** 用量状态未知 */
    static final int BLOCK_USAGE_UNKNOWN = 1 << 11;

    // ==================== 禁切原因位掩码（系统状态） ====================

    /** 冷却期 */
    static final int BLOCK_COOLDOWN = 1 << 12;
    /** 备用验证惩罚 */
    static final int BLOCK_BACKUP_VERIFY_PENALTY = 1 << 13;
    /** 飞行模式 */
    static final int BLOCK_AIRPLANE_MODE = 1 << 14;
    /** 屏幕关闭 */
    static final int BLOCK_SCREEN_OFF = 1 << 15;
    /** 非 460 MCC 的 SIM */
    static final int BLOCK_NON_460_SIM = 1 << 16;
    /** 小区切换次数少于 PRIMARY_CELL_CHANGE_RETURN_THRESHOLD */
    static final int BLOCK_CELL_CHANGE_LT5 = 1 << 17;
    /** 备用卡不是 4G 或 5G */
    static final int BLOCK_BACKUP_NOT_4G_5G = 1 << 18;
    /** 移动场景禁切 */
    static final int BLOCK_MOBILITY_SCENE = 1 << 19;
    /** 备用卡处于 overdue 状态 */
    static final int BLOCK_BACKUP_OVERDUE = 1 << 20;
    /** 备用卡数据未开启 */
    static final int BLOCK_BACKUP_DATA_DISABLED = 1 << 21;

    // ==================== 返回触发位掩码 ====================

    static final int RETURN_TRIGGER_NONE = 0;
    /**
     * Bits 0 to 7 form the return-trigger mask, combined with | and tested with &, e.g.
     * PRIMARY_READY | WIFI_ACTIVE = 3. These values overlap the BLOCK_* flags numerically: 1 is
     * also BLOCK_WIFI.
     */
    static final int RETURN_TRIGGER_PRIMARY_READY = 1 << 0;
    static final int RETURN_TRIGGER_WIFI_ACTIVE = 1 << 1;
    static final int RETURN_TRIGGER_DATA_DISABLED = 1 << 2;
    static final int RETURN_TRIGGER_BACKUP_DEGRADED = 1 << 3;
    static final int RETURN_TRIGGER_FEATURE_DISABLED = 1 << 4;
    static final int RETURN_TRIGGER_SIM_CHANGED = 1 << 5;
    static final int RETURN_TRIGGER_AIRPLANE_MODE = 1 << 6;
    /**
     * Highest return-trigger bit, 128; a mask with all eight triggers set is 255.
     */
    static final int RETURN_TRIGGER_BACKUP_USAGE_LIMIT = 1 << 7;

    /**
     * Returns "none" only for 0; otherwise appends labels in fixed bit order, not the order bits
     * were set, so 65 (PRIMARY_READY and AIRPLANE_MODE) gives "primary_ready|airplane_mode". Bits
     * with no constant listed here are skipped.
     */
    static String returnTriggerMaskToString(int mask) {
        if (mask == RETURN_TRIGGER_NONE) return "none";
        StringBuilder sb = new StringBuilder();
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_PRIMARY_READY, "primary_ready");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_WIFI_ACTIVE, "wifi_active");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_DATA_DISABLED, "data_disabled");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_BACKUP_DEGRADED, "backup_degraded");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_FEATURE_DISABLED, "feature_disabled");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_SIM_CHANGED, "sim_changed");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_AIRPLANE_MODE, "airplane_mode");
        appendReturnTrigger(sb, mask, RETURN_TRIGGER_BACKUP_USAGE_LIMIT, "backup_usage_limit");
        return sb.toString();
    }

    /**
     * Adds '|' only when the builder already holds a label, so the first label has no leading
     * separator and the result never ends with one.
     */
    private static void appendReturnTrigger(StringBuilder sb, int mask, int bit, String label) {
        if ((mask & bit) == 0) return;
        if (sb.length() > 0) sb.append('|');
        sb.append(label);
    }

    /**
     * Same scheme as returnTriggerMaskToString over the 22 block bits (0 to 21), with "BLOCK_NONE"
     * for 0; e.g. BLOCK_WIFI | BLOCK_CALL = 3 gives "WIFI|CALL", and 1 << 12 = 4096 gives
     * "COOLDOWN".
     */
    static String blockMaskToString(int mask) {
        if (mask == BLOCK_NONE) return "BLOCK_NONE";
        StringBuilder sb = new StringBuilder();
        appendBlock(sb, mask, BLOCK_WIFI, "WIFI");
        appendBlock(sb, mask, BLOCK_CALL, "CALL");
        appendBlock(sb, mask, BLOCK_GAME, "GAME");
        appendBlock(sb, mask, BLOCK_VPN, "VPN");
        appendBlock(sb, mask, BLOCK_SAME_OPERATOR, "SAME_OPERATOR");
        appendBlock(sb, mask, BLOCK_ROAMING, "ROAMING");
        appendBlock(sb, mask, BLOCK_BACKUP_NO_SERVICE, "BACKUP_NO_SERVICE");
        appendBlock(sb, mask, BLOCK_BACKUP_WEAK_SIGNAL, "BACKUP_WEAK_SIGNAL");
        appendBlock(sb, mask, BLOCK_BACKUP_NO_BALANCE, "BACKUP_NO_BALANCE");
        appendBlock(sb, mask, BLOCK_DATA_DISABLED, "DATA_DISABLED");
        appendBlock(sb, mask, BLOCK_NO_BACKUP_SIM, "NO_BACKUP_SIM");
        appendBlock(sb, mask, BLOCK_USAGE_UNKNOWN, "USAGE_UNKNOWN");
        appendBlock(sb, mask, BLOCK_COOLDOWN, "COOLDOWN");
        appendBlock(sb, mask, BLOCK_BACKUP_VERIFY_PENALTY, "BACKUP_VERIFY_PENALTY");
        appendBlock(sb, mask, BLOCK_AIRPLANE_MODE, "AIRPLANE_MODE");
        appendBlock(sb, mask, BLOCK_SCREEN_OFF, "SCREEN_OFF");
        appendBlock(sb, mask, BLOCK_NON_460_SIM, "NON_460_SIM");
        appendBlock(sb, mask, BLOCK_CELL_CHANGE_LT5, "CELL_CHANGE_LT5");
        appendBlock(sb, mask, BLOCK_BACKUP_NOT_4G_5G, "BACKUP_NOT_4G_5G");
        appendBlock(sb, mask, BLOCK_MOBILITY_SCENE, "MOBILITY_SCENE");
        appendBlock(sb, mask, BLOCK_BACKUP_OVERDUE, "BACKUP_OVERDUE");
        appendBlock(sb, mask, BLOCK_BACKUP_DATA_DISABLED, "BACKUP_DATA_DISABLED");
        return sb.toString();
    }

    /**
     * Same separator rule as appendReturnTrigger.
     */
    private static void appendBlock(StringBuilder sb, int mask, int bit, String name) {
        if ((mask & bit) == 0) return;
        if (sb.length() > 0) sb.append('|');
        sb.append(name);
    }

    /**
     * SWITCH_TYPE_NONE and any unrecognized value both print "NONE", so an out-of-range type looks
     * the same as no switch in the output.
     */
    static String switchTypeToString(int type) {
        switch (type) {
            case SWITCH_TYPE_TO_BACKUP: return "TO_BACKUP";
            case SWITCH_TYPE_TO_BACKUP_FOR_CALL: return "TO_BACKUP_FOR_CALL";
            case SWITCH_TYPE_TO_PRIMARY: return "TO_PRIMARY";
            case SWITCH_TYPE_NONE:
            default: return "NONE";
        }
    }

    /**
     * BACKUP_TRIGGER_UNKNOWN and any unrecognized value both print "UNKNOWN".
     */
    static String backupTriggerToString(int trigger) {
        switch (trigger) {
            case BACKUP_TRIGGER_HARD_NO_SERVICE: return "HARD_NO_SERVICE";
            case BACKUP_TRIGGER_RECOVERY_QOE: return "RECOVERY_QOE";
            case BACKUP_TRIGGER_CALL: return "CALL";
            case BACKUP_TRIGGER_UNKNOWN:
            default: return "UNKNOWN";
        }
    }

    /**
     * TelephonyManager.CALL_STATE_* 常量映射为可读字符串。
     */
    static String callStateToString(int callState) {
        // Unlisted values keep their number, e.g. 7 prints "UNKNOWN(7)".
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE: return "IDLE";
            case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
            default: return "UNKNOWN(" + callState + ")";
        }
    }

    /**
     * 多 SIM 语音能力值映射为可读字符串。
     *
     * <ul>
     *   <li>1 — DSDS</li>
     *   <li>2 — PSEUDO_DSDA</li>
     *   <li>3 — DSDA</li>
     *   <li>4 — UNSUPPORTED</li>
     * </ul>
     */
    static String multiSimVoiceCapabilityToString(int capability) {
        // Values outside 1 to 4, including 0, print plain "UNKNOWN" without the number.
        switch (capability) {
            case 1: return "DSDS";
            case 2: return "PSEUDO_DSDA";
            case 3: return "DSDA";
            case 4: return "UNSUPPORTED";
            default: return "UNKNOWN";
        }
    }

    /**
     * -1 is what sanitizeMobilityScene returns for any invalid id and prints plain "UNKNOWN";
     * other unlisted values print with their number, e.g. 12 gives "UNKNOWN(12)".
     */
    static String mobilitySceneToString(int scene) {
        switch (scene) {
            case -1: return "UNKNOWN";
            case 0: return "WALK";
            case 1: return "RUN";
            case 2: return "BICYCLE";
            case 3: return "DRIVE";
            case 4: return "SUBWAY";
            case 5: return "ELEVATOR";
            case 6: return "AIRPORT";
            case 7: return "TRAIN";
            case 8: return "BORDER";
            case 9: return "CONCERT";
            default: return "UNKNOWN(" + scene + ")";
        }
    }

    /**
     * 校验原始场景 id：合法场景（0~9）保持原值，其余一律返回 -1（未知）。
     */
    static int sanitizeMobilityScene(int nativeValue) {
        // Only 0 to 9 pass through unchanged; e.g. 12 or -5 become -1, so a sanitized id always
        // has a name in mobilitySceneToString.
        switch (nativeValue) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return nativeValue;
            default:
                return -1;
        }
    }

    /**
     * Renders only the score and rtt fields, e.g. "score=80,rtt=45"; a null object gives "null"
     * instead of throwing.
     */
    static String qoeToShortString(RadioQoeInfo qoe) {
        if (qoe == null) return "null";
        return "score=" + qoe.score + ",rtt=" + qoe.rtt;
    }

    /**
     * Codes 5 and 7 have no constant and print as "UNKNOWN(5)" and "UNKNOWN(7)", as does any other
     * unlisted code.
     */
    static String stabilityCheckTypeToString(int type) {
        switch (type) {
            case STABILITY_CHECK_PRIMARY_NO_SERVICE: return "PRIMARY_NO_SERVICE";
            case STABILITY_CHECK_SWITCH_THROTTLE: return "SWITCH_THROTTLE";
            case STABILITY_CHECK_BACKUP_RESIDENCE: return "BACKUP_RESIDENCE";
            case STABILITY_CHECK_PRIMARY_COOLDOWN: return "PRIMARY_COOLDOWN";
            case STABILITY_CHECK_BACKUP_VERIFY_PENALTY: return "BACKUP_VERIFY_PENALTY";
            case STABILITY_CHECK_BACKUP_USAGE_LIMIT: return "BACKUP_USAGE_LIMIT";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    // ==================== 切网类型 ====================

    /** 无切网 */
    static final int SWITCH_TYPE_NONE = 0;
    /** 切网到备用卡（方向: 主→备用） */
    static final int SWITCH_TYPE_TO_BACKUP = 1;
    /** 为通话切网到备用卡（方向: 主→备用） */
    static final int SWITCH_TYPE_TO_BACKUP_FOR_CALL = 2;
    /** 切网到主卡（方向: 备用→主） */
    static final int SWITCH_TYPE_TO_PRIMARY = 3;

    // ==================== 事件类型 ====================
    static final int EVENT_SET_ENABLED = 1;
    /**
     * No two EVENT_* values share a number; a new event needs an unused value, and the per-slot
     * events below start at 156.
     */
    static final int EVENT_ACTIVE_DATA_SUBSCRIPTION_CHANGED = 2;
    static final int EVENT_CONNECTIVITY_CHANGED = 3;
    static final int EVENT_CALL_STATE_CHANGED = 4;
    static final int EVENT_DATA_ENABLED_CHANGED = 5;
    static final int EVENT_FOREGROUND_CHANGED = 6;
    static final int EVENT_QOE_CHANGED = 7;
    static final int EVENT_REEVALUATE = 8;
    static final int EVENT_SWITCH_TIMEOUT = 9;
    static final int EVENT_SERVICE_STATE_CHANGED = 10;
    static final int EVENT_SIGNAL_STRENGTH_CHANGED = 11;
    static final int EVENT_VERIFY_BACKUP_POLL = 12;
    static final int EVENT_VERIFY_BACKUP_TIMEOUT = 13;
    static final int EVENT_SIM_STATE_CHANGED = 15;
    static final int EVENT_AIRPLANE_MODE_CHANGED = 14;
    static final int EVENT_MOBILITY_SCENE_CHANGED = 16;
    static final int EVENT_RECOVERY_SWITCH_REQUEST = 17;
    static final int EVENT_USER_DEFAULT_DATA_CHANGED = 18;
    static final int EVENT_SET_MOBILITY_SCENE_SWITCH_ALLOWED = 19;
    static final int EVENT_BACKUP_USAGE_LIMIT_REACHED = 20;
    static final int EVENT_OVERDUE_STATE_CHANGED = 21;
    static final int EVENT_CELL_QOE_STATUS_CHANGED = 22;

    // 按卡槽区分的事件
    static final int EVENT_SMART_DATA_SWITCH_OVERDUE_STATE_SLOT_0 = 156;
    /**
     * Each per-slot kind pairs slot 0 with slot 0's value plus one for slot 1, e.g. service state
     * 166 and 167, signal strength 168 and 169.
     */
    static final int EVENT_SMART_DATA_SWITCH_OVERDUE_STATE_SLOT_1 = 157;
    static final int EVENT_SMART_DATA_SWITCH_SERVICE_STATE_SLOT_0 = 166;
    static final int EVENT_SMART_DATA_SWITCH_SERVICE_STATE_SLOT_1 = 167;
    static final int EVENT_SMART_DATA_SWITCH_SIGNAL_STRENGTH_SLOT_0 = 168;
    static final int EVENT_SMART_DATA_SWITCH_SIGNAL_STRENGTH_SLOT_1 = 169;
    static final int EVENT_SMART_DATA_SWITCH_SIM_STATE_SLOT_0 = 170;
    static final int EVENT_SMART_DATA_SWITCH_SIM_STATE_SLOT_1 = 171;

    // ==================== 备用切网触发来源 ====================

    static final int BACKUP_TRIGGER_UNKNOWN = 0;
    /** 主卡持续无服务 */
    static final int BACKUP_TRIGGER_HARD_NO_SERVICE = 1;
    /** QoE 恢复 */
    static final int BACKUP_TRIGGER_RECOVERY_QOE = 2;
    /** 通话 */
    static final int BACKUP_TRIGGER_CALL = 3;

    // ==================== 稳定性检查类型 ====================

    static final int STABILITY_CHECK_PRIMARY_NO_SERVICE = 1;
    static final int STABILITY_CHECK_SWITCH_THROTTLE = 2;
    static final int STABILITY_CHECK_BACKUP_RESIDENCE = 3;
    static final int STABILITY_CHECK_PRIMARY_COOLDOWN = 4;
    static final int STABILITY_CHECK_BACKUP_VERIFY_PENALTY = 6;
    static final int STABILITY_CHECK_BACKUP_USAGE_LIMIT = 8;

    /**
     * Private empty constructor stops instantiation from outside; every member is static.
     */
    private SmartDataSwitchConstants() {
    }
}
