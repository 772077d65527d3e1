/*
 * Parcelable record of a web-page action, made of the app package, its activity and the page URL.
 * writeToParcel emits the base part through writeToParcelBase and then the three strings. The
 * companion CREATOR reads only the strings back and leaves type at its default.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable

/**
 * 网页操作上下文
 */
data class WebsiteActionContext(
    override val type: Int = TYPE_WEBSITE,
    override val packageName: String,
    override val activityName: String,
    val url: String,
) : ActionContext() {

    /**
     * Write order must match createFromParcel: type tag, package name, activity name, url.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Must stay ahead of the strings, or createFromParcel would read them from the wrong
        // offset.
        super.writeToParcelBase(dest, flags)
        dest.writeString(packageName)
        dest.writeString(activityName)
        dest.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<WebsiteActionContext> {

        /**
         * Expects the type tag already consumed by ActionContext.CREATOR.
         */
        override fun createFromParcel(source: Parcel): WebsiteActionContext {
            // type is not read but defaults to TYPE_WEBSITE. A null string in the parcel makes
            // readString()!! throw NullPointerException.
            return WebsiteActionContext(
                packageName = source.readString()!!,
                activityName = source.readString()!!,
                url = source.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<WebsiteActionContext?> {
            return arrayOfNulls(size)
        }
    }
}
