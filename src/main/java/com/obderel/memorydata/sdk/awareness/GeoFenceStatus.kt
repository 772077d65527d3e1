/*
 * Converts integer geofence codes to statuses, and any code without a matching entry maps to
 * UNKNOWN.
 */
package com.obderel.memorydata.sdk.awareness

import androidx.annotation.Keep

@Keep
enum class GeoFenceStatus(val value: Int) {

    /**
     * 未知
     */
    UNKNOWN(-1),

    /**
     * 在围栏之内
     */
    INSIDE(1),

    /**
     * 在围栏之外
     */
    OUTSIDE(0);

    companion object {
        /**
         * from(1) gives INSIDE, and from(7) gives UNKNOWN.
         */
        fun from(value: Int): GeoFenceStatus {
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
