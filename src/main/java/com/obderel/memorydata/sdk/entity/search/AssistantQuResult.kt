/*
 * Carries a nullable list of QuAction across an Android Parcel, writing it as a typed list and
 * rebuilding it through QuAction.CREATOR.
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

data class AssistantQuResult(
    val actions:List<QuAction>?
):Parcelable{
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(QuAction.CREATOR)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list is written as a null marker and read back as null.
        parcel.writeTypedList(actions)
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object CREATOR : Parcelable.Creator<AssistantQuResult> {
        override fun createFromParcel(parcel: Parcel): AssistantQuResult {
            return AssistantQuResult(parcel)
        }

        override fun newArray(size: Int): Array<AssistantQuResult?> {
            return arrayOfNulls(size)
        }
    }
}
