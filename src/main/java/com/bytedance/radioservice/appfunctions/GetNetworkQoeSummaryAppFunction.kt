/*
 * Gives a QoE summary on Dispatchers.IO with three outcomes. If tryGetBrain returns null, the
 * service is reported as not ready. If the returned object has no qoeInfo, the service is ready
 * but no snapshot is available. Otherwise the snapshot is converted by toNetworkQoeSummaryResult.
 */
package com.bytedance.radioservice.appfunctions

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetNetworkQoeSummaryAppFunction internal constructor(
    private val context: Context,
) {
    suspend fun execute(): NetworkQoeSummaryResult {
        return withContext(Dispatchers.IO) {
            context.ensureRadioServiceStarted()
            val center = tryGetBrain()
            if (center == null) {
                NetworkQoeSummaryResult(
                    serviceReady = false,
                    qoeAvailable = false,
                    statusMessage = "RadioService is not ready yet. No QoE snapshot.",
                )
            } else {
                val qoeInfo = center.qoeInfo
                if (qoeInfo == null) {
                    NetworkQoeSummaryResult(
                        serviceReady = true,
                        qoeAvailable = false,
                        statusMessage = "No QoE snapshot is currently available.",
                    )
                } else {
                    qoeInfo.toNetworkQoeSummaryResult()
                }
            }
        }
    }
}
