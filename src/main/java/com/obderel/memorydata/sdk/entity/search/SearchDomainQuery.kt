/*
 * Pairs a domain with a query string, both empty by default. Gson uses the keys "domain" and
 * "query", and the pair can also be sent through a Parcel.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SearchDomainQuery(
    @SerializedName("domain")
    val domain: String = "",
    @SerializedName("query")
    val query: String = ""

) : Parcelable {
    /**
     * Reads the two strings in the order writeToParcel writes them, domain then query. A null
     * string becomes empty, which matches the defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(query)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchDomainQuery> {
        override fun createFromParcel(parcel: Parcel): SearchDomainQuery {
            return SearchDomainQuery(parcel)
        }

        override fun newArray(size: Int): Array<SearchDomainQuery?> {
            return arrayOfNulls(size)
        }
    }
}
