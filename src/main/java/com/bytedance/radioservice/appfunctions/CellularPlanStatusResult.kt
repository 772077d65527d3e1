package com.bytedance.radioservice.appfunctions

/**
 * Structured result for cellular SIM and plan status.
 *
 * Up to two SIMs are reported through named first/second fields.
 */
data class CellularPlanStatusResult(
    /** Physical SIM slot that is the mobile-data default. */
    val defaultDataSlotId: Int,
    /** Number of active SIM subscriptions. */
    val activeSubscriptionCount: Int,
    /** Physical SIM slot of the first active subscription. */
    val firstSlotId: Int,
    /** First active subscription identifier. */
    val firstSubscriptionId: Int,
    /** True when the first active SIM is the mobile-data default. */
    val firstIsDefaultData: Boolean,
    /** Carrier display name of the first SIM, or null when not available. */
    val firstCarrierName: String?,
    /** True when plan information is available for the first SIM. */
    val firstPlanInfoReady: Boolean,
    /** Total plan bytes for the first SIM. */
    val firstTotalBytes: Long,
    /** Estimated remaining bytes for the first SIM. */
    val firstRemainingBytes: Long,
    /** True when the first SIM's data plan is nearly exhausted. */
    val firstNearlyExhausted: Boolean,
    /** True when the first SIM's data plan is exhausted. */
    val firstExhausted: Boolean,
    /** Status message for the first SIM. */
    val firstStatusMessage: String,
    /** Physical SIM slot of the second active subscription. */
    val secondSlotId: Int,
    /** Second active subscription identifier. */
    val secondSubscriptionId: Int,
    /** True when the second active SIM is the mobile-data default. */
    val secondIsDefaultData: Boolean,
    /** Carrier display name of the second SIM, or null when not available. */
    val secondCarrierName: String?,
    /** True when plan information is available for the second SIM. */
    val secondPlanInfoReady: Boolean,
    /** Total plan bytes for the second SIM. */
    val secondTotalBytes: Long,
    /** Estimated remaining bytes for the second SIM. */
    val secondRemainingBytes: Long,
    /** True when the second SIM's data plan is nearly exhausted. */
    val secondNearlyExhausted: Boolean,
    /** True when the second SIM's data plan is exhausted. */
    val secondExhausted: Boolean,
    /** Status message for the second SIM. */
    val secondStatusMessage: String,
    /** Overall status message. */
    val statusMessage: String,
)
