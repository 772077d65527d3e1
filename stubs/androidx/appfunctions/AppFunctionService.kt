// Stand-in for androidx.appfunctions.AppFunctionService (the app-functions library, served only by
// Google's own Maven repository): the service that the platform's app-function manager binds to
// run a function. Android 15 has no app-function host, so it is a plain Service whose host (the
// platform, or a test) calls onExecuteFunction itself.
package androidx.appfunctions

import android.app.Service
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.appfunctions.internal.AppFunctionInventory
import java.util.function.Consumer

abstract class AppFunctionService : Service() {
    /** No platform binder at this API level: the host calls [onExecuteFunction] directly. */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Runs the function [request] names and hands its response to [callback] once. */
    abstract fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
    )

    /** The functions this service offers; the app-functions compiler's class is returned here. */
    protected open fun resolveInventory(): AppFunctionInventory =
        throw IllegalStateException("${javaClass.name} declares no app-function inventory")
}
