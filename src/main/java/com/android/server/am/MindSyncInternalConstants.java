/*
 * Holds shared int and String constants: a settings key with on and off values, background cleanup
 * reason tags, sensor rate control values, suspend type codes and message codes. The class has no
 * methods or state; its values are read where they are referenced.
 */
package com.android.server.am;

/**
 * {@hide}
 */
public class MindSyncInternalConstants {

    /**
     * The state stored under this key is compared against SLEEP_MODE_ON (1) and SLEEP_MODE_OFF
     * (0).
     */
    public static final String GLOBAL_SLEEP_MODE_STATE = "sleep_mode_state";
    public static final int SLEEP_MODE_ON = 1;
    public static final int SLEEP_MODE_OFF = 0;
    /**
     * Reason tags are plain strings with the bgc_ prefix, so each one names a distinct cleanup
     * trigger in logs or comparisons.
     */
    public static final String BG_CLEANUP_REASON_NIGHT = "bgc_night";
    public static final String BG_CLEANUP_REASON_LOCK = "bgc_lock";
    public static final String BG_CLEANUP_REASON_IDLE = "bgc_idle";
    public static final String BG_CLEANUP_REASON_MANUAL = "bgc_manual";
    public static final String BG_CLEANUP_REASON_RECENT = "bgc_recent";
    public static final String BG_CLEANUP_REASON_GM = "bgc_gamemode";
    public static final String BG_CLEANUP_REASON_GM_THREE = "bgc_gamethree";
    public static final String BG_CLEANUP_REASON_SUPERKILLER = "bgc_spkl";
    public static final String BG_CLEANUP_REASON_PRESTART = "bgc_prestart";

    /**
     * CONTROL_SENSOR_RATE (1) and RESTORE_SENSOR_RATE (0) act as a pair of opposite settings.
     */
    public static final int CONTROL_SENSOR_RATE = 1;
    public static final int RESTORE_SENSOR_RATE = 0;

    /**
     * Values stored under this key are the SUSPEND_TYPE codes below, from 0 to 4, and each code is
     * distinct.
     */
    public static final String KEY_SUSPEND_TYPE = "suspend_type";
    public static final int SUSPEND_TYPE_LIGHT_IDLE = 0;
    public static final int SUSPEND_TYPE_IDLE = 1;
    public static final int SUSPEND_TYPE_SCRREN_ON = 2;
    public static final int SUSPEND_TYPE_NIGHT_CLEAN = 3;
    public static final int SUSPEND_TYPE_SCRREN_OFF = 4;

    /**
     * Each message code is the base plus a small offset, giving 1001 to 1008, so the codes stay
     * distinct from each other and from values below 1000.
     */
    public static final int MINDSYNC_MSG_BASE = 1000;
    public static final int FETCH_START_DB_FROM_POLICY_MSG = MINDSYNC_MSG_BASE + 1;
    public static final int FETCH_CACHED_INFO_FROM_JSON_MSG = MINDSYNC_MSG_BASE + 2;
    public static final int FETCH_UPDATE_DB_FROM_PUSH_MSG = MINDSYNC_MSG_BASE + 3;
    public static final int PRE_START_ALIVE_TIMEOUT_MSG = MINDSYNC_MSG_BASE + 4;
    public static final int PRE_START_DELAY_ENABLE_MSG = MINDSYNC_MSG_BASE + 5;
    public static final int SENSOR_SUSPEND_MSG = MINDSYNC_MSG_BASE + 6;
    public static final int SENSOR_RATE_MSG = MINDSYNC_MSG_BASE + 7;
    public static final int TRY_RESTORE_SENSOR_RATE_MSG = MINDSYNC_MSG_BASE + 8;
}
