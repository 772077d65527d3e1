/*
 * Holds the single Gson instance GeoFenceInfo uses for both JSON directions.
 */
@file:JvmName("GeoFenceInfoKt")

package com.obderel.memorydata.sdk.awareness.model

import com.google.gson.Gson

internal val geoFenceInfoGson = Gson()
