/*
 * Parcelable record of a video action, made of the app package, its activity and the title.
 * writeToParcel emits the base part through writeToParcelBase and then the three strings. The
 * companion CREATOR reads only the strings back and leaves type at its default.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable

/**
 * 视频操作上下文
 */
data class VideoActionContext(
    override val type: Int = TYPE_VIDEO,
    override val packageName: String,
    override val activityName: String,
    val title: String,
) : ActionContext() {

    /**
     * Write order must match createFromParcel: type tag, package name, activity name, title.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base part goes first; putting it anywhere else would shift every string
        // createFromParcel reads.
        super.writeToParcelBase(dest, flags)
        dest.writeString(packageName)
        dest.writeString(activityName)
        dest.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<VideoActionContext> {

        /**
         * Expects the type tag already consumed by ActionContext.CREATOR.
         */
        override fun createFromParcel(source: Parcel): VideoActionContext {
            // type is not read but defaults to TYPE_VIDEO. Each readString()!! throws
            // NullPointerException if that string is absent.
            return VideoActionContext(
                packageName = source.readString()!!,
                activityName = source.readString()!!,
                title = source.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<VideoActionContext?> {
            return arrayOfNulls(size)
        }
    }
}
