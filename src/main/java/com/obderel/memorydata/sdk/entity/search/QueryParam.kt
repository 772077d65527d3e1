/*
 * Holds a query request for Gson: the message list, an optional intent, the referenced app
 * entities and meta values, and a query id. Each field sits under a capitalized JSON key such as
 * "Query".
 */
package com.obderel.memorydata.sdk.entity.search

import com.google.gson.annotations.SerializedName
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.capabilitykit.entity.meta.MetaValue

data class QueryParam(
    @SerializedName("Query")
    val query: List<SLMQuery>,
    @SerializedName("Intent")
    val intent: String?,
    @SerializedName("ReferenceAppEntity")
    val referenceAppEntity: List<AppEntity>,
    @SerializedName("ReferenceMetaValue")
    val referenceMetaValue: List<MetaValue>,
    @SerializedName("QueryId")
    val queryId: String = ""
)
