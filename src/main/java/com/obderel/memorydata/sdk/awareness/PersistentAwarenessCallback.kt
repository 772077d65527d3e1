/*
 * Parcels a subscription callback as the subscription id, then the target, then a payload bundle,
 * and reads them back in that same order.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class PersistentAwarenessCallback(
    val subscriptionId: String,
    val target: AwarenessTarget,
    val payload: Bundle = Bundle.EMPTY
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(subscriptionId)
        // The target writes itself into the same parcel, so AwarenessTarget.CREATOR must consume
        // exactly those bytes before the bundle is read.
        target.writeToParcel(dest, flags)
        dest.writeBundle(payload)
    }

    companion object CREATOR : Parcelable.Creator<PersistentAwarenessCallback> {
        override fun createFromParcel(parcel: Parcel): PersistentAwarenessCallback =
            PersistentAwarenessCallback(
                subscriptionId = parcel.readString()!!,
                target = AwarenessTarget.CREATOR.createFromParcel(parcel),
                payload = parcel.readBundle(PersistentAwarenessCallback::class.java.classLoader)!!
            )

        override fun newArray(size: Int): Array<PersistentAwarenessCallback?> = arrayOfNulls(size)
    }
}
