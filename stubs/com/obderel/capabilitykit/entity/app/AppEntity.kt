// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.entity.app

import android.os.Parcel
import android.os.Parcelable

/** An entity of an app (for example a contact or a note), named by its type and id. */
data class AppEntity(
    val entityType: Int,
    val entityId: String,
    val content: String? = null,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(entityType)
        dest.writeString(entityId)
        dest.writeString(content)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AppEntity> {
        override fun createFromParcel(source: Parcel): AppEntity = AppEntity(source.readInt(), source.readString()!!, source.readString())

        override fun newArray(size: Int): Array<AppEntity?> = arrayOfNulls(size)
    }
}
