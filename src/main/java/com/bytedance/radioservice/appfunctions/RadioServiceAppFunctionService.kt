/*
 * Routes incoming app-function execution requests to three radio summary methods, chosen by
 * function identifier. onCreate builds the coroutine scope that every execution runs in, and
 * onDestroy cancels it. onExecuteFunction hands each request, that scope and a freshly resolved
 * inventory to the library dispatcher, whose lambda matches the identifier.
 */
package com.bytedance.radioservice.appfunctions

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.AppFunctionExecutionDispatcher
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.internal.Dispatchers
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class RadioServiceAppFunctionService : BaseRadioServiceAppFunctionService() {
    companion object {
        /**
         * Each identifier is the base service's qualified class name, '#', and a method name; a
         * request must carry this exact string.
         */
        const val FUNCTION_ID_GET_NETWORK_QOE_SUMMARY =
            "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getNetworkQoeSummary"
        const val FUNCTION_ID_GET_RADIO_SERVICE_SUMMARY =
            "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getRadioServiceSummary"
        const val FUNCTION_ID_GET_SERVING_CELL_SUMMARY =
            "com.bytedance.radioservice.appfunctions.BaseRadioServiceAppFunctionService#getServingCellSummary"
    }

    /**
     * Set only in onCreate, so executing before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        // The SupervisorJob keeps one failing execution from cancelling the scope for the others.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.main)
    }

    override fun onDestroy() {
        // Cancelling here stops executions still running when the service is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
    ) {
        AppFunctionExecutionDispatcher.dispatchExecuteAppFunction(
            scope = scope,
            request = request,
            inventory = resolveInventory(),
            cancellationSignal = cancellationSignal,
            callback = callback,
        ) { _ ->
            when (request.functionIdentifier) {
                FUNCTION_ID_GET_RADIO_SERVICE_SUMMARY -> getRadioServiceSummary()
                FUNCTION_ID_GET_NETWORK_QOE_SUMMARY -> getNetworkQoeSummary()
                FUNCTION_ID_GET_SERVING_CELL_SUMMARY -> getServingCellSummary()
                else -> throw AppFunctionFunctionNotFoundException(
                    "${request.functionIdentifier} is not available"
                )
            }
        }
    }

    override fun resolveInventory(): AppFunctionInventory {
        // A new inventory object is built on every call, so once per executed request.
        return `$BaseRadioServiceAppFunctionService_AppFunctionInventory`()
    }
}
