/*
 * Carries a rewritten query for a domain, with an optional type and an optional set of
 * sub-domains. It writes these fields to a Parcel and reads them back in the same order.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

data class RewriteQuery(
    val domain: String,
    val query: String,
    val type: String? = null,
    val subDomain: Set<String>? = null
) : Parcelable {

    /**
     * A null type is read back as "default", so RewriteQuery(type = null) comes out of a Parcel
     * with type "default". A null sub-domain array stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"default",
        parcel.createStringArray()?.toSet()
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(query)
        parcel.writeString(type)
        parcel.writeStringArray(subDomain?.toTypedArray())
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RewriteQuery> {
        override fun createFromParcel(parcel: Parcel): RewriteQuery {
            return RewriteQuery(parcel)
        }

        override fun newArray(size: Int): Array<RewriteQuery?> {
            return arrayOfNulls(size)
        }
    }
}
