/*
 * Carries proactive recommendation results, a list of event strings and a list of
 * ProactiveMemoryEntity, as a Parcelable, writing the events first and the entities second.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.entity.app.ProactiveMemoryEntity

/**
 * @description: search result
 **/
data class ProactiveRecommendationSearchResult(
    val events: List<String>, // event list
    val entityList: List<ProactiveMemoryEntity>, // entity list
): Parcelable {

    /**
     * The !! makes unparceling throw if either list was written as null, and the read order here
     * has to match the write order below.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList()!!,
        parcel.createTypedArrayList(ProactiveMemoryEntity.CREATOR)!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(events)
        // writeTypedList writes each entity through its own writeToParcel, and the constructor
        // above reads it back with ProactiveMemoryEntity.CREATOR.
        parcel.writeTypedList(entityList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProactiveRecommendationSearchResult> {
        override fun createFromParcel(parcel: Parcel): ProactiveRecommendationSearchResult {
            return ProactiveRecommendationSearchResult(parcel)
        }

        override fun newArray(size: Int): Array<ProactiveRecommendationSearchResult?> {
            return arrayOfNulls(size)
        }
    }
}
