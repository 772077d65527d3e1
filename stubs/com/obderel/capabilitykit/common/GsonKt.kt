// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder

private val GSON: Gson by lazy { GsonBuilder().create() }

/** The kit's shared Gson. */
fun getGson(): Gson = GSON
