package com.obderel.memorydata.sdk.entity.search

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer of the entity search: code 0 with data on success, else an error code and message.
 */
@Parcelize
data class SearchResponse(
    var code: Int,
    var message: String?,
    var data: SearchResult? = null,
) : Parcelable
