/*
 * Carries one geofence, made of an id, longitude, latitude and radius, across process boundaries
 * as a Parcelable, writing and reading the four fields in one fixed order.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class GeoFenceRequest(
    val fenceId: String,
    val longitude: Double,
    val latitude: Double,
    val radius: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fenceId)
        dest.writeDouble(longitude)
        dest.writeDouble(latitude)
        dest.writeInt(radius)
    }

    companion object CREATOR : Parcelable.Creator<GeoFenceRequest> {
        /**
         * Fields must be read in the same order writeToParcel writes them; a null fenceId in the
         * parcel makes the !! throw.
         */
        override fun createFromParcel(parcel: Parcel): GeoFenceRequest = GeoFenceRequest(
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<GeoFenceRequest?> = arrayOfNulls(size)
    }
}
