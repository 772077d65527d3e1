/*
 * A parcelable query recommendation with a reason, a data source and an optional note, written to
 * a Parcel as four strings in field order. The Parcel constructor reads them back in the same
 * order and turns any null into an empty string.
 */
package com.obderel.memorydata.sdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RecommendComplexQuery(
    @SerializedName("query")
    val query: String,
    @SerializedName("reason")
    val reason: String,
    /**
     * 数据源
     */
    @SerializedName("sourceData")
    val sourceData: String,
    /**
     * 备注信息
     */
    @SerializedName("meta")
    val meta: String = ""
) : Parcelable {
    /**
     * The read order must match writeToParcel exactly. A null string, for example from a shorter
     * parcel, becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    ) {
    }

    /**
     * Keep this order in step with the Parcel constructor, because the fields carry no tags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(query)
        parcel.writeString(reason)
        parcel.writeString(sourceData)
        parcel.writeString(meta)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array filled
     * with nulls.
     */
    companion object CREATOR : Parcelable.Creator<RecommendComplexQuery> {
        override fun createFromParcel(parcel: Parcel): RecommendComplexQuery {
            return RecommendComplexQuery(parcel)
        }

        override fun newArray(size: Int): Array<RecommendComplexQuery?> {
            return arrayOfNulls(size)
        }
    }

}
