// Stand-in for androidx.appfunctions.ExecuteAppFunctionRequest (the app-functions library, served
// only by Google's own Maven repository): what the host asks a service to run.
package androidx.appfunctions

import android.os.Bundle

class ExecuteAppFunctionRequest(
    /** The package whose service runs the function. */
    val targetPackageName: String,
    /** The id of the function, as the inventory lists it. */
    val functionIdentifier: String,
    /** The function's arguments by parameter name. */
    val parameters: Bundle = Bundle(),
)
