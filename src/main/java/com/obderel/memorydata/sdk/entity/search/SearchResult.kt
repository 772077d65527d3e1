package com.obderel.memorydata.sdk.entity.search

import android.os.Parcelable
import com.obderel.capabilitykit.entity.app.AppEntity
import kotlinx.parcelize.Parcelize

/**
 * 实体检索结果
 */
@Parcelize
data class SearchResult(
    val entityList: List<AppEntity>,
) : Parcelable
