/*
 * Base type for parcelable contexts describing a user action inside an app. Each subclass writes
 * its type tag first, and the shared CREATOR reads that tag to pick which subclass reads the
 * remaining fields.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable

/**
 * 操作上下文
 */
abstract class ActionContext : Parcelable {

    /**
     * 操作类型
     */
    abstract val type: Int

    /**
     * App包名
     */
    abstract val packageName: String

    /**
     * 当前Activity名称
     */
    abstract val activityName: String

    /**
     * Subclasses must call this before writing their own fields, because createFromParcel reads
     * the type int first.
     */
    fun writeToParcelBase(dest: Parcel, flags: Int) {
        dest.writeInt(type)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ActionContext> {

        /**
         * An unrecognised tag, for example 0, returns null and leaves the rest of the parcel
         * unread.
         */
        override fun createFromParcel(source: Parcel): ActionContext? {
            val type = source.readInt()
            return when (type) {
                TYPE_PHOTO -> PhotoActionContext.createFromParcel(source)
                TYPE_FILE -> FileActionContext.createFromParcel(source)
                TYPE_WEBSITE -> WebsiteActionContext.createFromParcel(source)
                TYPE_IM -> IMActionContext.createFromParcel(source)
                TYPE_VIDEO -> VideoActionContext.createFromParcel(source)
                else -> null
            }
        }

        override fun newArray(size: Int): Array<ActionContext?> {
            return arrayOfNulls(size)
        }
    }
}
