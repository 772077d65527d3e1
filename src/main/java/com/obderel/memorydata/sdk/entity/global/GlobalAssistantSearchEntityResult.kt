/*
 * Holds AppEntity values and a recall total, and moves both through a Parcel in the same order on
 * write and read: the list first, the count second.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.entity.app.AppEntity

/**
 * 应用实体检索结果
 */
data class GlobalAssistantSearchEntityResult(
    val entityList: List<AppEntity>,
    val recallTotalCount: Int = entityList.size,
) : Parcelable {
    /**
     * From a parcel, the total is the written value rather than the list-size default, so 3
     * entities with a total of 10 keep 10. A null list becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(AppEntity.CREATOR) ?: emptyList(), parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(entityList)
        parcel.writeInt(recallTotalCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GlobalAssistantSearchEntityResult> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantSearchEntityResult {
            return GlobalAssistantSearchEntityResult(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantSearchEntityResult?> {
            return arrayOfNulls(size)
        }
    }
}
