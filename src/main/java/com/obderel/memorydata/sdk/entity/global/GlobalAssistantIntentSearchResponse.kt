/*
 * Carries a result code, a message and up to two nested search responses across an Android Parcel.
 * CREATOR hands each Parcel to the secondary constructor, which reads the fields in exactly the
 * order writeToParcel writes them: int, string, then the two parcelables. Changing the order on
 * one side only shifts every later field.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable
import com.obderel.memorydata.sdk.entity.search.SearchResponse

data class GlobalAssistantIntentSearchResponse(
    var code: Int,
    var message: String,
    var searchResponse: SearchResponse?,
    var globalSearchResponse: GlobalAssistantSearchResponse?,
) : Parcelable {
    /**
     * A null message read from the parcel becomes an empty string. Each nested response is read
     * with its own class loader and comes back null if it was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readParcelable(SearchResponse::class.java.classLoader),
        parcel.readParcelable(GlobalAssistantSearchResponse::class.java.classLoader))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
        parcel.writeParcelable(searchResponse, flags)
        parcel.writeParcelable(globalSearchResponse, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalAssistantIntentSearchResponse> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantIntentSearchResponse {
            return GlobalAssistantIntentSearchResponse(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantIntentSearchResponse?> {
            return arrayOfNulls(size)
        }
    }
}
