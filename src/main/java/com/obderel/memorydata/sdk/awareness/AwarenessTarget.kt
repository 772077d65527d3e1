/*
 * Names what an awareness callback refers to: a target type string and a target name, parcelled in
 * that order. BaseAwarenessCallbackProvider routes on targetType and passes targetName on as the
 * feature or event name.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Parcel
import android.os.Parcelable

data class AwarenessTarget(
    val targetType: String,
    val targetName: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(targetType)
        dest.writeString(targetName)
    }

    class Creator : Parcelable.Creator<AwarenessTarget> {
        /**
         * Both strings are required, and a null read from the parcel throws.
         */
        override fun createFromParcel(parcel: Parcel): AwarenessTarget =
            AwarenessTarget(
                targetType = parcel.readString()!!,
                targetName = parcel.readString()!!,
            )

        override fun newArray(size: Int): Array<AwarenessTarget?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AwarenessTarget> = Creator()
    }
}
