/*
 * Carries a list of MemoryEntity values through a Parcel as one typed list, using
 * MemoryEntity.CREATOR to rebuild each element when read.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.entity.memory.MemoryEntity

/**
 * 记忆维度领域结果
 */
data class GlobalAssistantSearchMemoryResult(
    val entityList: List<MemoryEntity>,
) : Parcelable {
    /**
     * A null list from the parcel becomes empty. writeToParcel must keep writing only this typed
     * list for this read to line up.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(MemoryEntity.CREATOR) ?: emptyList()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(entityList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalAssistantSearchMemoryResult> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantSearchMemoryResult {
            return GlobalAssistantSearchMemoryResult(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantSearchMemoryResult?> {
            return arrayOfNulls(size)
        }
    }
}
