/*
 * Carries a list of kgRelation strings through a Parcel. The list is written with writeStringList
 * and read back with createStringArrayList in the same single-field layout.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable

/**
 * 实体维度检索结果
 */
data class GlobalAssistantSearchKgResult(
    val kgRelation: List<String>,
) : Parcelable {
    /**
     * A null string list read from the parcel is replaced by an empty list, so kgRelation is never
     * null after reading.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList() ?: emptyList()) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(kgRelation)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalAssistantSearchKgResult> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantSearchKgResult {
            return GlobalAssistantSearchKgResult(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantSearchKgResult?> {
            return arrayOfNulls(size)
        }
    }
}
