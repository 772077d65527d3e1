/*
 * Callback pair that reports, by fence id, entering and leaving a geofence.
 */
package com.obderel.memorydata.sdk.awareness

interface GeoFenceListener {
    fun onGeoFenceEntered(fenceId: String)
    fun onGeoFenceExited(fenceId: String)
}
