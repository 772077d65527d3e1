/*
 * Turns a QueryParam into a JSON string using the shared Gson from getEntityGson.
 */
package com.obderel.memorydata.sdk.entity.search

import com.obderel.capabilitykit.entity.getEntityGson

fun QueryParam.toJson(): String {
    return getEntityGson().toJson(this)
}
