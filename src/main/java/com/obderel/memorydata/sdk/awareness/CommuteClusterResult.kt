/*
 * Converts a loosely typed commute value into four time strings. parse first normalizes its input
 * to a JSONObject, then reads one field per key constant. TO_COMPANY_KEYS and TO_HOME_KEYS split
 * those four constants into two ordered pairs, and ALL_TIME_KEYS joins them, to-company pair
 * first.
 */
package com.obderel.memorydata.sdk.awareness

import org.json.JSONException
import org.json.JSONObject

/**
 * `commute_cluster_result` 解析后的通勤时间结果。
 */
data class CommuteClusterResult(
    val leaveHomeTime: String,
    val arriveCompanyTime: String,
    val leaveCompanyTime: String,
    val arriveHomeTime: String
) {
    companion object {
        /**
         * These strings are the exact JSON field names that parse reads, so renaming one changes
         * which field fills the matching property.
         */
        const val KEY_LEAVE_HOME_TIME     = "LEAVE_HOME_TIME_COMMUTE"
        const val KEY_ARRIVE_COMPANY_TIME = "ARRIVE_COMPANY_TIME_COMMUTE"
        const val KEY_LEAVE_COMPANY_TIME  = "LEAVE_COMPANY_TIME_COMMUTE"
        const val KEY_ARRIVE_HOME_TIME    = "ARRIVE_HOME_TIME_COMMUTE"

        /** 上班 key 列表 */
        val TO_COMPANY_KEYS: List<String> = listOf(KEY_LEAVE_HOME_TIME, KEY_ARRIVE_COMPANY_TIME)
        /** 下班 key 列表 */
        val TO_HOME_KEYS: List<String> = listOf(KEY_LEAVE_COMPANY_TIME, KEY_ARRIVE_HOME_TIME)
        /** 四个 key 全集 */
        val ALL_TIME_KEYS: List<String> = TO_COMPANY_KEYS + TO_HOME_KEYS

        /**
         * 宽容解析: 接受 JSONObject / String / Map / 任意 Any(隐式 toString)。
         * 无法解析或为空时返回 null, 缺失字段取空串。
         */
        fun parse(value: Any?): CommuteClusterResult? {
            // Each branch yields either a JSONObject or null. A JSONException from malformed text
            // or map content becomes null, and the elvis return then makes parse return null. Any
            // other type is parsed from its toString text, so an object whose text is not JSON
            // also ends as null.
            val obj = when (value) {
                null -> null
                is JSONObject -> value
                is String -> if (value.isBlank()) null else try { JSONObject(value) } catch (_: JSONException) { null }
                is Map<*, *> -> try { JSONObject(value) } catch (_: JSONException) { null }
                else -> try { JSONObject(value.toString()) } catch (_: JSONException) { null }
            } ?: return null

            // optString with an empty-string default turns a missing key into "". For example,
            // {"LEAVE_HOME_TIME_COMMUTE":"08:30"} yields leaveHomeTime "08:30" and three empty
            // fields.
            return CommuteClusterResult(
                leaveHomeTime     = obj.optString(KEY_LEAVE_HOME_TIME, ""),
                arriveCompanyTime = obj.optString(KEY_ARRIVE_COMPANY_TIME, ""),
                leaveCompanyTime  = obj.optString(KEY_LEAVE_COMPANY_TIME, ""),
                arriveHomeTime    = obj.optString(KEY_ARRIVE_HOME_TIME, "")
            )
        }

    }
}
