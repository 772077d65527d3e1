/*
 * Describes a file action as an app package, an activity and a file entity, tagged TYPE_FILE.
 * writeToParcel writes type, package, activity, then entity. The companion reads back the last
 * three in the same order, after the base CREATOR has already consumed the type int.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.entity.app.FileEntity

/**
 * 文件操作上下文
 */
data class FileActionContext(
    override val type: Int = TYPE_FILE,
    override val packageName: String,
    override val activityName: String,
    val entity: FileEntity,
) : ActionContext() {

    /**
     * The field order here must match createFromParcel exactly, or every field after a mismatch is
     * read as the wrong value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcelBase(dest, flags)
        dest.writeString(packageName)
        dest.writeString(activityName)
        dest.writeParcelable(entity, flags)
    }

    companion object CREATOR : Parcelable.Creator<FileActionContext> {

        /**
         * The type is not read back and takes its default TYPE_FILE. A null string or entity makes
         * the !! throw NullPointerException.
         */
        override fun createFromParcel(source: Parcel): FileActionContext {
            return FileActionContext(
                packageName = source.readString()!!,
                activityName = source.readString()!!,
                entity = source.readParcelable(FileEntity::class.java.classLoader)!!,
            )
        }

        override fun newArray(size: Int): Array<FileActionContext?> {
            return arrayOfNulls(size)
        }
    }
}
