/*
 * Wraps a list of GlobalSearchDomain values so it can cross an Android Parcel as one typed list.
 * writeToParcel writes it with writeTypedList, and the Parcel constructor reads it back using
 * GlobalSearchDomain.CREATOR.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable

/**
 * 检索领域结果
 */
class GlobalAssistantSearchDomainResult(
    val domainList: List<GlobalSearchDomain>,
) : Parcelable {
    /**
     * A null list read from the parcel is replaced by an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(GlobalSearchDomain.CREATOR) ?: emptyList()) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(domainList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalAssistantSearchDomainResult> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantSearchDomainResult {
            return GlobalAssistantSearchDomainResult(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantSearchDomainResult?> {
            return arrayOfNulls(size)
        }
    }
}
