/*
 * Pairs an original query with three optional lists of RewriteQuery and moves them through an
 * Android Parcel, reading the lists back in the same order they are written.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

data class GlobalSearchAndIntentResponse(
    val origin_query:String,
    val searchAppEntity :List<RewriteQuery>?,
    val searchAppEntityContent :List<RewriteQuery>?,
    val searchMemoryEntity :List<RewriteQuery>?,
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.createTypedArrayList(RewriteQuery.CREATOR) ?: listOf(),
        parcel.createTypedArrayList(RewriteQuery.CREATOR) ?: listOf(),
        parcel.createTypedArrayList(RewriteQuery.CREATOR) ?: listOf()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(origin_query)
        parcel.writeTypedList(searchAppEntity)
        parcel.writeTypedList(searchAppEntityContent)
        parcel.writeTypedList(searchMemoryEntity)
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalSearchAndIntentResponse> {
        override fun createFromParcel(parcel: Parcel): GlobalSearchAndIntentResponse {
            return GlobalSearchAndIntentResponse(parcel)
        }

        override fun newArray(size: Int): Array<GlobalSearchAndIntentResponse?> {
            return arrayOfNulls(size)
        }
    }

}
