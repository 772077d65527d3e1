/*
 * Holds a geofence's id, center point and radius; two entries with the same id but different
 * positions still act as one key in hash sets and maps.
 */
package com.obderel.memorydata.sdk.awareness

data class GeoFenceInfo(
    val fenceId: String,
    val longitude: Double,
    val latitude: Double,
    val radius: Int,
) {
    // Fences are identified by their id alone
    override fun equals(other: Any?): Boolean {
        if (other is GeoFenceInfo) {
            return this.fenceId == other.fenceId
        }
        return false
    }

    override fun hashCode(): Int {
        return this.fenceId.hashCode()
    }
}
