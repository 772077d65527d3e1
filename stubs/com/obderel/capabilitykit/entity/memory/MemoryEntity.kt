// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.entity.memory

import android.os.Parcel
import android.os.Parcelable

/** One stored memory. */
data class MemoryEntity(
    val memoryId: String,
    val content: String,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(memoryId)
        dest.writeString(content)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MemoryEntity> {
        override fun createFromParcel(source: Parcel): MemoryEntity = MemoryEntity(source.readString()!!, source.readString()!!)

        override fun newArray(size: Int): Array<MemoryEntity?> = arrayOfNulls(size)
    }
}
