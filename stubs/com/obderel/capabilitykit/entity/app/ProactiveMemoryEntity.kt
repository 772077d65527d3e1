// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.entity.app

import android.os.Parcel
import android.os.Parcelable

/** A memory proposed to the user without being asked for. */
data class ProactiveMemoryEntity(
    val entityId: String,
    val content: String,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(entityId)
        dest.writeString(content)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProactiveMemoryEntity> {
        override fun createFromParcel(source: Parcel): ProactiveMemoryEntity = ProactiveMemoryEntity(source.readString()!!, source.readString()!!)

        override fun newArray(size: Int): Array<ProactiveMemoryEntity?> = arrayOfNulls(size)
    }
}
