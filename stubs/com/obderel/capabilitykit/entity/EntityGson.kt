// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.entity

import com.google.gson.Gson
import com.google.gson.GsonBuilder

private val ENTITY_GSON: Gson by lazy { GsonBuilder().create() }

/** The Gson that entity and query JSON is written with. */
fun getEntityGson(): Gson = ENTITY_GSON
