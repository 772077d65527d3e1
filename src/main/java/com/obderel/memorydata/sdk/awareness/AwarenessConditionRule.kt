/*
 * Holds one condition as an operator string plus string operands, and carries it across processes
 * as a Parcelable that CREATOR rebuilds.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Parcel
import android.os.Parcelable

data class AwarenessConditionRule(
    val operator: String,
    val values: ArrayList<String> = arrayListOf(),
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(operator)
        dest.writeStringList(values)
    }

    class Creator : Parcelable.Creator<AwarenessConditionRule> {
        /**
         * Reads the fields in the order writeToParcel wrote them. A null operator or list in the
         * parcel throws here instead of building a partial rule.
         */
        override fun createFromParcel(parcel: Parcel): AwarenessConditionRule =
            AwarenessConditionRule(
                operator = parcel.readString()!!,
                values = parcel.createStringArrayList()!!,
            )

        override fun newArray(size: Int): Array<AwarenessConditionRule?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AwarenessConditionRule> = Creator()
    }
}
