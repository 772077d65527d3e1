/*
 * Carries a subscription id, an awareness target and a condition (defaulting to
 * AwarenessConditionConfig.always()) across a Parcel, writing and reading them in one fixed order.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Parcel
import android.os.Parcelable

data class PersistentAwarenessRegisterRequest(
    val subscriptionId: String,
    val target: AwarenessTarget,
    val condition: AwarenessConditionConfig = AwarenessConditionConfig.always(),
) : Parcelable {

    /**
     * The order here must match createFromParcel: the string comes first, then target and
     * condition each write their own fields inline into the same parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(subscriptionId)
        target.writeToParcel(parcel, flags)
        condition.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PersistentAwarenessRegisterRequest> {
        /**
         * Hands the parcel to each part's CREATOR in write order; a null subscription string
         * throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): PersistentAwarenessRegisterRequest {
            return PersistentAwarenessRegisterRequest(
                parcel.readString()!!,
                AwarenessTarget.CREATOR.createFromParcel(parcel),
                AwarenessConditionConfig.CREATOR.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<PersistentAwarenessRegisterRequest?> {
            return arrayOfNulls(size)
        }
    }
}
