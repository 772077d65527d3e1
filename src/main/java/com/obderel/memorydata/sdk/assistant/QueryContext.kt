/*
 * A Parcelable pair of integers, windowState and queryType, written in that order. The reader
 * accepts a parcel that stops after windowState and fills queryType with a default.
 */
package com.obderel.memorydata.sdk.assistant

import android.os.Parcel
import android.os.Parcelable

data class QueryContext(
    val windowState: Int,
    val queryType: Int
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(windowState)
        parcel.writeInt(queryType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<QueryContext> {
        private const val DEFAULT_QUERY_TYPE = 0

        override fun createFromParcel(parcel: Parcel): QueryContext {
            val windowState = parcel.readInt()
            // A parcel holding only windowState has no data left here, so queryType becomes 0, the
            // ordinal of QueryType.NA.
            val queryType = if (parcel.dataAvail() > 0) {
                parcel.readInt()
            } else {
                DEFAULT_QUERY_TYPE
            }
            return QueryContext(windowState, queryType)
        }

        override fun newArray(size: Int): Array<QueryContext?> = arrayOfNulls(size)
    }
}
