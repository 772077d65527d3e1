/*
 * Holds the string constants for event names and for the keys and values that travel with an
 * event. The top-level constants are event names grouped by category, and EventChangeListener's
 * documentation points to this object for its event argument. Extras lists the key strings for
 * event extras. ExtraValue lists category codes and maps each one to a display label.
 * isGeoFenceEvent is the only method, and it classifies an event name by exact string match.
 */
package com.obderel.memorydata.sdk.awareness

/**
 * 事件名静态定义
 */
object EventNames {

    // ==================== 地点事件 ====================

    /** 到达兴趣点 */
    const val ARRIVE_POI = "arrive_poi"

    /** 到达公司 */
    const val ARRIVE_COMPANY = "arrive_company"

    /** 到达公司入口 */
    const val ARRIVE_COMPANY_ENTRANCE = "arrive_company_entrance"

    /** 离开公司 */
    const val LEAVE_COMPANY = "leave_company"

    /** 离开公司入口 */
    const val LEAVE_COMPANY_ENTRANCE = "leave_company_entrance"

    /** 到达家 */
    const val ARRIVE_HOME = "arrive_home"

    /** 到达家入口 */
    const val ARRIVE_HOME_ENTRANCE = "arrive_home_entrance"

    /** 离开家 */
    const val LEAVE_HOME = "leave_home"

    /** 离开家入口 */
    const val LEAVE_HOME_ENTRANCE = "leave_home_entrance"

    // ==================== 地理围栏事件 ====================

    /** 进入地理围栏 */
    const val GEOFENCE_ENTERED = "geofence_entered"

    /** 离开地理围栏 */
    const val GEOFENCE_EXITED = "geofence_exited"

    /** 进入家围栏 */
    const val ENTER_HOME_GEOFENCE = "enter_home_geofence"

    /** 离开家围栏 */
    const val EXIT_HOME_GEOFENCE = "exit_home_geofence"

    /** 进入公司围栏 */
    const val ENTER_COMPANY_GEOFENCE = "enter_company_geofence"

    /** 离开公司围栏 */
    const val EXIT_COMPANY_GEOFENCE = "exit_company_geofence"

    /** 进入商业区 */
    const val ENTER_MALL = "enter_mall"

    /** 离开商业区 */
    const val EXIT_MALL = "exit_mall"

    /** 进入地铁站 */
    const val ENTER_SUBWAY_STATION = "enter_subway_station"

    /** 离开地铁站 */
    const val EXIT_SUBWAY_STATION = "exit_subway_station"

    /** 进入机场 */
    const val ENTER_AIRPORT = "enter_airport"

    /** 离开机场 */
    const val EXIT_AIRPORT = "exit_airport"

    /** 进入火车站 */
    const val ENTER_RAILWAY_STATION = "enter_railway_station"

    /** 离开火车站 */
    const val EXIT_RAILWAY_STATION = "exit_railway_station"

    // ==================== 意图事件 ====================

    /** 日历事件变化 */
    const val CALENDAR_EVENT_CHANGED = "calendar_event_changed"

    /** 闹钟变化 */
    const val ALARM_CHANGED = "alarm_changed"

    // ==================== 行为事件 ====================

    /** 发送短信 */
    const val SEND_SMS = "send_sms"

    /** 收到短信 */
    const val RECEIVE_SMS = "receive_sms"

    // ==================== 上下文事件 ====================

    /** 连接蓝牙设备 */
    const val BLUETOOTH_DEVICE_CONNECTED = "bluetooth_device_connected"

    // ==================== 健康事件 ====================

    /** 检测到异常跌倒 */
    const val FALL_DETECTED = "fall_detected"

    // ==================== 眼镜事件 ====================

    /** 眼镜戴上 */
    const val GLASSES_PUT_ON = "glasses_put_on"

    /** 眼镜摘下 */
    const val GLASSES_TAKEN_OFF = "glasses_taken_off"

    /** 眼镜原始观测快照 */
    const val GLASSES_RAW_OBSERVATION = "glasses_raw_observation_event"

    // ==================== 自律 / 长期健康事件 ====================

    /** 长低头开始 */
    const val PROLONGED_HEAD_DOWN_STARTED = "prolonged_head_down_started"

    /** 长低头结束 */
    const val PROLONGED_HEAD_DOWN_ENDED = "prolonged_head_down_ended"

    /** 久坐开始 */
    const val SEDENTARY_STARTED = "sedentary_started"

    /** 久坐结束 */
    const val SEDENTARY_ENDED = "sedentary_ended"

    // ==================== 记忆变化事件 ====================

    /** 自动记忆变化 */
    const val AUTO_MEMORY_CHANGED = "auto_memory_changed"

    // ==================== 系统集成事件 ====================

    /** 收到通知 */
    const val RECEIVE_NOTIFICATION = "receive_notification"

    // ==================== 视觉/观察事件 ====================

    /** 屏幕记忆变化 */
    const val SCREEN_MEMORY_CHANGED = "screen_memory_changed"

    // ==================== 音频事件 ====================

    /** 录音总结生成 */
    const val RECORDING_SUMMARY_GENERATED = "recording_summary_generated"

    // ==================== 标签常量 ====================

    /** 事件扩展字段 */
    object Extras {
        /**
         * Every key string in Extras is distinct, so one extras set can hold keys from several
         * groups without one overwriting another.
         */
        const val FENCE_ID = "fence_id"

        /** 设备控制扩展字段 */
        const val OPERATION = "operation"
        /**
         * OLD_ALARM sits under the device-control comment and has no matching un-prefixed key in
         * this object.
         */
        const val OLD_ALARM = "old_alarm"

        /** 闹钟变化扩展字段 */
        const val ALARM_ENABLED = "alarm_enabled"
        /**
         * In the alarm-change group, each key except TRIGGER_SOURCE has a partner that differs
         * only by the OLD_ / old_ prefix. For example, ALARM_ENABLED is "alarm_enabled" and
         * OLD_ALARM_ENABLED is "old_alarm_enabled", so the previous and new values of each field
         * use separate keys.
         */
        const val OLD_ALARM_ENABLED = "old_alarm_enabled"
        const val REPEAT_TYPE = "repeat_type"
        const val OLD_REPEAT_TYPE = "old_repeat_type"
        const val REPEAT_DAY_OF_WEEK = "repeat_day_of_week"
        const val OLD_REPEAT_DAY_OF_WEEK = "old_repeat_day_of_week"
        const val RING_TIME = "ring_time"
        const val OLD_RING_TIME = "old_ring_time"
        const val ICALENDAR_EVENT = "icalendar_event"
        const val OLD_ICALENDAR_EVENT = "old_icalendar_event"
        const val CLOSE_IN_HOLIDAY = "close_in_holiday"
        const val OLD_CLOSE_IN_HOLIDAY = "old_close_in_holiday"
        const val OLD_ALARM_NAME = "old_alarm_name"
        const val ALARM_NAME = "alarm_name"
        const val TRIGGER_SOURCE = "trigger_source"

        /** 屏幕记忆变化扩展字段 */
        const val TITLE = "title"
        /**
         * The screen-memory keys are short generic words such as "title" and "detail". Their
         * meaning comes only from the event they are sent with.
         */
        const val DETAIL = "detail"
        const val CATEGORY_LIST = "category_list"
        const val CREATE_TIME = "create_time"
        const val CURRENT_TIME = "current_time"

        /** 录音总结生成扩展字段 */
        const val SUMMARY = "summary"
        /**
         * The three level keys are separate strings from CATEGORY_LIST in the screen-memory group.
         * A reader that expects one of them will not find values stored under the other.
         */
        const val CATEGORY_L1 = "category_l1"
        const val CATEGORY_L2 = "category_l2"
        const val CATEGORY_L3 = "category_l3"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"

        /** 系统集成扩展字段 */
        const val APP_NAME = "app_name"
        /**
         * SOURCE, RAW_TABLE and RAW_ID are grouped with APP_NAME and PACKAGE_NAME under the
         * system-integration comment.
         */
        const val PACKAGE_NAME = "package_name"
        const val SOURCE = "source"
        const val RECORD_TIME = "record_time"
        const val RAW_TABLE = "raw_table"
        const val RAW_ID = "raw_id"

        /** 时间戳 */
        const val TIMESTAMP = "timestamp"

        /** 发送短信 / 收到短信 */
        const val RECEIVER = "receiver"
        /**
         * CONTACT_NAME and CONTENT are declared once and cover both SMS events, so the same key
         * string is used whichever way the message went.
         */
        const val SENDER = "sender"
        const val CONTACT_NAME = "contact_name"
        const val CONTENT = "content"

        /** 蓝牙扩展字段 */
        const val DEVICE_NAME = "device_name"
        /**
         * DEVICE_NAME and DEVICE_ADDRESS are the only two keys in the Bluetooth group.
         */
        const val DEVICE_ADDRESS = "device_address"

        /** 眼镜原始观测扩展字段 */
        const val BATTERY_LEVEL = "battery_level"
        /**
         * RULE_ID is listed with BATTERY_LEVEL under the glasses raw-observation comment.
         */
        const val RULE_ID = "rule_id"

        /** AOI（区域兴趣）扩展字段 */
        const val AOI_ID = "aoi_id"
        /**
         * The AOI group has id, name and type keys, while the POI group below has only name and
         * id.
         */
        const val AOI_NAME = "aoi_name"
        const val AOI_TYPE = "aoi_type"

        /** POI（兴趣点）扩展字段 */
        const val POI_NAME = "poi_name"
        const val POI_ID = "poi_id"
    }

    /**
     * 分类枚举值集合
     */
    object ExtraValue {
        /**
         * Each of these 13 codes is also a key of CATEGORY_TYPE_MAP, which has exactly 13 entries.
         * A code that is not in the map gets null from a map lookup.
         */
        const val CATEGORY_OTP_CODE = "otp_code"
        const val CATEGORY_PARCEL_PICKUP = "parcel_pickup"
        const val CATEGORY_REPAY_DUE = "repay_due"
        const val CATEGORY_BALANCE_TX = "balance_tx"
        const val CATEGORY_FLIGHT_STATUS = "flight_status"
        const val CATEGORY_FLIGHT_BOOKING = "flight_booking"
        const val CATEGORY_HOTEL_BOOKING = "hotel_booking"
        const val CATEGORY_LOGISTICS_STATUS = "logistics_status"
        const val CATEGORY_RIDE_HAILING_STATUS = "ride_hailing_status"
        const val CATEGORY_CALENDAR_REMINDER = "calendar_reminder"
        const val CATEGORY_MISSED_CALL = "missed_call"
        const val CATEGORY_PAYMENT_FAILED = "payment_failed"
        const val CATEGORY_ACCOUNT_SECURITY = "account_security"

        /** category 枚举 → 中文描述映射表 */
        @JvmField
        val CATEGORY_TYPE_MAP: Map<String, String> = mapOf(
            CATEGORY_OTP_CODE to "验证码",
            CATEGORY_PARCEL_PICKUP to "快递送达",
            CATEGORY_REPAY_DUE to "账单还款",
            CATEGORY_BALANCE_TX to "余额变动",
            CATEGORY_FLIGHT_STATUS to "航班状态",
            CATEGORY_FLIGHT_BOOKING to "机票预订信息",
            CATEGORY_HOTEL_BOOKING to "酒店预定信息",
            CATEGORY_LOGISTICS_STATUS to "快递物流状态",
            CATEGORY_RIDE_HAILING_STATUS to "网约车/出行服务状态",
            CATEGORY_CALENDAR_REMINDER to "会议/日历/预约提醒",
            CATEGORY_MISSED_CALL to "未接来电/回电提醒",
            CATEGORY_PAYMENT_FAILED to "支付失败",
            CATEGORY_ACCOUNT_SECURITY to "账号安全"
        )
    }

    // ==================== 辅助方法 ====================

    fun isGeoFenceEvent(eventName: String): Boolean {
        // The check is exact and case-sensitive and accepts only the two generic geofence names.
        // ENTER_HOME_GEOFENCE, EXIT_COMPANY_GEOFENCE and the other place-specific fence events
        // return false, as does "GEOFENCE_ENTERED" written in upper case.
        return eventName == GEOFENCE_ENTERED || eventName == GEOFENCE_EXITED
    }

}
