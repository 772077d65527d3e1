/*
 * Registry of tunable HST parameters: each Item holds a group, a base settings key, a type,
 * default text, a unit and an inclusive range, and normalize checks a submitted value against them
 * and rewrites it in a standard form. Items in some groups can also be stored per carrier and RAT
 * profile, under keys that put carrier and RAT tokens between SETTINGS_PREFIX and the config name.
 * The static initializer walks ITEMS once. It indexes every storage key and every config name,
 * fails class loading on any duplicate, and then records per-profile default overrides.
 * getLookupKeys and getDefaultValue fall back in the same order: exact profile, the carrier with
 * all RATs, the shared CT_CU layer for CT or CU, all carriers with the same RAT, and finally the
 * base key or the Item default.
 */
package com.bytedance.radioservice.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * HST运营配置白名单。数字字面量集中放在这里。
 */
public final class HstConfigContract {
    /**
     * Every base key is this prefix plus the config name, e.g. "cell_rsrp_near" becomes
     * "radio_hst_debug_cell_rsrp_near"; getConfigName and getSettingsKey strip the prefix by its
     * length, so changing it renames every stored key.
     */
    public static final String SETTINGS_PREFIX = "radio_hst_debug_";

    /**
     * Type codes read by normalize: TYPE_DOUBLE takes the floating-point branch, and any other
     * type, TYPE_LONG included, is parsed as a long.
     */
    public static final int TYPE_LONG = 1;
    public static final int TYPE_DOUBLE = 2;

    /**
     * Carrier profile codes; CARRIER_ALL is written into keys as the token "all", or produces the
     * bare base key when the RAT is also all.
     */
    public static final int CARRIER_ALL = 0;
    /**
     * Deprecated, but validateProfile still accepts it and STORAGE_CARRIER_PROFILES still lists
     * it: keys with the token "ctcu" form a shared fallback layer that is checked for CARRIER_CT
     * and CARRIER_CU before the all-carrier layer.
     */
    @Deprecated
    public static final int CARRIER_CT_CU = 1;
    public static final int CARRIER_CMCC = 2;
    public static final int CARRIER_CT = 3;
    public static final int CARRIER_CU = 4;
    /**
     * Public carrier list without the deprecated CT_CU code; storage-key enumeration walks
     * STORAGE_CARRIER_PROFILES instead, so ctcu keys are still indexed.
     */
    public static final int[] CARRIER_PROFILES = {
            CARRIER_ALL, CARRIER_CT, CARRIER_CU, CARRIER_CMCC
    };
    /**
     * Every carrier code that can appear in a stored key, in the order getAllSettingsKeys walks
     * them; it must stay above ITEMS and the static block, because class initialization runs in
     * textual order and the indexing loop reads this array.
     */
    private static final int[] STORAGE_CARRIER_PROFILES = {
            CARRIER_ALL, CARRIER_CT_CU, CARRIER_CT, CARRIER_CU, CARRIER_CMCC
    };

    /**
     * RAT profile codes; ratToken writes them into keys as "all", "nr" or "lte", so the numeric
     * values never appear in a key.
     */
    public static final int RAT_ALL = 0;
    public static final int RAT_NR = 6;
    public static final int RAT_LTE = 3;
    /**
     * Inner loop of getAllSettingsKeys, so for each carrier the ALL, NR and LTE keys are produced
     * in that order.
     */
    public static final int[] RAT_PROFILES = {RAT_ALL, RAT_NR, RAT_LTE};

    /**
     * Built through integer or duration, whose short Item constructor grants profile support only
     * to groups that isStrategyGroup lists; this group is not one of them, so each item here has
     * only its base key. Arguments are group, config name, label, default, unit, min and max, e.g.
     * a -100 dBm default inside the inclusive range -200 to 0.
     */
    public static final Item CELL_RSRP_NEAR = integer("相对小区移动性", "cell_rsrp_near", "RSRP近场门限", -100, "dBm", -200, 0);
    public static final Item CELL_RSRP_FAR = integer("相对小区移动性", "cell_rsrp_far", "RSRP远场门限", -115, "dBm", -200, 0);
    public static final Item CELL_SINR_NEAR = integer("相对小区移动性", "cell_sinr_near", "SINR近场门限", 10, "dB", -100, 100);
    public static final Item CELL_SINR_FAR = integer("相对小区移动性", "cell_sinr_far", "SINR远场门限", -5, "dB", -100, 100);
    public static final Item CELL_PL_NEAR = integer("相对小区移动性", "cell_pl_near", "Pathloss近场门限", 105, "dB", 0, 300);
    public static final Item CELL_PL_FAR = integer("相对小区移动性", "cell_pl_far", "Pathloss远场门限", 125, "dB", 0, 300);
    public static final Item CELL_PHR_NEAR = integer("相对小区移动性", "cell_phr_near", "PHR近场门限", 2, "dB", -100, 100);
    public static final Item CELL_PHR_FAR = integer("相对小区移动性", "cell_phr_far", "PHR远场门限", -2, "dB", -100, 100);
    public static final Item CELL_PUSCH_POWER_NEAR = integer("相对小区移动性", "cell_pusch_power_near", "PUSCH功率近场门限", 10, "dBm", -100, 100);
    public static final Item CELL_PUSCH_POWER_FAR = integer("相对小区移动性", "cell_pusch_power_far", "PUSCH功率远场门限", 20, "dBm", -100, 100);
    /**
     * Vote counts are limited to 1 through 5, so normalize rejects "0" or "6" and puts the label
     * in the exception message.
     */
    public static final Item CELL_NEAR_SCORE = integer("相对小区移动性", "cell_near_score", "近场最少票数", 2, "票", 1, 5);
    public static final Item CELL_FAR_SCORE = integer("相对小区移动性", "cell_far_score", "远场最少票数", 4, "票", 1, 5);
    /**
     * duration fixes the unit to ms and the range to 0 through 86,400,000, which is one day; only
     * the default differs per item.
     */
    public static final Item CELL_SMOOTH_WINDOW = duration("相对小区移动性", "cell_smooth_window_ms", "趋势平滑窗口", 2_000);
    public static final Item CELL_TREND_STEP = duration("相对小区移动性", "cell_trend_step_ms", "趋势点间隔", 1_000);
    public static final Item CELL_TREND_POINTS = integer("相对小区移动性", "cell_trend_points", "趋势点数量", 4, "个", 2, 20);
    public static final Item CELL_FAST_FADING_WINDOW = duration("相对小区移动性", "cell_fast_fading_window_ms", "快衰窗口", 3_000);
    public static final Item CELL_FAST_RSRP_DROP = integer("相对小区移动性", "cell_fast_rsrp_drop_db", "快衰RSRP下降", 8, "dB", 0, 100);
    public static final Item CELL_FAST_SINR_DROP = integer("相对小区移动性", "cell_fast_sinr_drop_db", "快衰SINR下降", 5, "dB", 0, 100);
    public static final Item CELL_FAST_PL_RISE = integer("相对小区移动性", "cell_fast_pl_rise_db", "快衰Pathloss上升", 10, "dB", 0, 100);

    /**
     * Motion-detection items also belong to a group outside the strategy groups, so each keeps a
     * single base key.
     */
    public static final Item MOTION_STABLE_CELL_DURATION = duration("Modem运动识别", "motion_stable_cell_ms", "稳定小区驻留", 5_000);
    public static final Item MOTION_STATIC_HISTORY = duration("Modem运动识别", "motion_static_history_ms", "静止历史窗口", 90_000);
    public static final Item MOTION_MOBILE_RUNNING_HISTORY = duration("Modem运动识别", "motion_mobile_running_history_ms", "移动高速历史窗口", 100_000);
    public static final Item MOTION_CT_RUNNING_HISTORY = duration("Modem运动识别", "motion_ct_running_history_ms", "电联高速历史窗口", 50_000);
    public static final Item MOTION_STATIC_TA_RESIDENCE = duration("Modem运动识别", "motion_static_ta_residence_ms", "静止TA最短驻留", 20_000);
    public static final Item MOTION_RUNNING_TA_RESIDENCE = duration("Modem运动识别", "motion_running_ta_residence_ms", "高速TA最短驻留", 10_000);
    public static final Item MOTION_STATIC_LONG_RESIDENCE = duration("Modem运动识别", "motion_static_long_residence_ms", "静止长驻留", 60_000);
    public static final Item MOTION_STATIC_DOMINANT_DURATION = duration("Modem运动识别", "motion_static_dominant_ms", "主导小区驻留", 70_000);
    public static final Item MOTION_BEAM_TCI_WINDOW = duration("Modem运动识别", "motion_beam_tci_window_ms", "Beam/TCI窗口", 60_000);
    public static final Item MOTION_OTHER_CONFIRM = duration("Modem运动识别", "motion_other_confirm_ms", "OTHER确认时长", 60_000);
    public static final Item MOTION_SHORT_CELL_RESIDENCE = duration("Modem运动识别", "motion_short_cell_residence_ms", "快速小区最短驻留", 3_000);
    public static final Item MOTION_HIGH_SPEED_CELL_MAX_RESIDENCE = duration("Modem运动识别", "motion_high_speed_cell_max_ms", "快速小区最长驻留", 35_000);
    public static final Item MOTION_TUNNEL_RSRP_WINDOW = duration("Modem运动识别", "motion_tunnel_rsrp_window_ms", "隧道RSRP窗口", 1_000);
    public static final Item MOTION_TUNNEL_HOLD = duration("Modem运动识别", "motion_tunnel_hold_ms", "隧道保持时长", 4_000);
    /**
     * decimal items are TYPE_DOUBLE, so normalize accepts fractional text such as "0.5" and
     * rewrites it with Double.toString; the default 1.0 is stored as "1.0".
     */
    public static final Item MOTION_STATIC_TA_VARIANCE = decimal("Modem运动识别", "motion_static_ta_variance", "静止TA方差", 1.0, "方差", 0, 1_000_000);
    public static final Item MOTION_RUNNING_TA_VARIANCE = decimal("Modem运动识别", "motion_running_ta_variance", "高速TA方差", 3.0, "方差", 0, 1_000_000);
    /**
     * A ratio limited to 0 through 1 inclusive, so "1.2" or "NaN" fails normalize.
     */
    public static final Item MOTION_UNIQUE_TCI_RATIO = decimal("Modem运动识别", "motion_unique_tci_ratio", "唯一TCI占比", 0.8, "比例", 0, 1);
    public static final Item MOTION_TUNNEL_DROP_RATE = decimal("Modem运动识别", "motion_tunnel_drop_rate", "隧道RSRP下降速率", 10.0, "dB/s", 0, 1_000);
    public static final Item MOTION_TUNNEL_LOW_RSRP = integer("Modem运动识别", "motion_tunnel_low_rsrp", "隧道低RSRP", -125, "dBm", -200, 0);
    public static final Item MOTION_TUNNEL_FAST_DROP = integer("Modem运动识别", "motion_tunnel_fast_drop_db", "隧道RSRP快速下降", 10, "dB", 0, 100);
    public static final Item MOTION_HST_HISTORY_LIMIT = integer("Modem运动识别", "motion_hst_history_limit", "HST线路历史小区数", 8, "个", 1, 100);
    public static final Item MOTION_HST_CELL_THRESHOLD = integer("Modem运动识别", "motion_hst_cell_threshold", "HST线路命中小区数", 3, "个", 1, 100);
    public static final Item MOTION_CONSECUTIVE_HST_CELL_THRESHOLD = integer("Modem运动识别", "motion_consecutive_hst_cell_threshold", "连续HST小区数", 8, "个", 1, 100);
    public static final Item MOTION_STATIC_UNIQUE_PCI_MAX = integer("Modem运动识别", "motion_static_unique_pci_max", "静止唯一PCI上限", 2, "个", 0, 100);
    public static final Item MOTION_STATIC_STABLE_CELL_MIN = integer("Modem运动识别", "motion_static_stable_cell_min", "静止稳定小区段数", 1, "个", 1, 100);
    public static final Item MOTION_REPEAT_RESIDENCE_COUNT = integer("Modem运动识别", "motion_repeat_residence_count", "重复驻留次数", 4, "次", 1, 100);
    public static final Item MOTION_RUNNING_UNIQUE_PCI = integer("Modem运动识别", "motion_running_unique_pci", "高速唯一PCI门限", 5, "个", 0, 100);
    public static final Item MOTION_BEAM_SWITCH_COUNT = integer("Modem运动识别", "motion_beam_switch_count", "Beam/TCI切换门限", 8, "次", 0, 1_000);
    public static final Item MOTION_RECENT_FAST_CELL_COUNT = integer("Modem运动识别", "motion_recent_fast_cell_count", "最近快速小区数", 5, "个", 1, 100);
    public static final Item MOTION_SAME_TAC_UNIQUE_PCI_MIN = integer("Modem运动识别", "motion_same_tac_unique_pci_min", "同TAC唯一PCI数", 3, "个", 1, 100);
    public static final Item MOTION_TA_SAMPLE_MIN = integer("Modem运动识别", "motion_ta_sample_min", "TA方差最少样本", 2, "个", 1, 100);
    public static final Item MOTION_TUNNEL_RSRP_SAMPLE_MIN = integer("Modem运动识别", "motion_tunnel_rsrp_sample_min", "隧道RSRP最少样本", 2, "个", 1, 100);

    public static final Item WIFI_RSSI_THRESHOLD = integer("车站Wi-Fi", "wifi_rssi_threshold", "目标Wi-Fi RSSI", -65, "dBm", -200, 0);
    public static final Item WIFI_HOLD = duration("车站Wi-Fi", "wifi_hold_ms", "Wi-Fi状态保持", 10_000);
    public static final Item WIFI_SCAN_INTERVAL = duration("车站Wi-Fi", "wifi_scan_interval_ms", "主动扫描周期", 10_000);
    public static final Item WIFI_SLOW_CONFIRM_COUNT = integer("车站Wi-Fi", "wifi_slow_confirm_count", "慢扫描确认次数", 2, "次", 1, 100);

    /**
     * Observer retry, command and scene timings are plain durations outside the strategy groups,
     * so none of them varies by profile.
     */
    public static final Item AOI_REBIND_DELAY = duration("Observer重试", "aoi_rebind_delay_ms", "AOI重绑延时", 10_000);
    public static final Item QOE_REGISTER_RETRY_DELAY = duration("Observer重试", "qoe_register_retry_delay_ms", "QoE注册重试延时", 5_000);
    public static final Item APP_TYPE_REGISTER_RETRY_DELAY = duration("Observer重试", "app_type_register_retry_delay_ms", "AppType注册重试延时", 5_000);
    public static final Item COMMAND_ACK_TIMEOUT = duration("控制事务", "command_ack_timeout_ms", "控制命令ACK超时", 5_000);
    public static final Item SCENARIO_STATION_HST_WINDOW = duration("HST场景", "scenario_station_hst_window_ms", "车站HST确认窗口", 3_600_000);
    public static final Item SCENARIO_TUNNEL_PROTECTION = duration("HST场景", "scenario_tunnel_protection_ms", "隧道Scene保护", 20_000);
    public static final Item SCENARIO_STATION_PROTECTION = duration("HST场景", "scenario_station_protection_ms", "站台Scene保护", 300_000);
    public static final Item SCENARIO_EXIT_WATCHDOG = duration("HST场景", "scenario_exit_watchdog_ms", "Scene退出看护", 6_000);

    /**
     * This group is listed in isStrategyGroup, so each item here supports both carrier and RAT
     * profiles and has fifteen storage keys; the static block gives several of them CT_CU and CMCC
     * default overrides.
     */
    public static final Item QOE_DEFAULT_NR_RESIDENCE = duration("QoE高制式逃生", "qoe_default_nr_residence_ms", "默认NR逃生驻留", 30_000);
    public static final Item QOE_LTE_GOOD_NR_RESIDENCE = duration("QoE高制式逃生", "qoe_lte_good_nr_residence_ms", "上次LTE好时NR驻留", 10_000);
    public static final Item QOE_LTE_BAD_NR_RESIDENCE = duration("QoE高制式逃生", "qoe_lte_bad_nr_residence_ms", "上次LTE差时NR驻留", 120_000);
    public static final Item QOE_ENTER_TIMEOUT = duration("QoE高制式逃生", "qoe_enter_timeout_ms", "NR逃生ENTER超时", 3_000);
    public static final Item QOE_EXIT_TIMEOUT = duration("QoE高制式逃生", "qoe_exit_timeout_ms", "QoE逃生EXIT超时", 3_000);
    public static final Item QOE_LTE_BELOW_GOOD_EXIT = duration("QoE高制式逃生", "qoe_lte_below_good_exit_ms", "LTE非Good退出时长", 120_000);
    public static final Item QOE_LTE_GOOD_EXIT = duration("QoE高制式逃生", "qoe_lte_good_exit_ms", "LTE Good退出时长", 300_000);
    public static final Item QOE_BAD_LTE_EXIT = duration("QoE高制式逃生", "qoe_bad_lte_exit_ms", "LTE Bad退出时长", 10_000);
    public static final Item QOE_LTE_LOW_RSRP = integer("QoE高制式逃生", "qoe_lte_low_rsrp", "LTE低RSRP", -110, "dBm", -200, 0);
    public static final Item QOE_LTE_LOW_SINR = integer("QoE高制式逃生", "qoe_lte_low_sinr", "LTE低SINR", 0, "dB", -100, 100);

    /**
     * High-RAT hold, L2N and frequency-hold groups are strategy groups too, so their items are
     * fully profiled.
     */
    public static final Item HIGH_RAT_RSRP = integer("高制式保持", "high_rat_rsrp", "NR保持RSRP", -110, "dBm", -200, 0);
    public static final Item HIGH_RAT_SINR = integer("高制式保持", "high_rat_sinr", "NR保持SINR", 0, "dB", -100, 100);
    public static final Item HIGH_RAT_EXIT_TIMEOUT = duration("高制式保持", "high_rat_exit_timeout_ms", "高制式保持EXIT超时", 3_000);
    public static final Item HIGH_RAT_PCELL_LOSS_GRACE = duration("高制式保持", "high_rat_pcell_loss_grace_ms", "PCell缺失安全释放等待", 5_000);
    public static final Item L2N_LTE_RESIDENCE = duration("L2N快回", "l2n_lte_residence_ms", "L2N触发LTE驻留", 20_000);
    public static final Item L2N_ENTER_TIMEOUT = duration("L2N快回", "l2n_enter_timeout_ms", "L2N快回ENTER超时", 3_000);
    public static final Item L2N_NEIGHBOR_RSRP = integer("L2N快回", "l2n_neighbor_rsrp", "L2N邻区RSRP", -110, "dBm", -200, 0);
    public static final Item L2N_NEIGHBOR_SINR = integer("L2N快回", "l2n_neighbor_sinr", "L2N邻区SINR", 0, "dB", -100, 100);
    public static final Item FREQ_HOLD_RESIDENCE = duration("服务频点保持", "freq_hold_residence_ms", "频点保持驻留", 3_000);
    /**
     * Built with integer rather than duration, so the lower bound is 1,000 ms instead of 0 while
     * the upper bound is still one day; the static block overrides its default to "20000" for the
     * all-carrier LTE profile.
     */
    public static final Item FREQ_HOLD_MAX_DURATION = integer(
            "服务频点保持", "freq_hold_max_duration_ms", "最大频点保持时长", 60_000, "ms", 1_000, 86_400_000);
    public static final Item FREQ_HOLD_PREVIOUS_BAD_MAX_AGE = duration(
            "服务频点保持", "freq_hold_previous_bad_max_age_ms", "前一Bad频点保持依据最大年龄", 60_000);
    public static final Item FREQ_HOLD_RSRP = integer("服务频点保持", "freq_hold_rsrp", "频点保持RSRP", -110, "dBm", -200, 0);
    public static final Item FREQ_HOLD_SINR = integer("服务频点保持", "freq_hold_sinr", "频点保持SINR", 0, "dB", -100, 100);
    public static final Item FREQ_HOLD_NEIGHBOR_RSRP = integer("服务频点保持", "freq_hold_neighbor_rsrp", "同频邻区保持RSRP", -110, "dBm", -200, 0);
    public static final Item FREQ_HOLD_NEIGHBOR_SINR = integer("服务频点保持", "freq_hold_neighbor_sinr", "同频邻区保持SINR", 0, "dB", -100, 100);

    /**
     * Strategy group; the two deprecated aliases below point at this same object, so the item is
     * indexed only once.
     */
    public static final Item FREQUENCY_SWITCH_EXIT_TIMEOUT = duration("频点互换", "frequency_switch_exit_timeout_ms", "频点互换EXIT超时", 3_000);
    /**
     * Limited to 0 through 15 and parsed as a long, so text such as "0x0F" makes Long.parseLong
     * throw in normalize.
     */
    public static final Item NR_FREQUENCY_SWITCH_CARRIER_MASK = integer("频点互换", "nr_frequency_switch_carrier_mask", "NR换频运营商位图", 15, "bitmask", 0, 15);
    /**
     * A 0 or 1 switch, enforced by its range rather than by a boolean type.
     */
    public static final Item LTE_FREQUENCY_SWITCH_P0_ENABLED = integer("频点互换", "lte_frequency_switch_p0_enabled", "LTE换频P0实验开关", 0, "0/1", 0, 1);
    /**
     * Unlike the ms durations, this hold is in seconds and limited to 1 through 300.
     */
    public static final Item LTE_FREQUENCY_SWITCH_MAX_HOLD = integer("频点互换", "lte_frequency_switch_max_hold_sec", "LTE换频NFL最长保持", 15, "s", 1, 300);
    /**
     * 旧名称别名，均指向FREQUENCY_SWITCH_EXIT_TIMEOUT，不是独立的设置键。
     */
    @Deprecated public static final Item SCELL_EXIT_TIMEOUT = FREQUENCY_SWITCH_EXIT_TIMEOUT;
    /**
     * Assigned from the alias above, so it is the same Item as FREQUENCY_SWITCH_EXIT_TIMEOUT;
     * ITEMS lists only this name, and listing the object under two names would make the static
     * block fail on a duplicate key.
     */
    @Deprecated public static final Item STATION_FREQ_EXIT_TIMEOUT = SCELL_EXIT_TIMEOUT;

    /**
     * SCell items are in a strategy group and fully profiled.
     */
    public static final Item SCELL_ENTER_TIMEOUT = duration("SCell频点互换", "scell_enter_timeout_ms", "SCell换频ENTER超时", 6_000);
    public static final Item SCELL_FAILURE_PENALTY = duration("SCell频点互换", "scell_failure_penalty_ms", "SCell换频失败惩罚", 20_000);
    public static final Item SCELL_PCELL_RESIDENCE = duration("SCell频点互换", "scell_pcell_residence_ms", "SCell PCell最小驻留", 3_000);
    public static final Item SCELL_FREQ_RESIDENCE = duration("SCell频点互换", "scell_freq_residence_ms", "SCell换频驻留", 10_000);
    public static final Item SCELL_LONG_BAD_FREQ_RESIDENCE = duration("SCell频点互换", "scell_long_bad_freq_residence_ms", "SCell长Bad频点驻留", 10_000);
    public static final Item SCELL_CONTINUOUS_BAD_DURATION = duration("SCell频点互换", "scell_continuous_bad_duration_ms", "SCell连续Bad时长", 10_000);
    public static final Item SCELL_NEIGHBOR_WINDOW = duration("SCell频点互换", "scell_neighbor_window_ms", "SCell邻频窗口", 300_000);
    public static final Item SCELL_ATTEMPT_AGING = duration("SCell频点互换", "scell_attempt_aging_ms", "SCell尝试老化", 30_000);
    public static final Item SCELL_DUBIOUS_AGING = duration("SCell频点互换", "scell_dubious_aging_ms", "SCell dubious老化", 180_000);
    public static final Item SCELL_TARGET_RSRP = integer("SCell频点互换", "scell_target_rsrp", "SCell目标RSRP", -110, "dBm", -200, 0);
    public static final Item SCELL_TARGET_SINR = integer("SCell频点互换", "scell_target_sinr", "SCell目标SINR", -2, "dB", -100, 100);
    /**
     * Measured in seconds with the inclusive range 0 through 300, so a zero dwell passes
     * normalize.
     */
    public static final Item SCELL_NR_LTE_DWELL = integer("SCell频点互换", "scell_nr_lte_dwell_sec", "SCell换频LTE驻留", 1, "s", 0, 300);
    public static final Item SCELL_NR_DIRECT_DELAY = duration("SCell频点互换", "scell_nr_direct_delay_ms", "SCell换频Direct延迟", 3_000);

    /**
     * Station frequency escape items and the tunnel escape items below are in strategy groups, so
     * they are fully profiled.
     */
    public static final Item STATION_FREQ_RESIDENCE = duration("站台异频逃生", "station_freq_residence_ms", "站台异频驻留", 10_000);
    public static final Item STATION_FREQ_ENTER_TIMEOUT = duration("站台异频逃生", "station_freq_enter_timeout_ms", "站台异频ENTER超时", 6_000);
    public static final Item STATION_FREQ_NEIGHBOR_WINDOW = duration("站台异频逃生", "station_freq_neighbor_window_ms", "站台邻频窗口", 300_000);
    public static final Item STATION_FREQ_ATTEMPT_AGING = duration("站台异频逃生", "station_freq_attempt_aging_ms", "站台尝试老化", 120_000);
    public static final Item STATION_FREQ_DUBIOUS_AGING = duration("站台异频逃生", "station_freq_dubious_aging_ms", "站台dubious老化", 180_000);
    public static final Item STATION_FREQ_CLEAR_DUBIOUS_ON_SOURCE_RETURN = integer("站台异频逃生", "station_freq_clear_dubious_on_source_return", "站台回源清除dubious", 0, "0/1", 0, 1);
    public static final Item STATION_FREQ_TARGET_RSRP = integer("站台异频逃生", "station_freq_target_rsrp", "站台目标RSRP", -110, "dBm", -200, 0);
    public static final Item STATION_FREQ_TARGET_SINR = integer("站台异频逃生", "station_freq_target_sinr", "站台目标SINR", 0, "dB", -100, 100);
    public static final Item STATION_FREQ_NR_LTE_DWELL = integer("站台异频逃生", "station_freq_nr_lte_dwell_sec", "站台换频LTE驻留", 1, "s", 0, 300);
    public static final Item STATION_FREQ_NR_DIRECT_DELAY = duration("站台异频逃生", "station_freq_nr_direct_delay_ms", "站台换频Direct延迟", 3_000);

    public static final Item TUNNEL_ESCAPE_ENTER_TIMEOUT = duration("隧道快衰逃生", "tunnel_escape_enter_timeout_ms", "隧道逃生ENTER超时", 3_000);
    public static final Item TUNNEL_ESCAPE_RUN_DURATION = duration("隧道快衰逃生", "tunnel_escape_run_duration_ms", "隧道LTE保持", 3_000);

    /**
     * This group is not a strategy group, so items made here by integer, duration or decimal have
     * only a base key. Long.MAX_VALUE as the upper bound is widened to a double in Item, and no
     * parsed long compares greater than it, so these values have no upper limit in practice.
     */
    public static final Item EVAL_DEFAULT_GOOD_KBPS = integer("直播吞吐评估", "eval_default_good_kbps", "默认Good吞吐", 6_000, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_DEFAULT_BAD_KBPS = integer("直播吞吐评估", "eval_default_bad_kbps", "默认Bad吞吐", 1_500, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_GOOD_THRESHOLD_FLOOR_KBPS = integer("直播吞吐评估", "eval_good_threshold_floor_kbps", "Good动态门限兜底", 2_000, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_BAD_THRESHOLD_FLOOR_KBPS = integer("直播吞吐评估", "eval_bad_threshold_floor_kbps", "Bad动态门限兜底", 200, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_THRESHOLD_EXPIRE = duration("直播吞吐评估", "eval_threshold_expire_ms", "动态门槛过期", 600_000);
    public static final Item EVAL_RESULT_FRESHNESS = duration("直播吞吐评估", "eval_result_freshness_ms", "实时评估新鲜度", 5_000);
    public static final Item EVAL_GOOD_WINDOW = duration("直播吞吐评估", "eval_good_window_ms", "Good学习窗口", 20_000);
    public static final Item EVAL_BAD_CONTINUOUS_WINDOW = duration("直播吞吐评估", "eval_bad_continuous_window_ms", "连续卡顿窗口", 10_000);
    public static final Item EVAL_BAD_INTERMITTENT_WINDOW = duration("直播吞吐评估", "eval_bad_intermittent_window_ms", "间歇卡顿窗口", 30_000);
    public static final Item EVAL_BAD_THRESHOLD_BASE_KBPS = integer("直播吞吐评估", "eval_bad_threshold_base_kbps", "动态Bad基准", 100, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_BAD_CONTINUOUS_FACTOR = decimal("直播吞吐评估", "eval_bad_continuous_factor", "连续卡顿放大系数", 1.5, "倍", 0, 100);
    public static final Item EVAL_BAD_THRESHOLD_CEILING_KBPS = integer("直播吞吐评估", "eval_bad_threshold_ceiling_kbps", "动态Bad上限", 2_000, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_SINGLE_STUCK_MAX = duration("直播吞吐评估", "eval_single_stuck_max_ms", "单段间歇卡顿上限", 8_000);
    public static final Item EVAL_PCELL_WINDOW = duration("直播吞吐评估", "eval_pcell_window_ms", "PCell评估窗口", 3_000);
    public static final Item EVAL_PCELL_BAD_SAMPLE_COUNT = integer("直播吞吐评估", "eval_pcell_bad_sample_count", "PCell Bad最少QoE采样", 2, "条", 1, 100);
    public static final Item EVAL_NCELL_SWITCH_GUARD = duration("直播吞吐评估", "eval_ncell_switch_guard_ms", "NCell切换后保护时长", 3_000);
    public static final Item EVAL_NCELL_WINDOW = duration("直播吞吐评估", "eval_ncell_window_ms", "NCell评估窗口", 15_000);
    public static final Item EVAL_NCELL_MIN_RESIDENCE = duration("直播吞吐评估", "eval_ncell_min_residence_ms", "NCell最小跨度", 5_000);
    public static final Item EVAL_NCELL_BAD_STUCK_RATIO = decimal("直播吞吐评估", "eval_ncell_bad_stuck_ratio", "NCell Bad卡顿率", 0.6, "比例", 0, 1);
    public static final Item EVAL_NCELL_BAD_LOW_THROUGHPUT_RATIO = decimal("直播吞吐评估", "eval_ncell_bad_low_throughput_ratio", "NCell Bad低流量率", 0.6, "比例", 0, 1);
    /**
     * ratProfiledDuration makes this item RAT-profiled only: the carrier is dropped when keys are
     * built, which gives the base key plus "all_nr" and "all_lte" variants. The static block
     * overrides the LTE default to "10000".
     */
    public static final Item EVAL_FREQ_WINDOW = ratProfiledDuration("直播吞吐评估", "eval_freq_window_ms", "频点评估窗口", 15_000);
    public static final Item EVAL_FREQ_MIN_RESIDENCE = ratProfiledDuration("直播吞吐评估", "eval_freq_min_residence_ms", "频点最小驻留", 10_000);
    public static final Item EVAL_RAT_WINDOW = ratProfiledDuration("直播吞吐评估", "eval_rat_window_ms", "RAT评估窗口", 20_000);
    public static final Item EVAL_RAT_MIN_RESIDENCE = ratProfiledDuration("直播吞吐评估", "eval_rat_min_residence_ms", "RAT最小驻留", 15_000);
    /**
     * carrierRatProfiledDuration turns on both dimensions whatever the group, so this item has
     * fifteen storage keys and receives CT_CU and CMCC overrides in the static block.
     */
    public static final Item EVAL_FREQ_CONTINUOUS_STUCK = carrierRatProfiledDuration("直播吞吐评估", "eval_freq_continuous_stuck_ms", "服务频点持续卡顿时长", 10_000);
    public static final Item EVAL_RAT_CONTINUOUS_STUCK = carrierRatProfiledDuration("直播吞吐评估", "eval_rat_continuous_stuck_ms", "服务制式持续卡顿时长", 15_000);
    public static final Item EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION = carrierRatProfiledDuration("直播吞吐评估", "eval_freq_continuous_low_throughput_duration_ms", "服务频点持续低流量时长", 10_000);
    public static final Item EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION = carrierRatProfiledDuration("直播吞吐评估", "eval_rat_continuous_low_throughput_duration_ms", "服务制式持续低流量时长", 10_000);
    /**
     * RAT-profiled like the window items above, but with a unit and range chosen by the caller
     * instead of the ms day range.
     */
    public static final Item EVAL_CONTINUOUS_LOW_THROUGHPUT_KBPS = ratProfiledInteger("直播吞吐评估", "eval_continuous_low_throughput_kbps", "持续低流量门限", 100, "kbps", 0, Long.MAX_VALUE);
    public static final Item EVAL_INTERMITTENT_STUCK_COUNT = integer("直播吞吐评估", "eval_intermittent_stuck_count", "间歇卡顿段数", 3, "段", 1, 100);
    public static final Item EVAL_GOOD_VARIANCE_FLOOR = integer("直播吞吐评估", "eval_good_variance_floor", "Good方差下限", 1, "kbps²", 0, Long.MAX_VALUE);
    public static final Item EVAL_GROUP_MAJORITY_RATIO = decimal("直播吞吐评估", "eval_group_majority_ratio", "多小区严格多数比例", 0.5, "比例", 0, 1);
    public static final Item EVAL_PCELL_CORRECTION_WINDOW = duration("直播吞吐评估", "eval_pcell_correction_window_ms", "PCell非卡顿纠偏窗口", 3_000);

    /**
     * 全部已注册配置项，设置键和配置名的索引由此清单建立。
     */
    public static final Item[] ITEMS = {
            CELL_RSRP_NEAR, CELL_RSRP_FAR, CELL_SINR_NEAR, CELL_SINR_FAR,
            CELL_PL_NEAR, CELL_PL_FAR, CELL_PHR_NEAR, CELL_PHR_FAR,
            CELL_PUSCH_POWER_NEAR, CELL_PUSCH_POWER_FAR,
            CELL_NEAR_SCORE, CELL_FAR_SCORE,
            CELL_SMOOTH_WINDOW, CELL_TREND_STEP, CELL_TREND_POINTS,
            CELL_FAST_FADING_WINDOW, CELL_FAST_RSRP_DROP, CELL_FAST_SINR_DROP,
            CELL_FAST_PL_RISE,

            MOTION_STABLE_CELL_DURATION, MOTION_STATIC_HISTORY,
            MOTION_MOBILE_RUNNING_HISTORY, MOTION_CT_RUNNING_HISTORY,
            MOTION_STATIC_TA_RESIDENCE, MOTION_RUNNING_TA_RESIDENCE,
            MOTION_STATIC_LONG_RESIDENCE, MOTION_STATIC_DOMINANT_DURATION,
            MOTION_BEAM_TCI_WINDOW, MOTION_OTHER_CONFIRM,
            MOTION_SHORT_CELL_RESIDENCE, MOTION_HIGH_SPEED_CELL_MAX_RESIDENCE,
            MOTION_TUNNEL_RSRP_WINDOW, MOTION_TUNNEL_HOLD,
            MOTION_STATIC_TA_VARIANCE, MOTION_RUNNING_TA_VARIANCE,
            MOTION_UNIQUE_TCI_RATIO, MOTION_TUNNEL_DROP_RATE,
            MOTION_TUNNEL_LOW_RSRP, MOTION_TUNNEL_FAST_DROP,
            MOTION_HST_HISTORY_LIMIT, MOTION_HST_CELL_THRESHOLD,
            MOTION_CONSECUTIVE_HST_CELL_THRESHOLD, MOTION_STATIC_UNIQUE_PCI_MAX,
            MOTION_STATIC_STABLE_CELL_MIN, MOTION_REPEAT_RESIDENCE_COUNT,
            MOTION_RUNNING_UNIQUE_PCI, MOTION_BEAM_SWITCH_COUNT,
            MOTION_RECENT_FAST_CELL_COUNT, MOTION_SAME_TAC_UNIQUE_PCI_MIN,
            MOTION_TA_SAMPLE_MIN, MOTION_TUNNEL_RSRP_SAMPLE_MIN,

            WIFI_RSSI_THRESHOLD, WIFI_HOLD, WIFI_SCAN_INTERVAL, WIFI_SLOW_CONFIRM_COUNT,

            AOI_REBIND_DELAY, QOE_REGISTER_RETRY_DELAY,
            APP_TYPE_REGISTER_RETRY_DELAY, COMMAND_ACK_TIMEOUT,
            SCENARIO_STATION_HST_WINDOW, SCENARIO_TUNNEL_PROTECTION,
            SCENARIO_STATION_PROTECTION, SCENARIO_EXIT_WATCHDOG,

            QOE_DEFAULT_NR_RESIDENCE, QOE_LTE_GOOD_NR_RESIDENCE,
            QOE_LTE_BAD_NR_RESIDENCE, QOE_ENTER_TIMEOUT, QOE_EXIT_TIMEOUT,
            QOE_LTE_BELOW_GOOD_EXIT, QOE_LTE_GOOD_EXIT,
            QOE_BAD_LTE_EXIT, QOE_LTE_LOW_RSRP, QOE_LTE_LOW_SINR,
            HIGH_RAT_RSRP, HIGH_RAT_SINR, HIGH_RAT_EXIT_TIMEOUT, HIGH_RAT_PCELL_LOSS_GRACE,
            L2N_LTE_RESIDENCE, L2N_ENTER_TIMEOUT, L2N_NEIGHBOR_RSRP, L2N_NEIGHBOR_SINR,
            FREQ_HOLD_RESIDENCE, FREQ_HOLD_MAX_DURATION,
            FREQ_HOLD_PREVIOUS_BAD_MAX_AGE,
            FREQ_HOLD_RSRP, FREQ_HOLD_SINR,
            FREQ_HOLD_NEIGHBOR_RSRP, FREQ_HOLD_NEIGHBOR_SINR,
            STATION_FREQ_EXIT_TIMEOUT, NR_FREQUENCY_SWITCH_CARRIER_MASK,
            LTE_FREQUENCY_SWITCH_P0_ENABLED, LTE_FREQUENCY_SWITCH_MAX_HOLD,
            SCELL_ENTER_TIMEOUT, SCELL_FAILURE_PENALTY,
            SCELL_PCELL_RESIDENCE, SCELL_FREQ_RESIDENCE,
            SCELL_LONG_BAD_FREQ_RESIDENCE, SCELL_CONTINUOUS_BAD_DURATION,
            SCELL_NEIGHBOR_WINDOW, SCELL_ATTEMPT_AGING,
            SCELL_DUBIOUS_AGING, SCELL_TARGET_RSRP,
            SCELL_TARGET_SINR, SCELL_NR_LTE_DWELL,
            SCELL_NR_DIRECT_DELAY, STATION_FREQ_RESIDENCE,
            STATION_FREQ_ENTER_TIMEOUT, STATION_FREQ_NEIGHBOR_WINDOW,
            STATION_FREQ_ATTEMPT_AGING, STATION_FREQ_DUBIOUS_AGING,
            STATION_FREQ_CLEAR_DUBIOUS_ON_SOURCE_RETURN, STATION_FREQ_TARGET_RSRP,
            STATION_FREQ_TARGET_SINR, STATION_FREQ_NR_LTE_DWELL,
            STATION_FREQ_NR_DIRECT_DELAY,
            TUNNEL_ESCAPE_ENTER_TIMEOUT, TUNNEL_ESCAPE_RUN_DURATION,

            EVAL_DEFAULT_GOOD_KBPS, EVAL_DEFAULT_BAD_KBPS,
            EVAL_GOOD_THRESHOLD_FLOOR_KBPS, EVAL_BAD_THRESHOLD_FLOOR_KBPS, EVAL_THRESHOLD_EXPIRE,
            EVAL_RESULT_FRESHNESS, EVAL_GOOD_WINDOW, EVAL_BAD_CONTINUOUS_WINDOW,
            EVAL_BAD_INTERMITTENT_WINDOW, EVAL_BAD_THRESHOLD_BASE_KBPS, EVAL_BAD_CONTINUOUS_FACTOR,
            EVAL_BAD_THRESHOLD_CEILING_KBPS, EVAL_SINGLE_STUCK_MAX,
            EVAL_PCELL_WINDOW, EVAL_PCELL_BAD_SAMPLE_COUNT,
            EVAL_NCELL_SWITCH_GUARD, EVAL_NCELL_WINDOW,
            EVAL_NCELL_MIN_RESIDENCE, EVAL_NCELL_BAD_STUCK_RATIO,
            EVAL_NCELL_BAD_LOW_THROUGHPUT_RATIO,
            EVAL_FREQ_WINDOW, EVAL_FREQ_MIN_RESIDENCE,
            EVAL_RAT_WINDOW, EVAL_RAT_MIN_RESIDENCE,
            EVAL_FREQ_CONTINUOUS_STUCK, EVAL_RAT_CONTINUOUS_STUCK,
            EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION,
            EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION,
            EVAL_CONTINUOUS_LOW_THROUGHPUT_KBPS,
            EVAL_INTERMITTENT_STUCK_COUNT, EVAL_GOOD_VARIANCE_FLOOR,
            EVAL_GROUP_MAJORITY_RATIO, EVAL_PCELL_CORRECTION_WINDOW
    };

    /**
     * Maps every storage key of every item, profiled or base, to its Item; filled once in the
     * static block and read-only afterwards.
     */
    private static final Map<String, Item> ITEMS_BY_KEY;
    /**
     * Maps the config name without the prefix, e.g. "cell_rsrp_near", to its Item.
     */
    private static final Map<String, Item> ITEMS_BY_CONFIG_NAME;
    /**
     * Maps a profiled settings key to the default text that replaces Item.defaultValue for that
     * profile; only keys passed to setProfileDefault are present.
     */
    private static final Map<String, String> PROFILE_DEFAULTS;

    /**
     * Immutable description of one parameter; every field is final and set once by the
     * constructor.
     */
    public static final class Item {
        /**
         * Group label; the short constructor also uses it to decide profile support, so renaming a
         * group string can change which keys exist.
         */
        public final String group;
        /**
         * Full base key including SETTINGS_PREFIX; profiled keys are derived from it, and it is
         * also the key for the all-carrier, all-RAT profile.
         */
        public final String key;
        public final String label;
        /**
         * TYPE_LONG or TYPE_DOUBLE; selects the parser in normalize.
         */
        public final int type;
        /**
         * Default kept as text in the same form normalize returns: Long.toString for integer items
         * and Double.toString for decimal items.
         */
        public final String defaultValue;
        public final String unit;
        /**
         * Inclusive bounds held as doubles for both types; the long bounds passed to the factories
         * are widened on the way in.
         */
        public final double minValue;
        public final double maxValue;
        /**
         * Whether keys may carry a carrier token; when false, getSettingsKey treats any carrier as
         * CARRIER_ALL.
         */
        public final boolean supportsCarrierProfile;
        /**
         * Whether keys may carry a RAT token; when false, getSettingsKey treats any RAT as
         * RAT_ALL.
         */
        public final boolean supportsRatProfile;
        /**
         * When false, every key method returns just the base key.
         */
        public final boolean supportsNetworkProfile;

        /**
         * Short form used by integer, duration and decimal: both profile flags come from
         * isStrategyGroup, so such an item is either fully profiled or not profiled at all.
         */
        private Item(String group, String configName, String label,
                     int type, String defaultValue, String unit,
                     double minValue, double maxValue) {
            this(group, configName, label, type, defaultValue, unit, minValue, maxValue,
                    isStrategyGroup(group), isStrategyGroup(group));
        }

        /**
         * Full form, called directly by the profiled factories so they can set the two flags
         * independently.
         */
        private Item(String group, String configName, String label,
                     int type, String defaultValue, String unit,
                     double minValue, double maxValue,
                     boolean supportsCarrierProfile, boolean supportsRatProfile) {
            this.group = group;
            // The prefix is added here, so configName must be passed without it.
            this.key = SETTINGS_PREFIX + configName;
            this.label = label;
            this.type = type;
            this.defaultValue = defaultValue;
            this.unit = unit;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.supportsCarrierProfile = supportsCarrierProfile;
            this.supportsRatProfile = supportsRatProfile;
            // Derived from the two flags rather than passed in, so it cannot disagree with them.
            this.supportsNetworkProfile = supportsCarrierProfile || supportsRatProfile;
        }

        /**
         * Parses, range-checks and standardizes a submitted value and returns the text to store;
         * unparseable text throws NumberFormatException, an IllegalArgumentException subtype, and
         * so does an out-of-range number, e.g. "007" on a long item returns "7".
         */
        public String normalize(String value) {
            if (type == TYPE_DOUBLE) {
                // Double.parseDouble throws NullPointerException on null and NumberFormatException
                // on other bad text, but it accepts "NaN" and "Infinity", which the check below
                // then rejects.
                double number = Double.parseDouble(value);
                // NaN compares false against both bounds, so without isFinite it would pass the
                // range test.
                if (!Double.isFinite(number) || number < minValue
                        || number > maxValue) {
                    throw new IllegalArgumentException(label + "超出范围");
                }
                // Standard double text, e.g. "0.80" becomes "0.8" and "1" becomes "1.0".
                return Double.toString(number);
            }
            // Long.parseLong rejects fractions and hex, e.g. "1.5" throws NumberFormatException,
            // and accepts a leading sign.
            long number = Long.parseLong(value);
            // The long is widened to double for the comparison with the stored bounds.
            if (number < minValue || number > maxValue) {
                throw new IllegalArgumentException(label + "超出范围");
            }
            // The standard form drops leading zeros and a plus sign, e.g. "+05" becomes "5".
            return Long.toString(number);
        }

        /**
         * Recovers the config name from the base key, e.g. "radio_hst_debug_cell_rsrp_near" gives
         * "cell_rsrp_near"; profiled keys append this same suffix.
         */
        public String getConfigName() {
            return key.substring(SETTINGS_PREFIX.length());
        }
    }

    /**
     * Builds a TYPE_LONG item whose profile support follows isStrategyGroup; the default and
     * bounds arrive as longs and are stored as text and doubles.
     */
    private static Item integer(String group, String configName, String label,
                                long defaultValue, String unit,
                                long minValue, long maxValue) {
        return new Item(group, configName, label, TYPE_LONG,
                Long.toString(defaultValue), unit, minValue, maxValue);
    }

    /**
     * Millisecond item with range 0 through 86,400,000; profile support still follows the group.
     */
    private static Item duration(String group, String configName, String label, long defaultValue) {
        return integer(group, configName, label, defaultValue, "ms", 0L, 86_400_000L);
    }

    /**
     * Skips the group rule: RAT-profiled, never carrier-profiled, with the same ms range as
     * duration.
     */
    private static Item ratProfiledDuration(String group, String configName, String label, long defaultValue) {
        return new Item(group, configName, label, TYPE_LONG, Long.toString(defaultValue),
                "ms", 0.0, 86_400_000.0, false, true);
    }

    /**
     * Skips the group rule and turns on both carrier and RAT profiles, with the ms day range.
     */
    private static Item carrierRatProfiledDuration(
            String group, String configName, String label, long defaultValue) {
        return new Item(group, configName, label, TYPE_LONG, Long.toString(defaultValue),
                "ms", 0.0, 86_400_000.0, true, true);
    }

    /**
     * RAT-profiled only, like ratProfiledDuration, but the caller chooses the unit and range.
     */
    private static Item ratProfiledInteger(
            String group, String configName, String label, long defaultValue,
            String unit, long minValue, long maxValue) {
        return new Item(group, configName, label, TYPE_LONG, Long.toString(defaultValue),
                unit, minValue, maxValue, false, true);
    }

    /**
     * Builds a TYPE_DOUBLE item; profile support follows isStrategyGroup.
     */
    private static Item decimal(String group, String configName, String label,
                                double defaultValue, String unit,
                                double minValue, double maxValue) {
        return new Item(group, configName, label, TYPE_DOUBLE,
                Double.toString(defaultValue), unit, minValue, maxValue);
    }

    static {
        // Local maps are filled first and wrapped unmodifiable afterwards, so the published maps
        // never change.
        Map<String, Item> byKey = new HashMap<>();
        Map<String, Item> byConfigName = new HashMap<>();
        // Relies on STORAGE_CARRIER_PROFILES, RAT_PROFILES and every Item constant already being
        // set, which textual order guarantees; an item missing from ITEMS is neither indexed nor
        // found by the find methods.
        for (Item item : ITEMS) {
            // 每个profile下的设置键都必须唯一映射到一个配置项。
            for (String key : getAllSettingsKeys(item)) {
                // HashMap.put returns the previous mapping, so non-null means two keys collide:
                // either the same item is listed twice, or a profiled key of one item equals a key
                // of another, e.g. an item named "cmcc_nr_x" would clash with the CMCC/NR key of a
                // fully profiled item named "x". The exception aborts class initialization.
                if (byKey.put(key, item) != null) {
                    throw new IllegalStateException("Duplicate HST config key: " + key);
                }
            }
            // Each config name without the prefix must also map to exactly one item.
            if (byConfigName.put(item.getConfigName(), item) != null) {
                throw new IllegalStateException("Duplicate HST config name: " + item.getConfigName());
            }
        }
        ITEMS_BY_KEY = Collections.unmodifiableMap(byKey);
        ITEMS_BY_CONFIG_NAME = Collections.unmodifiableMap(byConfigName);

        // 各profile相对Item默认值的差异化覆盖。
        Map<String, String> profileDefaults = new HashMap<>();
        // Overrides are keyed through getSettingsKey, so unsupported dimensions collapse;
        // EVAL_FREQ_WINDOW is RAT-only, and this entry is stored as
        // "radio_hst_debug_all_lte_eval_freq_window_ms".
        setProfileDefault(profileDefaults, EVAL_FREQ_WINDOW, CARRIER_ALL, RAT_LTE, "10000");
        setProfileDefault(profileDefaults, EVAL_FREQ_MIN_RESIDENCE, CARRIER_ALL, RAT_LTE, "8000");
        setProfileDefault(profileDefaults, EVAL_RAT_WINDOW, CARRIER_ALL, RAT_LTE, "15000");
        setProfileDefault(profileDefaults, EVAL_RAT_MIN_RESIDENCE, CARRIER_ALL, RAT_LTE, "10000");
        setProfileDefault(profileDefaults, EVAL_RAT_CONTINUOUS_STUCK, CARRIER_ALL, RAT_LTE, "10000");

        // The CT_CU layer is stored once and reached from CARRIER_CT and CARRIER_CU through the
        // fallback steps in getDefaultValue.
        setProfileDefault(profileDefaults, EVAL_FREQ_CONTINUOUS_STUCK,
                CARRIER_CT_CU, RAT_NR, "6000");
        setProfileDefault(profileDefaults, EVAL_FREQ_CONTINUOUS_STUCK,
                CARRIER_CT_CU, RAT_LTE, "6000");
        setProfileDefault(profileDefaults, EVAL_RAT_CONTINUOUS_STUCK,
                CARRIER_CT_CU, RAT_NR,
                "7000");
        setProfileDefault(profileDefaults, EVAL_RAT_CONTINUOUS_STUCK,
                CARRIER_CT_CU, RAT_LTE,
                "7000");
        setProfileDefault(profileDefaults,
                EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CT_CU, RAT_NR, "6000");
        setProfileDefault(profileDefaults,
                EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CT_CU, RAT_LTE, "6000");
        setProfileDefault(profileDefaults,
                EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CT_CU, RAT_NR, "7000");
        setProfileDefault(profileDefaults,
                EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CT_CU, RAT_LTE, "7000");
        // CMCC overrides here cover NR only; CMCC with LTE falls through to the all-carrier LTE
        // entry when one exists, as for EVAL_RAT_CONTINUOUS_STUCK ("10000"), and otherwise to the
        // Item default.
        setProfileDefault(profileDefaults, EVAL_RAT_CONTINUOUS_STUCK,
                CARRIER_CMCC, RAT_NR, "18000");
        setProfileDefault(profileDefaults,
                EVAL_RAT_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CMCC, RAT_NR, "18000");
        setProfileDefault(profileDefaults, EVAL_FREQ_CONTINUOUS_STUCK,
                CARRIER_CMCC, RAT_NR, "10000");
        setProfileDefault(profileDefaults,
                EVAL_FREQ_CONTINUOUS_LOW_THROUGHPUT_DURATION,
                CARRIER_CMCC, RAT_NR, "10000");
        // FREQ_HOLD_MAX_DURATION is in a strategy group, so this key carries both tokens as
        // "all_lte".
        setProfileDefault(profileDefaults, FREQ_HOLD_MAX_DURATION, CARRIER_ALL, RAT_LTE, "20000");

        // RAT_ALL entries act as carrier-wide defaults and are reached from any RAT through the
        // carrier-with-all-RATs step.
        setProfileDefault(profileDefaults, QOE_DEFAULT_NR_RESIDENCE, CARRIER_CT_CU, RAT_ALL, "15000");
        setProfileDefault(profileDefaults, QOE_LTE_GOOD_NR_RESIDENCE, CARRIER_CT_CU, RAT_ALL, "7000");
        setProfileDefault(profileDefaults, QOE_LTE_BAD_NR_RESIDENCE, CARRIER_CT_CU, RAT_ALL, "20000");
        setProfileDefault(profileDefaults, QOE_LTE_GOOD_EXIT, CARRIER_CT_CU, RAT_ALL, "600000");
        setProfileDefault(profileDefaults, QOE_BAD_LTE_EXIT, CARRIER_CT_CU, RAT_ALL, "15000");
        setProfileDefault(profileDefaults, L2N_LTE_RESIDENCE, CARRIER_CT_CU, RAT_ALL, "15000");

        setProfileDefault(profileDefaults, QOE_DEFAULT_NR_RESIDENCE, CARRIER_CMCC, RAT_ALL, "60000");
        setProfileDefault(profileDefaults, QOE_LTE_BAD_NR_RESIDENCE, CARRIER_CMCC, RAT_ALL, "360000");
        setProfileDefault(profileDefaults, QOE_BAD_LTE_EXIT, CARRIER_CMCC, RAT_ALL, "5000");
        setProfileDefault(profileDefaults, L2N_LTE_RESIDENCE, CARRIER_CMCC, RAT_ALL, "6000");
        // A second call for the same key would silently replace the first in the HashMap; values
        // are stored as written and are not run through normalize.
        PROFILE_DEFAULTS = Collections.unmodifiableMap(profileDefaults);
    }

    /**
     * Accepts any storage key, profiled or base, and returns null for an unknown key.
     */
    public static Item findByKey(String key) {
        return ITEMS_BY_KEY.get(key);
    }

    /**
     * Takes the name without SETTINGS_PREFIX and returns null when it is unknown.
     */
    public static Item findByConfigName(String configName) {
        return ITEMS_BY_CONFIG_NAME.get(configName);
    }

    /**
     * getSettingsKey validates the profile codes, so an invalid code here fails class
     * initialization.
     */
    private static void setProfileDefault(Map<String, String> profileDefaults,
                                          Item item, int carrierProfile,
                                          int ratProfile, String value) {
        profileDefaults.put(getSettingsKey(item, carrierProfile, ratProfile), value);
    }

    /**
     * 返回指定profile的默认值：精确profile优先，其次运营商全制式、电联合并profile、
     * 全运营商同制式，最后是Item自身的默认值。
     */
    public static String getDefaultValue(Item item, int carrierProfile, int ratProfile) {
        if (item == null) {
            throw new IllegalArgumentException("HST config item is null");
        }
        // Rejects carrier or RAT codes outside the known values before any lookup.
        validateProfile(carrierProfile, ratProfile);
        // Example: EVAL_FREQ_CONTINUOUS_STUCK with CARRIER_CT and RAT_NR misses "ct_nr" here and
        // "ct_all" next, then finds "6000" under "ctcu_nr".
        String value = PROFILE_DEFAULTS.get(getSettingsKey(
                item, carrierProfile, ratProfile));
        // Carrier-wide entry, e.g. QOE_DEFAULT_NR_RESIDENCE with CARRIER_CMCC and RAT_LTE finds
        // "60000" here under "cmcc_all"; when RAT_ALL was requested this repeats the exact lookup
        // without harm.
        if (value == null && carrierProfile != CARRIER_ALL) {
            value = PROFILE_DEFAULTS.get(getSettingsKey(
                    item, carrierProfile, RAT_ALL));
        }
        // Only CT and CU fall back to the shared CT_CU layer, first with the same RAT.
        if (value == null && isSplitCtCuCarrier(carrierProfile)) {
            value = PROFILE_DEFAULTS.get(getSettingsKey(
                    item, CARRIER_CT_CU, ratProfile));
        }
        // Then the CT_CU carrier-wide entry, e.g. L2N_LTE_RESIDENCE for CARRIER_CU and RAT_NR
        // yields "15000".
        if (value == null && isSplitCtCuCarrier(carrierProfile)) {
            value = PROFILE_DEFAULTS.get(getSettingsKey(
                    item, CARRIER_CT_CU, RAT_ALL));
        }
        // Last override layer: all carriers with the same RAT. CARRIER_ALL with RAT_ALL maps to
        // the base key, and none of the overrides above is stored under a base key, so that
        // request goes straight to the Item default.
        if (value == null && ratProfile != RAT_ALL) {
            value = PROFILE_DEFAULTS.get(getSettingsKey(
                    item, CARRIER_ALL, ratProfile));
        }
        // Item.defaultValue is used when no layer matched.
        return value == null ? item.defaultValue : value;
    }

    /**
     * Builds the stored key for one profile by inserting carrier and RAT tokens, e.g. CARRIER_CMCC
     * and RAT_NR for qoe_default_nr_residence_ms give
     * "radio_hst_debug_cmcc_nr_qoe_default_nr_residence_ms".
     */
    public static String getSettingsKey(
            Item item, int carrierProfile, int ratProfile) {
        if (item == null) {
            throw new IllegalArgumentException("HST config item is null");
        }
        validateProfile(carrierProfile, ratProfile);
        // An unprofiled item uses its base key for every profile.
        if (!item.supportsNetworkProfile) {
            return item.key;
        }
        // Unsupported dimensions are forced to ALL, so a RAT-only item asked for CMCC/LTE gets the
        // "all_lte" key.
        int carrier = item.supportsCarrierProfile ? carrierProfile : CARRIER_ALL;
        int rat = item.supportsRatProfile ? ratProfile : RAT_ALL;
        // The all/all profile is the base key itself, so the widest profile and unprofiled storage
        // share one setting.
        if (carrier == CARRIER_ALL && rat == RAT_ALL) {
            return item.key;
        }
        // The suffix is the config name; the tokens go between the prefix and it, and an ALL
        // dimension is written as "all".
        String suffix = item.key.substring(SETTINGS_PREFIX.length());
        return SETTINGS_PREFIX + carrierToken(carrier)
                + "_" + ratToken(rat) + "_" + suffix;
    }

    /**
     * 返回查找优先级列表：精确 -> 运营商全制式 -> 电联合并profile -> 全运营商同制式 -> 整网key。
     */
    public static String[] getLookupKeys(
            Item item, int carrierProfile, int ratProfile) {
        if (item == null) {
            throw new IllegalArgumentException("HST config item is null");
        }
        validateProfile(carrierProfile, ratProfile);
        // An unprofiled item has a single candidate, its base key.
        if (!item.supportsNetworkProfile) {
            return new String[]{item.key};
        }
        // Profile codes are narrowed to the supported dimensions first, so the CT_CU step below
        // runs only for carrier-profiled items.
        int carrier = item.supportsCarrierProfile ? carrierProfile : CARRIER_ALL;
        int rat = item.supportsRatProfile ? ratProfile : RAT_ALL;
        // LinkedHashSet keeps priority order and drops repeats, so CARRIER_CMCC with RAT_ALL gives
        // only the "cmcc_all" key and the base key.
        Set<String> keys = new LinkedHashSet<>();
        // For a fully profiled item with CARRIER_CT and RAT_NR, the result is ct_nr, ct_all,
        // ctcu_nr, ctcu_all, all_nr and then the base key: six entries.
        keys.add(getSettingsKey(item, carrier, rat));
        if (carrier != CARRIER_ALL) {
            keys.add(getSettingsKey(item, carrier, RAT_ALL));
        }
        if (isSplitCtCuCarrier(carrier)) {
            keys.add(getSettingsKey(item, CARRIER_CT_CU, rat));
            keys.add(getSettingsKey(item, CARRIER_CT_CU, RAT_ALL));
        }
        if (rat != RAT_ALL) {
            keys.add(getSettingsKey(item, CARRIER_ALL, rat));
        }
        // The base key always ends the list as the last resort.
        keys.add(item.key);
        // Builds a new array on each call, so callers may change it without affecting later calls.
        return keys.toArray(new String[0]);
    }

    /** 返回该配置项在所有存储profile下的设置键。 */
    public static String[] getAllSettingsKeys(Item item) {
        if (item == null) {
            throw new IllegalArgumentException("HST config item is null");
        }
        // An unprofiled item owns only its base key.
        if (!item.supportsNetworkProfile) {
            return new String[]{item.key};
        }
        Set<String> keys = new LinkedHashSet<>();
        // Carrier is the outer loop and RAT the inner, so the first key is the base key for
        // ALL/ALL. A fully profiled item yields fifteen distinct keys, including the ctcu ones. A
        // RAT-only item yields three, because its carrier collapses to ALL and the set drops the
        // repeats.
        for (int carrier : STORAGE_CARRIER_PROFILES) {
            for (int rat : RAT_PROFILES) {
                keys.add(getSettingsKey(item, carrier, rat));
            }
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Exact match on the group label; only items built through the short constructor check it, and
     * a label not listed here leaves both profile flags false.
     */
    private static boolean isStrategyGroup(String group) {
        return "QoE高制式逃生".equals(group)
                || "高制式保持".equals(group)
                || "L2N快回".equals(group)
                || "服务频点保持".equals(group)
                || "频点互换".equals(group)
                || "SCell频点互换".equals(group)
                || "站台异频逃生".equals(group)
                || "隧道快衰逃生".equals(group);
    }

    /**
     * CT and CU are the carriers that share the CT_CU fallback layer.
     */
    private static boolean isSplitCtCuCarrier(int carrierProfile) {
        return carrierProfile == CARRIER_CT || carrierProfile == CARRIER_CU;
    }

    /**
     * Accepts five carrier codes, CT_CU included, and three RAT codes; any other value throws
     * IllegalArgumentException naming both values.
     */
    private static void validateProfile(int carrierProfile, int ratProfile) {
        if (((carrierProfile != CARRIER_ALL && carrierProfile != CARRIER_CT_CU
                && carrierProfile != CARRIER_CMCC
                && carrierProfile != CARRIER_CT
                && carrierProfile != CARRIER_CU) || (ratProfile != RAT_ALL
                && ratProfile != RAT_NR && ratProfile != RAT_LTE))) {
            throw new IllegalArgumentException("Invalid HST network profile: carrier="
                    + carrierProfile + ", rat=" + ratProfile);
        }
    }

    /**
     * Returns "all" for CARRIER_ALL; every caller validates first, so no other code reaches the
     * last return.
     */
    private static String carrierToken(int carrierProfile) {
        if (carrierProfile == CARRIER_CT_CU) {
            return "ctcu";
        }
        if (carrierProfile == CARRIER_CT) {
            return "ct";
        }
        if (carrierProfile == CARRIER_CU) {
            return "cu";
        }
        if (carrierProfile == CARRIER_CMCC) {
            return "cmcc";
        }
        return "all";
    }

    /**
     * Likewise for RAT: after validation only RAT_ALL reaches the "all" return.
     */
    private static String ratToken(int ratProfile) {
        if (ratProfile == RAT_NR) {
            return "nr";
        }
        if (ratProfile == RAT_LTE) {
            return "lte";
        }
        return "all";
    }

    /**
     * The class has only static members and cannot be instantiated.
     */
    private HstConfigContract() {
    }
}
