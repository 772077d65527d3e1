/*
 * Builds a radio summary on Dispatchers.IO from TelephonyManager, RadioUtils and the object
 * returned by tryGetBrain. It also sorts the device's dual-SIM capability into three levels based
 * on modem count and multi-SIM configuration.
 */
package com.bytedance.radioservice.appfunctions

import android.content.Context
import android.telephony.TelephonyManager
import com.bytedance.radioservice.util.RadioUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetRadioServiceSummaryAppFunction internal constructor(
    private val context: Context,
) {
    suspend fun execute(): RadioServiceSummaryResult {
        return withContext(Dispatchers.IO) {
            context.ensureRadioServiceStarted()
            val center = tryGetBrain()
            val telephonyManager = context.getSystemService(TelephonyManager::class.java)
            // Any exception while reading the configuration makes it null, which later falls into
            // NOT_SUPPORTED.
            val simConfig = runCatching {
                telephonyManager?.multiSimConfiguration?.name
            }.getOrNull()
            val modemCount = telephonyManager?.activeModemCount ?: 0
            val centerReady = center != null
            val phoneCount = RadioUtils.getPhoneCount(context)
            val support5g = RadioUtils.has5GCapabilityOnDevice(context)
            // center may be null, and these extension calls are made on the nullable receiver, so
            // the three fields come straight from readIntGetterOrNull.
            val ddsSlot = center.readIntGetterOrNull("getDdsSlotId")
            val ddsIcon = center.readIntGetterOrNull("getDdsNrIconType")
            val scenario = center.readIntGetterOrNull("getCurrentScenarioType")
            val dualSim = modemCount >= 2
            // Fewer than two active modems means NOT_SUPPORTED. Otherwise DSDA gives SUPPORTED and
            // DSDS gives CONDITIONAL. For example, two modems in DSDS mode give CONDITIONAL, so
            // both boolean flags below are false.
            val dualActiveSupport = when {
                !dualSim -> "NOT_SUPPORTED"
                simConfig == "DSDA" -> "SUPPORTED"
                simConfig == "DSDS" -> "CONDITIONAL"
                else -> "NOT_SUPPORTED"
            }
            // When center is null, serviceReady is false, but phone count, 5G capability and the
            // SIM fields are still filled from TelephonyManager and RadioUtils.
            RadioServiceSummaryResult(
                serviceReady = centerReady,
                phoneCount = phoneCount,
                has5gCapability = support5g,
                ddsSlotId = ddsSlot,
                nrIconType = ddsIcon,
                currentScenarioType = scenario,
                multiSimConfiguration = simConfig,
                canMakeConcurrentVoiceCalls = dualSim && simConfig == "DSDA",
                canKeepDataDuringOtherSimVoiceCall = dualActiveSupport == "SUPPORTED",
                dataDuringOtherSimVoiceCallSupport = dualActiveSupport,
                statusMessage = if (centerReady) {
                    null
                } else {
                    "RadioService is not ready yet. Try again after boot."
                },
            )
        }
    }
}
