/*
 * Parcels a geofence identifier as one Gson JSON string rather than field by field. On the reading
 * side, blank or malformed JSON becomes a default instance with an empty fenceId.
 */
package com.obderel.memorydata.sdk.awareness.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GeoFenceInfo(
    @SerializedName("fence_id")
    val fenceId: String = "",
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJson())
    }

    fun toJson(): String = geoFenceInfoGson.toJson(this)

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GeoFenceInfo> {
        @JvmStatic
        fun fromJson(json: String?): GeoFenceInfo? {
            if (json.isNullOrBlank()) return null
            // runCatching turns a parse failure into null. The copy turns a null fenceId into an
            // empty string, since Gson can leave the non-null field null.
            return runCatching {
                geoFenceInfoGson.fromJson(json, GeoFenceInfo::class.java)
                    ?.let { GeoFenceInfo(fenceId = it.fenceId ?: "") }
            }.getOrNull()
        }

        override fun createFromParcel(parcel: Parcel): GeoFenceInfo {
            return fromJson(parcel.readString()) ?: GeoFenceInfo()
        }

        override fun newArray(size: Int): Array<GeoFenceInfo?> {
            return arrayOfNulls(size)
        }
    }
}
