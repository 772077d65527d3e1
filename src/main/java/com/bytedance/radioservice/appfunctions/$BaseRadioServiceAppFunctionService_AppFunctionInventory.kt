package com.bytedance.radioservice.appfunctions

import androidx.appfunctions.internal.AppFunctionInventory

/**
 * The inventory the app-functions compiler generates for BaseRadioServiceAppFunctionService,
 * written by hand: the ids of its three functions.
 */
class `$BaseRadioServiceAppFunctionService_AppFunctionInventory` : AppFunctionInventory {
    override val functionIds: Set<String> = setOf(
        "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getNetworkQoeSummary",
        "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getRadioServiceSummary",
        "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getServingCellSummary",
    )
}
