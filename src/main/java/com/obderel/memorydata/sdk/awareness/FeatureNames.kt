/*
 * Holds the string constants that name features, plus nested objects for related extras keys and
 * value sets. Extras.FEATURE_EVENT_MODE takes one of the strings in FeatureEventPolicyMode.
 * ExtraValue holds the value strings for HAR activity state. The value of COMMUTE_CLUSTER_RESULT
 * is documented as parseable by CommuteClusterResult.parse, which yields the four commute times.
 */
package com.obderel.memorydata.sdk.awareness

/**
 * 特征名静态定义
 */
object FeatureNames {

    // ==================== 位置特征 ====================

    /** 当前位置信息 */
    const val CURRENT_LOCATION_INFO = "current_location_info"

    /** 当前所在位置类型 */
    const val CURRENT_LOCATION_TYPE = "current_location_type"
    const val CURRENT_WIFI_SSID = "current_wifi_ssid"
    const val COMPANY_BSSID = "company_bssid"
    const val HOME_BSSID = "home_bssid"
    /**
     * Unlike every other name in this object, this value is upper case, so a comparison must use
     * "HOME_GPS_FENCE_LIST" exactly.
     */
    const val HOME_GPS_FENCE_LIST = "HOME_GPS_FENCE_LIST"

    /**
     * LOCATION_HOME_GPS and LOCATION_COMPANY_GPS are separate names from HOME_GPS_FENCE_LIST and
     * from the BSSID names above.
     */
    const val LOCATION_CITY = "location_city"
    const val CURRENT_GEOFENCES = "current_geofences"
    const val LOCATION_HOME_GPS = "location_home_gps"
    const val LOCATION_COMPANY_GPS = "location_company_gps"

    /** 在家与公司之间的实时通勤状态 */
    const val COMMUTE_STATE = "commute_state"

    /** 通勤预测完整区间 */
    const val COMMUTE_PREDICT_FULL_INTERVAL_RESULT = "commute_predict_full_interval_result"

    // ==================== 时间特征 ====================

    /** 当前时区 */
    const val CURRENT_TIME_ZONE = "current_time_zone"
    /**
     * Each of these is a separate lower-snake-case string. FROM_HOME_TO_COMPANY_PERIOD and
     * FROM_COMPANY_TO_HOME_PERIOD are distinct from COMMUTE_STATE and from the commute result
     * names further down.
     */
    const val BED_TIME_PERIOD = "bed_time_period"
    const val WORKING_TIME_PERIOD = "working_time_period"
    const val UN_WORKING_TIME_PERIOD = "un_working_time_period"
    const val FROM_HOME_TO_COMPANY_PERIOD = "from_home_to_company_period"
    const val FROM_COMPANY_TO_HOME_PERIOD = "from_company_to_home_period"
    const val LUNCH_PERIOD = "lunch_period"
    const val DINNER_PERIOD = "dinner_period"
    const val LUNCH_BREAK_PERIOD = "lunch_break_period"
    const val TODAY_DAY_TYPE = "today_day_type"
    const val UPCOMING_30_SPECIAL_DAY = "upcoming_30_special_day"

    /** 首次亮屏时间段 */
    const val FIRST_BRIGHT_TIME_PERIOD = "first_bright_time_period"

    /** 第一次解锁时间 */
    const val FIRST_UNLOCK_TIME = "first_unlock_time"

    // ==================== 状态特征 ====================

    const val WAKE_SLEEP_STATE = "wake_sleep_state"

    /** 自动亮度 */
    const val DEVICE_AUTO_BRIGHTNESS = "device_auto_brightness"

    // ==================== 行为特征 ====================

    const val DEVICE_HOTSPOT = "device_hotspot"

    /** 当前正在播放的音频 */
    const val DEVICE_ACTIVE_AUDIO = "device_active_audio"

    const val DEVICE_ACTIVE_NETWORK = "device_active_network"
    const val DEVICE_CELLULAR = "device_cellular"
    const val DEVICE_WIFI = "device_wifi"
    /**
     * These two values drop the device_ prefix that the constant names carry:
     * DEVICE_WIFI_EXTRA_SSID is "wifi_ssid". They are also different strings from
     * CURRENT_WIFI_SSID, which is "current_wifi_ssid".
     */
    const val DEVICE_WIFI_EXTRA_SSID = "wifi_ssid"
    const val DEVICE_WIFI_EXTRA_BSSID = "wifi_bssid"
    const val DEVICE_LOCK_STATE = "device_lock_state"

    /** 最后一次灭屏时间戳 */
    const val DEVICE_LAST_SCREEN_OFF_TS = "device_screen_off_ts"
    const val DEVICE_SCREEN_STATE = "device_screen_state"
    const val DEVICE_FOREGROUND_APP = "device_foreground_app"
    /**
     * The value is "use_float_window_app" without the device_ prefix, so it cannot be found by a
     * prefix match on "device_".
     */
    const val DEVICE_USE_FLOAT_WINDOW_APP = "use_float_window_app"
    const val DEVICE_BATTERY = "device_battery"

    /** 是否正在充电 */
    const val DEVICE_IS_CHARGE = "device_is_charge"
    const val DEVICE_IS_POWER_SAVE_MODE = "device_is_power_save_mode"

    /** 当前电池温度 */
    const val BATTERY_TEMPERATURE = "battery_temperature"
    const val DEVICE_SCREEN_BRIGHTNESS = "device_screen_brightness"
    /**
     * As with the Wi-Fi extras, the value "battery_remaining_time" omits the device_ prefix and
     * the word extra found in the constant name.
     */
    const val DEVICE_BATTERY_EXTRA_REMAINING_TIME = "battery_remaining_time"
    const val STORAGE_USAGE_PERCENT = "storage_usage_percent"

    /** 蓝牙开关 */
    const val DEVICE_BLUETOOTH = "device_bluetooth"

    /** 入睡时刻 */
    const val SLEEP_MOMENT = "sleep_moment"

    /** 起床时刻 */
    const val WAKEUP_MOMENT = "wakeup_moment"

    // ==================== 系统事件特征 ====================

    const val OHR_HAND = "ohr_hand"

    // ==================== 蓝牙特征 ====================

    /** 已连接蓝牙设备 */
    const val CONNECT_BLUETOOTH_DEVICES = "connect_bluetooth_devices"

    // ==================== 语音特征 ====================

    const val DEVICE_ASSISTANT_WAKEUP_REASON = "device_assistant_wakeup_reason"
    /**
     * The constants under the voice header continue through several device settings up to
     * PRECISE_HAR_STATE, and each name has its own value string.
     */
    const val DEVICE_IS_ASSISTANT_WAKEUP = "device_is_assistant_wakeup"
    const val DEVICE_EYE_PROTECTION = "device_eye_protection"
    const val DEVICE_DO_NOT_DISTURB = "device_do_not_disturb"
    const val DEVICE_FIND_MY_PHONE = "device_find_my_phone"
    const val DEVICE_VOLUME = "device_volume"
    const val DEVICE_NIGHT_MODE = "device_night_mode"
    const val DEVICE_SCREEN_OFF_REASON = "device_screen_off_reason"
    const val DEVICE_SCREEN_ON_REASON = "device_screen_on_reason"
    const val DEVICE_SCREEN_UNLOCK_REASON = "device_screen_unlock_reason"
    const val PRECISE_HAR_STATE = "precise_har_state"

    // ==================== 场景特征 ====================

    /** 通勤主出行方式结果 */
    const val COMMUTE_MAIN_HAR_STATE_RESULT = "commute_main_har_state_result"

    /** 四时间通勤结果，可用 [CommuteClusterResult.parse] 解析 */
    const val COMMUTE_CLUSTER_RESULT = "commute_cluster_result"
    /** HAR 活动状态 */
    const val HAR_ACTIVITY_STATE = "har_activity_state"

    // ==================== 内部类：扩展字段值 ====================

    object Extras {

        /** 事件提交模式扩展 key（取值为 FeatureEventPolicyMode.* 之一） */
        const val FEATURE_EVENT_MODE = "feature_event_mode"
        /**
         * FOREGROUND_APP_NAME has the same value, "app_name", as EventNames.Extras.APP_NAME, so
         * the two keys are indistinguishable once stored.
         */
        const val FOREGROUND_APP_NAME = "app_name"
        const val CURRENT_LOCATION_TYPE_STATION_NAME = "station_name"
        const val CURRENT_LOCATION_TYPE_AIRPORT_NAME = "airport_name"
        const val TOTAL_EXERCISE_DURATION = "total_exercise_duration"
    }

    /** 事件提交模式取值 */
    object FeatureEventPolicyMode {
        /**
         * These three strings are the values documented for the FEATURE_EVENT_MODE extras key.
         */
        const val FORCE = "force"
        const val STATE_ONLY = "state_only"
        const val AUTO = "auto"
    }

    /** HAR 活动状态取值 */
    object ExtraValue {
        /**
         * The six HAR activity values are plain lower-case words. A value outside this set matches
         * none of them.
         */
        const val WALK = "walk"
        const val BIKE = "bike"
        const val CAR = "car"
        const val STILL = "still"
        const val SUBWAY = "subway"
        const val RUN = "run"
    }
}
