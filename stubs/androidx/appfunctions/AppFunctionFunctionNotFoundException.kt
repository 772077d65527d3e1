// Stand-in for androidx.appfunctions.AppFunctionFunctionNotFoundException (the app-functions
// library, served only by Google's own Maven repository): the request names no function the
// service offers.
package androidx.appfunctions

class AppFunctionFunctionNotFoundException(errorMessage: String?) : Exception(errorMessage)
