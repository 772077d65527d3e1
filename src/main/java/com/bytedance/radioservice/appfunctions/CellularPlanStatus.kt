package com.bytedance.radioservice.appfunctions

/**
 * Structured status for one active cellular subscription.
 */
data class CellularPlanStatus(
    /** Physical SIM slot number. */
    val slotId: Int,
    /** Android subscription identifier for this SIM. */
    val subscriptionId: Int,
    /** True when this subscription is the mobile-data default. */
    val isDefaultData: Boolean,
    /** Carrier display name, or null when not available. */
    val carrierName: String?,
    /** True when plan information is available. */
    val planInfoReady: Boolean,
    /** Total plan bytes. */
    val totalBytes: Long,
    /** Estimated remaining bytes. */
    val remainingBytes: Long,
    /** True when this slot's data plan is nearly exhausted. */
    val nearlyExhausted: Boolean,
    /** True when this slot's data plan is exhausted. */
    val exhausted: Boolean,
    /** Status message for this slot. */
    val statusMessage: String,
)
