/*
 * Describes an IM action as an app package, an activity and a bitmap, tagged TYPE_IM. Fields are
 * written after the type int and read back in the same order, with the base CREATOR consuming that
 * int before this class reads the rest.
 */
package com.obderel.memorydata.sdk.realtime

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * IM 操作上下文
 */
data class IMActionContext(
    override val type: Int = TYPE_IM,
    override val packageName: String,
    override val activityName: String,
    val bitmap: Bitmap,
) : ActionContext() {

    /**
     * Write order must match createFromParcel. The bitmap is written last, after both strings.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcelBase(dest, flags)
        dest.writeString(packageName)
        dest.writeString(activityName)
        dest.writeParcelable(bitmap, flags)
    }

    companion object CREATOR : Parcelable.Creator<IMActionContext> {

        /**
         * The type falls back to its default TYPE_IM. A missing string or bitmap makes the !!
         * throw NullPointerException.
         */
        override fun createFromParcel(source: Parcel): IMActionContext {
            return IMActionContext(
                packageName = source.readString()!!,
                activityName = source.readString()!!,
                bitmap = source.readParcelable(Bitmap::class.java.classLoader)!!,
            )
        }

        override fun newArray(size: Int): Array<IMActionContext?> {
            return arrayOfNulls(size)
        }
    }
}
