/*
 * Holds the result of the radio service summary query.
 */
package com.bytedance.radioservice.appfunctions

/**
 * With no arguments it gives serviceReady false, phoneCount 0 and null for every nullable field.
 */
data class RadioServiceSummaryResult(
    val serviceReady: Boolean = false,
    val phoneCount: Int = 0,
    val has5gCapability: Boolean = false,
    val ddsSlotId: Int? = null,
    val nrIconType: Int? = null,
    val currentScenarioType: Int? = null,
    val multiSimConfiguration: String? = null,
    val canMakeConcurrentVoiceCalls: Boolean = false,
    val canKeepDataDuringOtherSimVoiceCall: Boolean = false,
    val dataDuringOtherSimVoiceCallSupport: String? = null,
    val statusMessage: String? = null,
)
