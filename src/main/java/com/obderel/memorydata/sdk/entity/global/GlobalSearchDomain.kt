/*
 * Wraps a single domain name as a Parcelable, written and read as one string; a null string read
 * from the parcel becomes an empty name, so name is never null after unparceling.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable

/**
 * @description: global search domain
 **/
data class GlobalSearchDomain(
    val name: String, // domain name
): Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalSearchDomain> {
        override fun createFromParcel(parcel: Parcel): GlobalSearchDomain {
            return GlobalSearchDomain(parcel)
        }

        override fun newArray(size: Int): Array<GlobalSearchDomain?> {
            return arrayOfNulls(size)
        }
    }
}
