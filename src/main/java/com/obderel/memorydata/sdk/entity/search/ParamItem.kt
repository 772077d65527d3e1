/*
 * Wraps one value of any type so it can travel through a Parcel, whose writeValue and readValue
 * tag the value by its runtime type and restore it.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

data class ParamItem(
    val value: Any
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ParamItem> {
        override fun createFromParcel(parcel: Parcel): ParamItem {
            return ParamItem(parcel)
        }

        override fun newArray(size: Int): Array<ParamItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads with this class's loader, and a null read fails the non-null assertion with a
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(ParamItem::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(value)
    }

    override fun describeContents(): Int {
        return 0
    }


}
