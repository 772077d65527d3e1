/*
 * Holds the original query, an optional list of RewriteQuery rewrites and an optional slot result,
 * and sends them through an Android Parcel in a fixed order: query, rewrites, slot.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

data class GlobalQUResult(
    val origin_query:String,
    var query_rewrite:List<RewriteQuery>?,
    var slot_result:String?=null,
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.createTypedArrayList(RewriteQuery.CREATOR),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(origin_query)
        parcel.writeTypedList(query_rewrite)
        parcel.writeString(slot_result)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalQUResult> {
        override fun createFromParcel(parcel: Parcel): GlobalQUResult {
            return GlobalQUResult(parcel)
        }

        override fun newArray(size: Int): Array<GlobalQUResult?> {
            return arrayOfNulls(size)
        }
    }


}
