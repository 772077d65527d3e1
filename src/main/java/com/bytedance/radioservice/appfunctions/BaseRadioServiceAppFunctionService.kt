/*
 * Exposes three suspend methods, each of which builds a fresh app-function object bound to this
 * service and returns the result of its execute call.
 */
package com.bytedance.radioservice.appfunctions

import androidx.appfunctions.AppFunctionService

abstract class BaseRadioServiceAppFunctionService : AppFunctionService() {
    suspend fun getRadioServiceSummary(): RadioServiceSummaryResult =
        GetRadioServiceSummaryAppFunction(this).execute()

    suspend fun getServingCellSummary(): ServingCellSnapshotResult =
        GetServingCellSummaryAppFunction(this).execute()

    suspend fun getNetworkQoeSummary(): NetworkQoeSummaryResult =
        GetNetworkQoeSummaryAppFunction(this).execute()
}
