package com.obderel.memorydata.sdk.entity.search.oauto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Result of the OAuto global search: the results as the memory-data app gives them (JSON).
 */
@Parcelize
data class OAutoSearchResult(
    val resultJson: String,
) : Parcelable
