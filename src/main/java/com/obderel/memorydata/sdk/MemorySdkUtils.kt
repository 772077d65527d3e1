/*
 * Holds one Gson with default settings, built lazily on first access.
 */
package com.obderel.memorydata.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object MemorySdkUtils {
    val GSON: Gson by lazy { GsonBuilder().create() }
}
