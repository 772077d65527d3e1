/*
 * Shared helpers for the radio app functions: they start the service, reach the NetworkBrainCenter
 * singleton, convert RadioCellInfo and RadioQoeInfo into result objects, and label the registered
 * network generation. Failures are mostly turned into silence or null rather than thrown. The
 * service start discards any exception, tryGetBrain maps an IllegalStateException to null, and the
 * reflective getter read yields null on any failure, so callers test for null instead of catching.
 */
package com.bytedance.radioservice.appfunctions

import android.content.Context
import android.content.Intent
import com.bytedance.radioservice.RadioService
import com.bytedance.radioservice.sns.NetworkBrainCenter
import com.bytedance.radioservice.sns.RadioCellInfo
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo

/**
 * Any exception from startService is discarded, such as the platform refusing a background start,
 * so callers cannot learn whether the service actually started.
 */
internal fun Context.ensureRadioServiceStarted() {
    runCatching {
        startService(Intent(this, RadioService::class.java))
    }
}

/**
 * Only IllegalStateException becomes null; any other exception from getInstance still propagates
 * to the caller.
 */
internal fun tryGetBrain(): NetworkBrainCenter? {
    return try {
        NetworkBrainCenter.getInstance()
    } catch (e: IllegalStateException) {
        null
    }
}

internal fun RadioCellInfo.isCellInfoValid(): Boolean = isValid

internal fun RadioCellInfo.toServingCellSummaryResult(): ServingCellSnapshotResult {
    // cellAvailable and serviceReady are always true here, and rsrp is passed through even when it
    // is Int.MAX_VALUE.
    return ServingCellSnapshotResult(
        cellAvailable = true,
        serviceReady = true,
        inService = isInService,
        ratType = ratType,
        networkType = networkType,
        channelNumber = channelNumber,
        band = band,
        bandwidth = bandwidth,
        scs = scs,
        rsrp = rsrp,
        snr = snr,
        rsrq = rsrq,
        roamingType = roamingType,
        carrierAggregation = isCA,
        blacklistedCell = isInBlackList,
    )
}

// Int.MAX_VALUE marks a signal value that is not reported.
internal fun RadioCellInfo.toNeighborCellResult(): NeighborCellResult {
    // For example, rsrp Int.MAX_VALUE becomes null while rsrp -100 stays -100; the cell's freq is
    // reported as channelNumber.
    return NeighborCellResult(
        ratType = ratType,
        channelNumber = freq,
        pci = pci,
        rsrp = rsrp.takeIf { it != Int.MAX_VALUE },
        rsrq = rsrq.takeIf { it != Int.MAX_VALUE },
        snr = snr.takeIf { it != Int.MAX_VALUE },
    )
}

/**
 * Order matters: the SA test runs first, so a cell with ratType 6 and networkType 13 is "5G_SA",
 * not "4G". Neighbors are consulted only in the 4G branch, where a ratType 3 cell with a neighbor
 * of ratType 6 gives "5G_NSA" and with none gives "4G". Values matching no branch give "UNKNOWN".
 */
internal fun registeredNetworkMode(cell: RadioCellInfo, neighbors: List<NeighborCellResult>): String {
    return when {
        cell.ratType == 6 || cell.networkType == 20 -> "5G_SA"
        cell.networkType == 13 ||
            cell.ratType == 3 -> if (neighbors.any { it.ratType == 6 }) "5G_NSA" else "4G"
        cell.networkType == 3 ||
            cell.networkType == 8 ||
            cell.networkType == 9 ||
            cell.networkType == 10 ||
            cell.networkType == 15 -> "3G"
        cell.networkType == 1 ||
            cell.networkType == 2 ||
            cell.networkType == 16 -> "2G"
        else -> "UNKNOWN"
    }
}

internal fun RadioQoeInfo.toNetworkQoeSummaryResult(): NetworkQoeSummaryResult {
    // qoeAvailable and serviceReady are always true whatever the QoE values hold.
    return NetworkQoeSummaryResult(
        qoeAvailable = true,
        serviceReady = true,
        userScore = score,
        cellGlobalScore = cellQoeGlobalScore,
        cellLevelScore = cellQoeLevelScore,
        networkValid = isNwValid,
        errorReason = errorReason,
        cellBadType = cellBadType,
        rttMs = rtt,
        sendRate = sendRate,
        recvRate = recvRate,
        sendRetrans = sendRetrans,
        recvOooPercent = recvOooPercent,
        cellNetworkType = cellNetworkType,
        cellOutOfService = cellIsOos,
        cellRsrp = cellRsrp,
        cellSnr = cellSnr,
        cellRsrq = cellRsrq,
        cellRat = cellRat,
    )
}

// Calls a no-argument getter by name and returns its result only if it is an Int.
internal fun NetworkBrainCenter?.readIntGetterOrNull(getterName: String): Int? {
    // A null receiver returns null before any reflection is attempted.
    if (this == null) return null
    return runCatching {
        // getMethod finds only public methods; a missing method or an exception thrown by the
        // getter becomes null through getOrNull.
        javaClass.getMethod(getterName).invoke(this) as? Int
    }.getOrNull()
}
