package com.obderel.memorydata.sdk.awareness

/**
 * Feature 结果值
 */
object FeatureValues {
    // HAR
    const val HAR_STATE_STATIONARY = 0 // 静止
    const val HAR_STATE_RUNNING = 1 // 跑步
    const val HAR_STATE_WALKING = 2 // 走路
    /**
     * The value 3 is skipped in this set, so getHARDesc reports it as unknown.
     */
    const val HAR_STATE_OTHER = 4 // 其它
    const val HAR_STATE_SUBWAY = 5 // 地铁
    const val HAR_STATE_CYCLING = 6 // 自行车
    const val HAR_STATE_ELECTRIC_BIKE = 7 // 电动车
    const val HAR_STATE_CAR = 8 // 汽车
    const val HAR_STATE_ELEVATOR_IN = 201 // 进电梯
    const val HAR_STATE_STAIR_UP = 211 // 上楼梯
    const val HAR_STATE_STAIR_DOWN = 212 // 下楼梯
    const val HAR_STATE_ESCALATOR_UP = 213 // 上扶梯
    const val HAR_STATE_ESCALATOR_DOWN = 214 // 下扶梯

    /**
     * Preciseharstate
     */
    const val PRECISE_HAR_STATE_RUNNING = "PreciseRunning" // 精准跑步
    const val PRECISE_HAR_STATE_WALKING = "PreciseWalking" // 精准走路
    const val PRECISE_HAR_STATE_STILL = "PreciseStill" // 精准静止

    // WAKE SLEEP
    const val WAKE_SLEEP_STATE_WAKE = "wake" // 醒
    const val WAKE_SLEEP_STATE_SLEEP = "sleep" // 睡

    // commute

    /**
     * commute state
     */
    const val COMMUTE_STATE_INACTIVE = "inactive"  // 未在通勤中

    /**
     * location type
     */
    const val LOCATION_TYPE_NONE = "none"  // 以上都不是
    const val LOCATION_TYPE_HOME = "home"  // 居家
    const val LOCATION_TYPE_RAILWAY_STATION = "railway_station"  // 火车站
    const val LOCATION_TYPE_SUBWAY_STATION = "subway_station"  // 地铁站
    const val LOCATION_TYPE_COMPANY = "company"  // 公司
    const val LOCATION_TYPE_MALL = "mall"  // 商场
    const val LOCATION_TYPE_AIRPORT = "airport"  // 机场

    /**
     * Active Network
     */
    const val ACTIVE_NETWORK_NONE = "none"   // 无网
    const val ACTIVE_NETWORK_CELLULAR = "cellular" // 蜂窝网络
    /**
     * String comparison is exact: "WI-FI" is uppercase with a hyphen, and "wifi" will not match.
     */
    const val ACTIVE_NETWORK_WIFI = "WI-FI" // 无线网络

    /**
     * notification or alarm switch
     */
    const val STATE_OFF = 0  // 关
    const val STATE_ON = 1  // 开
    const val COMMUTING_TO_HOME = "commuting_to_home"
    const val COMMUTING_TO_COMPANY = "commuting_to_company"

    /**
     * hot switch
     */
    const val WIFI_SWITCH_ON = 1  // Wi-Fi 热点 开
    const val WIFI_SWITCH_OFF = 2  // Wi-Fi 热点 关
    const val WIFI_CONNECTED = 3  // 已连接 热点
    const val WIFI_DIS_CONNECTED = 4  // 未连接 热点

    /**
     * CELLULAR
     */
    const val CELLULAR_DISABLE = 1  // 蜂窝 关
    const val CELLULAR_ENABLE = 2  // 蜂窝 开
    const val CELLULAR_CONNECTED = 3  // 蜂窝 已连接

    /**
     * device screen could beviewd
     */
    const val DEVICE_SCREEN_UP = 0  // 朝上
    const val DEVICE_SCREEN_DOWN = 1  // 朝下
    const val DEVICE_SCREEN_VERTICAL = 2  // 竖直

    /**
     * lock
     */
    const val LOCK_STATE_LOCK = 0  // 上锁
    const val LOCK_STATE_UNLOCK = 1  // 解锁

    /**
     * screen
     */
    const val SCREEN_STATE_OFF = 0  // 关
    const val SCREEN_STATE_ON = 1  // 开

    /**
     * OHR  心率
     */
    const val OHR_HAND_LEFT = 1  // 左手
    const val OHR_HAND_RIGHT = 2  // 右手
    const val OHR_HAND_FREE = 3  // 松手

    /**
     * movement
     */
    const val MOVEMENT_STATE_STATIC = 0  // 静止
    const val MOVEMENT_STATE_BY_CAR = 1  // 在交通工具上(非驾车)
    const val MOVEMENT_STATE_WALKING = 2  // 步行
    const val MOVEMENT_STATE_LYING = 3  // 躺下
    const val MOVEMENT_STATE_SUBWAY = 4  // 在地铁上
    const val MOVEMENT_STATE_DRIVING = 5  // 驾车
    const val MOVEMENT_STATE_SUPPORT = 6  // 用户身边支持 Movement Kit 的设备(如手表)状态


    /**
     * Maps HAR_STATE_* codes to labels. null, 3 and any unlisted code give "未知". The arms repeat
     * the constant values as literals, so a new or changed HAR constant needs a matching arm here.
     */
    fun getHARDesc(state: Int?): String {
        return when (state) {
            0 -> "静止"
            1 -> "跑步"
            2 -> "走路"
            4 -> "其他"
            5 -> "地铁"
            6 -> "自行车"
            7 -> "电动车"
            8 -> "汽车"
            201 -> "进直梯"
            211 -> "上步梯"
            212 -> "下步梯"
            213 -> "上扶梯"
            214 -> "下扶梯"
            else -> "未知"
        }
    }

    /**
     * Input is trimmed before matching, so " inactive " still matches. Unmatched input, such as a
     * location type like "home", is returned as given and untrimmed.
     */
    fun getLocationStateDesc(state: String): String {
        return when (state.trim()) {
            COMMUTING_TO_HOME -> "通勤回家"
            COMMUTING_TO_COMPANY -> "通勤去公司"
            COMMUTE_STATE_INACTIVE -> "未在通勤"
            else -> state
        }
    }
}
