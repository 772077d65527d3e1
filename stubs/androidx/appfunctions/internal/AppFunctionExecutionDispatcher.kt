// Stand-in for androidx.appfunctions.internal.AppFunctionExecutionDispatcher (the app-functions
// library, served only by Google's own Maven repository): runs one request of an
// AppFunctionService as a coroutine and answers the host's callback.
package androidx.appfunctions.internal

import android.os.Bundle
import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AppFunctionExecutionDispatcher {
    /**
     * A function the inventory does not list is answered as not found at once. Otherwise [block]
     * runs in [scope] with the request's parameters; its return value or its exception goes to
     * [callback]. Cancelling [cancellationSignal] cancels the run, and then no answer is sent.
     */
    fun dispatchExecuteAppFunction(
        scope: CoroutineScope,
        request: ExecuteAppFunctionRequest,
        inventory: AppFunctionInventory,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
        block: suspend (Bundle) -> Any?,
    ) {
        if (request.functionIdentifier !in inventory.functionIds) {
            callback.accept(
                ExecuteAppFunctionResponse.Error(
                    AppFunctionFunctionNotFoundException(
                        "${request.functionIdentifier} is not available"
                    )
                )
            )
            return
        }
        val job = scope.launch {
            val response = try {
                ExecuteAppFunctionResponse.Success(block(request.parameters))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ExecuteAppFunctionResponse.Error(e)
            }
            callback.accept(response)
        }
        cancellationSignal.setOnCancelListener { job.cancel() }
    }
}
