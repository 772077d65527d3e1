/*
 * Immutable value describing one neighbour cell; signal readings stay null when absent.
 */
package com.bytedance.radioservice.appfunctions

data class NeighborCellResult(
    val ratType: Int,
    val channelNumber: Int,
    val pci: Int,
    val rsrp: Int? = null,
    val rsrq: Int? = null,
    val snr: Int? = null,
)
