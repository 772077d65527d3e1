/*
 * Carries two view-tree capture settings across processes as a Parcelable, written and read back
 * in the same field order.
 */
package com.obderel.memorydata.sdk.screencapture.rule

import android.os.Parcel
import android.os.Parcelable

data class ViewTreeOption(
    val includeInvisibleNode: Boolean = false,
    val cacheValidDuration: Long = 1000L,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag goes out as an int, 1 or 0, and createFromParcel turns any non-zero value back
        // into true.
        dest.writeInt(if (includeInvisibleNode) 1 else 0)
        dest.writeLong(cacheValidDuration)
    }

    companion object CREATOR : Parcelable.Creator<ViewTreeOption> {
        override fun createFromParcel(parcel: Parcel) =
            ViewTreeOption(
                includeInvisibleNode = parcel.readInt() != 0,
                cacheValidDuration = parcel.readLong(),
            )

        override fun newArray(size: Int): Array<ViewTreeOption?> {
            return arrayOfNulls(size)
        }
    }
}
