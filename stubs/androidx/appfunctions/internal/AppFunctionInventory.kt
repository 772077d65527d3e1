// Stand-in for androidx.appfunctions.internal.AppFunctionInventory (the app-functions library,
// served only by Google's own Maven repository): the functions a service offers, which the
// app-functions compiler lists in a generated class.
package androidx.appfunctions.internal

interface AppFunctionInventory {
    /** The ids of the functions offered, "class#method". */
    val functionIds: Set<String>
}
