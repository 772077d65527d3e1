/*
 * Holds an original query plus three lists of SearchDomainQuery, with Gson names matching the
 * property names, and moves them across an Android Parcel. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them, so a new field must be added at the same
 * position in both.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GlobalIntentSearchModel(
    @SerializedName("originQuery")
    val originQuery:String="",
    @SerializedName("searchAppEntity")
    val searchAppEntity :List<SearchDomainQuery> = listOf(),
    @SerializedName("searchAppEntityContent")
    val searchAppEntityContent :List<SearchDomainQuery> = listOf(),
    @SerializedName("searchMemoryEntity")
    val searchMemoryEntity :List<SearchDomainQuery> = listOf(),
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.createTypedArrayList(SearchDomainQuery.CREATOR) ?: listOf(),
        parcel.createTypedArrayList(SearchDomainQuery.CREATOR) ?: listOf(),
        parcel.createTypedArrayList(SearchDomainQuery.CREATOR) ?: listOf()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(originQuery)
        parcel.writeTypedList(searchAppEntity)
        parcel.writeTypedList(searchAppEntityContent)
        parcel.writeTypedList(searchMemoryEntity)
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalIntentSearchModel> {
        override fun createFromParcel(parcel: Parcel): GlobalIntentSearchModel {
            return GlobalIntentSearchModel(parcel)
        }

        override fun newArray(size: Int): Array<GlobalIntentSearchModel?> {
            return arrayOfNulls(size)
        }
    }

}
