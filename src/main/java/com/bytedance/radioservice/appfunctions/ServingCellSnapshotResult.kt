package com.bytedance.radioservice.appfunctions

/**
 * Snapshot of the device's serving cell.
 *
 * Fields are nullable because not every attribute is always available.
 */
data class ServingCellSnapshotResult(
    val serviceReady: Boolean = false,
    val cellAvailable: Boolean = false,
    val inService: Boolean = false,
    val ratType: Int? = null,
    val networkType: Int? = null,
    val channelNumber: Int? = null,
    val band: Int? = null,
    val bandwidth: Int? = null,
    /** Subcarrier spacing. */
    val scs: Int? = null,
    val rsrp: Int? = null,
    val snr: Int? = null,
    val rsrq: Int? = null,

    /** Roaming classification. */
    val roamingType: Int? = null,

    /** True if carrier aggregation is active. */
    val carrierAggregation: Boolean = false,

    /** True when the reported cell is blacklisted. */
    val blacklistedCell: Boolean = false,

    /** Registered network mode. */
    val registeredNetworkMode: String? = null,

    /** Estimated downlink throughput, kbps. */
    val estimatedDownlinkKbps: Int? = null,

    /** Estimated uplink throughput, kbps. */
    val estimatedUplinkKbps: Int? = null,

    /** Cellular internet quality level. */
    val cellularInternetLevel: String? = null,

    /** Neighbour cells. */
    val neighbors: List<NeighborCellResult> = emptyList(),

    val cellularPlanStatus: CellularPlanStatusResult? = null,

    /** IMS: registered flag. */
    val imsRegistered: Boolean? = null,

    /** Technology the IMS registration rides over. */
    val imsRegistrationTechnology: String? = null,

    /** Voice-over-LTE availability. */
    val volteAvailable: Boolean? = null,

    /** VoNR (Voice-over-NR) enabled flag. */
    val vonrEnabled: Boolean? = null,

    /** Optional status message. */
    val statusMessage: String? = null,
)
