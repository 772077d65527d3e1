/*
 * Models a user's location type, area-of-interest details and update source, and carries them
 * across processes as a single Gson JSON string inside a Parcel. Reading goes through each
 * CREATOR's fromJson, which returns null on null, blank or unparseable input, and createFromParcel
 * then falls back to an all-default instance. After parsing, withCompatibleDefaults replaces nulls
 * that Gson can leave in the non-null String fields with empty strings, including the nested
 * AoiInfo. Both classes use the shared locationInfoGson instance.
 */
package com.obderel.memorydata.sdk.awareness.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LocationInfo(
    // 用户位置类型，与aoi_info字段联动
    @SerializedName("location_type")
    val locationType: String? = null,

    // 位置信息
    @SerializedName("aoi_info")
    val aoiInfo: AoiInfo? = null,

    // 位置信息的更新来源 地理围栏：geofence, aoi变化：aoi_change, 预测进入写字楼、商场等地: entrance_prediction
    @SerializedName("update_source")
    val updateSource: String = ""
) : Parcelable {

    /**
     * The parcel holds only this JSON string, so it can be read back only through the matching
     * createFromParcel; flags are ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJson())
    }

    fun toJson(): String = locationInfoGson.toJson(this)

    // Gson may leave non-null fields as null, so restore the defaults
    private fun withCompatibleDefaults() = LocationInfo(
        locationType = locationType,
        aoiInfo = aoiInfo?.withCompatibleDefaults(),
        updateSource = updateSource ?: ""
    )

    data class AoiInfo(
        // 地图aoi id
        @SerializedName("aoi_id")
        val aoiId: String = "",

        // 地图aoi 名称
        @SerializedName("aoi_name")
        val aoiName: String = "",

        // 地图aoi 类型
        @SerializedName("aoi_type")
        val aoiType: String = ""
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(toJson())
        }

        override fun describeContents(): Int = 0

        fun toJson(): String = locationInfoGson.toJson(this)

        companion object CREATOR : Parcelable.Creator<AoiInfo> {
            @JvmStatic
            fun fromJson(json: String?): AoiInfo? {
                // Null or blank input returns null without reaching Gson, and runCatching turns a
                // malformed string into null too.
                if (json.isNullOrBlank()) return null
                return runCatching {
                    locationInfoGson.fromJson(json, AoiInfo::class.java)?.withCompatibleDefaults()
                }.getOrNull()
            }

            override fun createFromParcel(parcel: Parcel): AoiInfo {
                // An unreadable or missing string gives an AoiInfo with three empty strings, never
                // null.
                return fromJson(parcel.readString()) ?: AoiInfo()
            }

            override fun newArray(size: Int): Array<AoiInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The allowed values of updateSource, as listed in the field comment.
     */
    object UpdateSource {
        const val GEOFENCE = "geofence"
        const val AOI_CHANGE = "aoi_change"
        const val ENTRANCE_PREDICTION = "entrance_prediction"
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        @JvmStatic
        fun fromJson(json: String?): LocationInfo? {
            // A JSON "null" literal also ends as null, because the safe call skips the default
            // fix-up.
            if (json.isNullOrBlank()) return null
            return runCatching {
                locationInfoGson.fromJson(json, LocationInfo::class.java)?.withCompatibleDefaults()
            }.getOrNull()
        }

        override fun createFromParcel(parcel: Parcel): LocationInfo {
            // Any parse failure produces an instance with a null type, a null aoiInfo and an empty
            // updateSource.
            return fromJson(parcel.readString()) ?: LocationInfo()
        }

        override fun newArray(size: Int): Array<LocationInfo?> {
            return arrayOfNulls(size)
        }
    }
}
