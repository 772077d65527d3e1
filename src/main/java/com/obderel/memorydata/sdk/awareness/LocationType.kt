/*
 * Pairs home and company location kinds with their string keys.
 */
package com.obderel.memorydata.sdk.awareness

import androidx.annotation.Keep

@Keep
enum class LocationType(val value: String) {
    HOME("location_home_gps"),
    COMPANY("location_company_gps"),
}
