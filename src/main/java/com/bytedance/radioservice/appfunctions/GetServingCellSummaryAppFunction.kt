/*
 * Builds a serving-cell snapshot on the IO dispatcher by combining the radio service's brain data
 * with cellular plan status, IMS status for the default data subscription, neighbor cells and an
 * optional rate prediction. execute calls ensureRadioServiceStarted first, then reads plan and IMS
 * status, so both appear in every result, even when the brain or a valid serving cell is missing.
 * Neighbor cells come from the latest HST context when it lists any, otherwise from the brain. A
 * rate prediction is requested through a binder callback and awaited for at most 1500 ms, and the
 * QoE send and receive rates are the fallback.
 */
package com.bytedance.radioservice.appfunctions

import android.content.Context
import android.os.RemoteException
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.bytedance.radioservice.sns.NetworkBrainCenter
import com.bytedance.radioservice.sns.RadioServiceContextManager
import com.bytedance.radioservice.sns.cellularrate.CellularRatePredictionServiceManager
import com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetServingCellSummaryAppFunction(private val context: Context) {
    private data class ImsStatus(
        val registered: Boolean?,
        val registrationTechnology: String?,
        val volteAvailable: Boolean?,
        val vonrEnabled: Boolean?,
    )

    private data class RatePrediction(
        val downlinkKbps: Int,
        val uplinkKbps: Int,
    )

    /**
     * Blocking binder and telephony calls run on Dispatchers.IO. The two early returns below
     * separate a brain that is not ready from a brain that has no usable cell.
     */
    suspend fun execute(): ServingCellSnapshotResult = withContext(Dispatchers.IO) {
        context.ensureRadioServiceStarted()
        val planStatus = GetCellularPlanStatusAppFunction(context).execute()
        val imsStatus = readImsStatus(context)

        val brain = tryGetBrain()
            ?: return@withContext ServingCellSnapshotResult(
                serviceReady = false,
                cellAvailable = false,
                cellularPlanStatus = planStatus,
                imsRegistered = imsStatus.registered,
                imsRegistrationTechnology = imsStatus.registrationTechnology,
                volteAvailable = imsStatus.volteAvailable,
                vonrEnabled = imsStatus.vonrEnabled,
                statusMessage = "RadioService is not ready yet. No serving-cell snapshot.",
            )

        /**
         * A cell that is null or fails isCellInfoValid gives serviceReady true with cellAvailable
         * false.
         */
        val servingCellInfo = brain.servingCellInfo
            ?.takeIf { it.isCellInfoValid() }
            ?: return@withContext ServingCellSnapshotResult(
                serviceReady = true,
                cellAvailable = false,
                cellularPlanStatus = planStatus,
                imsRegistered = imsStatus.registered,
                imsRegistrationTechnology = imsStatus.registrationTechnology,
                volteAvailable = imsStatus.volteAvailable,
                vonrEnabled = imsStatus.vonrEnabled,
                statusMessage = "No valid serving-cell snapshot is currently available.",
            )

        val qoeInfo = brain.qoeInfo
        val neighborCells = readNeighborCells(context, brain)
        val ratePrediction = readRatePrediction()

        /**
         * With no QoE info the level is "normal". A valid network that is not out of service is
         * graded by score, for example 720 gives "good", 650 gives "normal" and 399 gives "bad".
         * An invalid network or an out-of-service cell gives "bad".
         */
        val cellularEffectiveness = if (qoeInfo == null) {
            "normal"
        } else if (qoeInfo.isNwValid && !qoeInfo.cellIsOos) {
            when {
                qoeInfo.score >= 700 -> "good"
                qoeInfo.score < 400 -> "bad"
                else -> "normal"
            }
        } else {
            "bad"
        }

        val baseResult = servingCellInfo.toServingCellSummaryResult()

        /**
         * A prediction takes priority over the QoE rates. Without one, negative QoE rates become
         * null, so a recvRate of -1 yields a null downlink estimate.
         */
        baseResult.copy(
            registeredNetworkMode = registeredNetworkMode(servingCellInfo, neighborCells),
            estimatedDownlinkKbps = ratePrediction?.downlinkKbps
                ?: qoeInfo?.recvRate?.takeIf { it >= 0 },
            estimatedUplinkKbps = ratePrediction?.uplinkKbps
                ?: qoeInfo?.sendRate?.takeIf { it >= 0 },
            cellularInternetLevel = cellularEffectiveness,
            neighbors = neighborCells,
            cellularPlanStatus = planStatus,
            imsRegistered = imsStatus.registered,
            imsRegistrationTechnology = imsStatus.registrationTechnology,
            volteAvailable = imsStatus.volteAvailable,
            vonrEnabled = imsStatus.vonrEnabled,
        )
    }

    /**
     * All four fields are null when the default data subscription id is invalid or
     * TelephonyManager is unavailable. Each getter is wrapped on its own, so one that throws
     * leaves only its own field null.
     */
    private fun readImsStatus(context: Context): ImsStatus {
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            return ImsStatus(null, null, null, null)
        }
        val base = context.getSystemService(TelephonyManager::class.java)
            ?: return ImsStatus(null, null, null, null)
        val telephonyManager = base.createForSubscriptionId(subId)

        return ImsStatus(
            registered = runCatching { telephonyManager.isImsRegistered }.getOrNull(),
            registrationTechnology = runCatching {
                // MmTel registration technology codes
                when (telephonyManager.imsRegTechnologyForMmTel) {
                    // Unrecognised codes map to "NONE"; the field is null only when the getter
                    // throws.
                    0 -> "LTE"
                    1 -> "IWLAN"
                    2 -> "CROSS_SIM"
                    3 -> "NR"
                    else -> "NONE"
                }
            }.getOrNull(),
            volteAvailable = runCatching { telephonyManager.isVolteAvailable }.getOrNull(),
            vonrEnabled = runCatching { telephonyManager.isVoNrEnabled }.getOrNull(),
        )
    }

    private fun readNeighborCells(
        context: Context,
        brain: NetworkBrainCenter,
    ): List<NeighborCellResult> {
        // The DDS slot from the brain selects which slot's latest context is read.
        val slotId = brain.ddsSlotId
        // Prefer the neighbor frequencies reported in the HST context, fall back to the brain's neighbor cells
        val hstNeigh = RadioServiceContextManager.getInstance(context)
            .getLatestInfo("global", 105, slotId)
            ?.let { it.payload as? RadioServiceContextManager.HstContext }
            ?.neighborFreqInfos
            ?.map {
                // Int.MAX_VALUE marks an unreported measurement and is turned into null.
                NeighborCellResult(
                    ratType = it.ratType,
                    channelNumber = it.freq,
                    pci = it.pci,
                    rsrp = it.rsrp.takeIf { value -> value != Int.MAX_VALUE },
                    rsrq = it.rsrq.takeIf { value -> value != Int.MAX_VALUE },
                    snr = it.sinr.takeIf { value -> value != Int.MAX_VALUE },
                )
            }
        // An empty HST list also falls back to the brain, and a null neigCellInfo yields an empty
        // list.
        if (!hstNeigh.isNullOrEmpty()) {
            return hstNeigh
        }
        return brain.neigCellInfo?.map { it.toNeighborCellResult() }.orEmpty()
    }

    /**
     * Returns null when the service is absent, registration fails, startPrediction is not
     * positive, a RemoteException occurs, or no usable result arrives before the timeout.
     */
    private fun readRatePrediction(): RatePrediction? {
        val service = CellularRatePredictionServiceManager.getService() ?: return null
        val resultLatch = CountDownLatch(1)
        // The callback runs on a binder thread, and the latch countdown makes its write visible to
        // the waiting thread.
        val prediction = Ref.ObjectRef<RatePrediction?>()

        val callback = object : ICellularRatePredictionCallback.Stub() {
            override fun onPredictionResult(
                downlinkRateKbps: Long,
                uplinkRateKbps: Long,
                downlinkConfidence: Float,
                uplinkConfidence: Float,
                downlinkCause: String?,
                uplinkCause: String?,
                predictionSupported: Boolean,
            ) {
                // Unsupported or negative results leave the prediction null, but the latch is
                // still counted down so the wait ends at once. Long rates are clamped to
                // Int.MAX_VALUE before conversion.
                if (predictionSupported && downlinkRateKbps >= 0 && uplinkRateKbps >= 0) {
                    prediction.element = RatePrediction(
                        downlinkKbps = downlinkRateKbps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                        uplinkKbps = uplinkRateKbps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    )
                }
                resultLatch.countDown()
            }
        }

        // A registration that throws counts as id 0. Nothing was registered in that case, so there
        // is nothing to clean up.
        val callId = runCatching { service.registerCallback(callback) }.getOrDefault(0)
        if (callId <= 0) {
            return null
        }

        return try {
            val startResult = service.startPrediction(callId)
            if (startResult > 0) {
                // The await result is ignored, and whatever the callback has stored by then is
                // returned, which is null when nothing arrived.
                resultLatch.await(1500, TimeUnit.MILLISECONDS)
                prediction.element
            } else {
                null
            }
        } catch (_: RemoteException) {
            null
        } finally {
            runCatching { service.stopPrediction(callId) }
            runCatching { service.unregisterCallback(callId) }
        }
    }
}
