/*
 * Holds one query message as a role and its content, plus an optional rewritten content, each
 * under a JSON key of the same name.
 */
package com.obderel.memorydata.sdk.entity.search

import com.google.gson.annotations.SerializedName

data class SLMQuery(
    @SerializedName("role")
    val role: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("rewriteContent")
    val rewriteContent: String?
)
