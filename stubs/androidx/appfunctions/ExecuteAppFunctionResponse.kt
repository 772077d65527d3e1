// Stand-in for androidx.appfunctions.ExecuteAppFunctionResponse (the app-functions library, served
// only by Google's own Maven repository): the one answer a service gives to a request.
package androidx.appfunctions

sealed class ExecuteAppFunctionResponse {
    /** The function ran; [returnValue] is what it returned. */
    class Success(val returnValue: Any?) : ExecuteAppFunctionResponse()

    /** The function could not run or failed with [error]. */
    class Error(val error: Exception) : ExecuteAppFunctionResponse()
}
