/*
 * Holds the single Gson used by the LocationInfo types and the AoiInfo fix-up that turns null
 * strings left by Gson into empty strings.
 */
@file:JvmName("LocationInfoKt")

package com.obderel.memorydata.sdk.awareness.model

import com.google.gson.Gson

internal val locationInfoGson = Gson()

internal fun LocationInfo.AoiInfo.withCompatibleDefaults(): LocationInfo.AoiInfo {
    return copy(
        aoiId = aoiId ?: "",
        aoiName = aoiName ?: "",
        aoiType = aoiType ?: ""
    )
}
