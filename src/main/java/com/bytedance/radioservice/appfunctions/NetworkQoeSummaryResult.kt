/*
 * Immutable summary of network quality-of-experience readings, where the booleans default to false
 * and every other field defaults to null, so a bare constructor call yields an empty, not-ready
 * result.
 */
package com.bytedance.radioservice.appfunctions

/**
 * Generated equality and copy() cover all twenty fields.
 */
data class NetworkQoeSummaryResult(
    val serviceReady: Boolean = false,
    val qoeAvailable: Boolean = false,
    val userScore: Int? = null,
    val cellGlobalScore: Int? = null,
    val cellLevelScore: Int? = null,
    val networkValid: Boolean = false,
    val errorReason: Int? = null,
    val cellBadType: Int? = null,
    val rttMs: Int? = null,
    val sendRate: Int? = null,
    val recvRate: Int? = null,
    val sendRetrans: Int? = null,
    val recvOooPercent: Int? = null,
    val cellNetworkType: Int? = null,
    val cellOutOfService: Boolean = false,
    val cellRsrp: Int? = null,
    val cellSnr: Int? = null,
    val cellRsrq: Int? = null,
    val cellRat: Int? = null,
    val statusMessage: String? = null,
)
